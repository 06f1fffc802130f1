/*
 * Runs a batch backflush or reverse backflush for selected platform rows on a worker thread, and
 * reports progress and per-row results through a page cache keyed by the page id. run installs the
 * caller's request context and calls doTask, which groups the rows by source bill and entry and
 * then dispatches on the operate key. Backflush validates each row, pushes its stock entry of
 * "om_mftstock" through a conversion rule into outbound or return bills, then saves, submits and
 * audits them; reverse backflush loads those generated bills, unaudits them and deletes them. The
 * fields targetName and botpId are shared state that each branch sets before the push, load or
 * operation that reads them, so that order must be kept. Results live in one map from row to
 * message, where an empty string means the row is not handled yet.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class OMTaskBackFlush implements Runnable {

    private static Log logger = LogFactory.getLog(OMTaskBackFlush.class);

    // 目标单据标识
    private String targetName;
    // 下推转换规则id
    private String botpId;
    // 请求上下文
    private RequestContext rc;
    // 当前页面唯一标示
    private String pageId;

    // 操作标识：backflush 或 unbackflush
    private String operateKey;
    // 选择行数据
    private List<DynamicObject> selectDym;
    // 库存数量检查方式
    private String pagecachebfinvqty;

    /**
     * The constructor starts targetName and botpId on the outbound bill and its rule; these values
     * stay in force until a return-bill branch overwrites them.
     */
    public OMTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym, String operateKey) {
        this.targetName = "im_mdc_omoutbill";
        this.botpId = "1236978371423038464";
        this.rc = rc;
        this.pageId = pageId;
        this.selectDym = selectDym;
        this.operateKey = operateKey;
    }

    @Override
    public void run() {
        // Puts a copy of the caller's request context on this worker thread so that the queries
        // and operations below run in that context.
        RequestContext.copyAndSet(rc);
        try {
            doTask();
        } catch (Exception e) {
            // Any exception that escapes doTask is stored under "bfexception" for the page and
            // logged; in that case the final log and the 100 progress value from doTask are not
            // written.
            PageCache pageCache = new PageCache(pageId);
            pageCache.put("bfexception", e.toString());
            logger.error(e);
        }
    }

    private void doTask() {
        List<DynamicObject> selectDyms = selectDym;
        // 结果
        Map<DynamicObject, String> res = new HashMap<>(selectDyms.size());
        // 行数据
        List<DynamicObject> billEntryList = new ArrayList<>(selectDyms.size());
        Set<Object> sourceBillIds = new HashSet<>(selectDyms.size());// 源单id

        // Every selected row starts with an empty result, which getResSize counts as unfinished
        // and getResUn returns for another push attempt.
        for (DynamicObject select : selectDyms) {
            billEntryList.add(select);
            res.put(select, "");
            sourceBillIds.add(select.get("sourcebillid"));
        }
        // 查询源单是否虚拟单据
        Map<String, Boolean> resMap = getSourceBillDataMap("im_mdc_omcmplinbill", sourceBillIds);

        Map<String, List<Long>> inBill = new HashMap<>(billEntryList.size());
        Map<String, DynamicObject> billEntryId = new HashMap<>(billEntryList.size());// 行id
        // 过滤虚拟出入库单
        for (DynamicObject billEntry : billEntryList) {
            // 源单id
            String sourceBillId = billEntry.getString("sourcebillid");
            // A row whose source bill is flagged virtual stays out of inBill and billEntryId, so
            // the backflush branch neither validates nor pushes it and its result stays empty; the
            // reverse branch still gets the full billEntryList.
            if (!resMap.isEmpty() && Boolean.TRUE.equals(resMap.get(sourceBillId))) {
                continue;
            }
            // 源单行id
            String sourceBillIdEntryId = billEntry.getString("sourcebillentryid");
            // For source bill 100 and source entry 7 the group key is "100,7", and one group can
            // hold several stock entry ids; the row key adds the stock entry, e.g. "100,7,55". A
            // second row with the same three ids replaces the first in billEntryId, while inBill
            // lists that stock entry id twice.
            String key = sourceBillId + "," + sourceBillIdEntryId;
            List<Long> stockEntry;
            if (inBill.get(key) == null) {
                stockEntry = new ArrayList<>();
            } else {
                stockEntry = inBill.get(key);
            }
            // The cast requires stockentryid to hold a Long value.
            stockEntry.add((Long)billEntry.get("stockentryid"));
            inBill.put(key, stockEntry);
            String qtyKey = key + "," + billEntry.getString("stockentryid");
            billEntryId.put(qtyKey, billEntry);
        }

        // An operate key other than these two does no work, but the empty result log and the 100
        // progress value are still written below.
        if ("backflush".equals(operateKey)) {
            long start = System.currentTimeMillis();
            logger.info("\u751f\u4ea7\u5012\u51b2\u5e73\u53f0\u6279\u91cf\u751f\u6210\u9886\u6599\u5355\u5f00\u59cb\uff1a");
            // 校验数据并批量下推生成倒冲领料单
            autoBackFlush(inBill, billEntryId, res, pageId);
            logger.info("\u751f\u4ea7\u5012\u51b2\u5e73\u53f0\u6279\u91cf\u751f\u6210\u9886\u6599\u5355\u7ed3\u675f\uff0c\u8017\u65f6\uff1a" + (System.currentTimeMillis() - start));
        } else if ("unbackflush".equals(operateKey)) {
            // 行数据
            unBackFlush(billEntryList, res, pageId);
        }
        // 记录结果并设置进度条
        PageCache pageCache = new PageCache(pageId);
        // These final values are written even when a stop request ended the work early.
        pageCache.put("backflushlog", OMStockBackFlushUtils.delResLog(res, operateKey));
        pageCache.put("opProgressPro", "100");

    }

    /**
     * Returns source bill id as a string mapped to its isvirtualbill flag; ids that the query does
     * not return have no entry.
     */
    private Map<String, Boolean> getSourceBillDataMap(String billType, Set<Object> sourceBillIds) {
        Map<String, Boolean> resMap = Maps.newHashMap();
        // Only an empty type name skips the query and yields an empty map; the sole caller passes
        // a fixed name.
        if (!StringUtils.equals("", billType)) {
            QFilter qFilter = new QFilter("id", "in", sourceBillIds);
            DataSet rows = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), billType, "id,isvirtualbill", new QFilter[] {qFilter}, null);
            for (Row row : rows) {
                resMap.put(row.getString("id"), row.getBoolean("isvirtualbill"));
            }
        }
        return resMap;
    }

    /**
     * 反倒冲方法。
     *
     * @param billEntryList 倒冲行数据
     * @param res 结果
     * @param pageCacheOption 页面标识
     */
    private void unBackFlush(List<DynamicObject> billEntryList, Map<DynamicObject, String> res, String pageCacheOption) {
        // Splits rows by target type: a row with source type "A" comes from a completion inbound
        // bill and goes to the outbound list unless that bill's inventory scheme direction is "1",
        // which sends it to the return list; rows of any other source type always go to the
        // outbound list.
        List<DynamicObject> tkList = new ArrayList<>(16);
        List<DynamicObject> rKList = new ArrayList<>(16);
        Map<Long, Boolean> inBIllID_bizdirection = new HashMap<>(16);// true 对应出库单，false 对应退回单
        // Every "A" source id is first seeded with TRUE, so it stays on the outbound side until
        // the query below overwrites it.
        for (DynamicObject needPush : billEntryList) {
            String sourcebillType = needPush.getString("sourcebillentry");
            if ("A".equals(sourcebillType)) {
                long sourcebillid = needPush.getLong("sourcebillid");
                inBIllID_bizdirection.put(sourcebillid, Boolean.TRUE);
            }
        }
        if (!inBIllID_bizdirection.isEmpty()) {
            String algoKey = "query-ominbill";
            String selects = "id,invscheme.bizdirection";
            QFilter[] qFilters = {new QFilter("id", "in", inBIllID_bizdirection.keySet())};
            try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill", selects, qFilters, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long id = next.getLong("id");
                    String bizdirection = next.getString("invscheme.bizdirection");
                    // Direction "1" marks the source as a return, so its rows go to the return
                    // list.
                    if ("1".equals(bizdirection)) {
                        inBIllID_bizdirection.put(id, Boolean.FALSE);
                    } else {
                        inBIllID_bizdirection.put(id, Boolean.TRUE);
                    }
                }
            }
        }

        for (DynamicObject needPush : billEntryList) {
            String sourcebillType = needPush.getString("sourcebillentry");
            if ("A".equals(sourcebillType)) {
                long sourcebillid = needPush.getLong("sourcebillid");
                if (inBIllID_bizdirection.get(sourcebillid)) {
                    rKList.add(needPush);
                } else {
                    tkList.add(needPush);
                }
            } else {
                rKList.add(needPush);
            }
        }

        // Each group gets a fresh result map so that the not-found messages and progress in
        // doUnBackFlush cover only that group; targetName is set first because doUnBackFlush loads
        // and operates on it, and putAll then merges the messages back.
        if (!rKList.isEmpty()) {
            targetName = "im_mdc_omoutbill";
            Map<DynamicObject, String> rkres = new HashMap<>(rKList.size());
            for (DynamicObject rkObj : rKList) {
                rkres.put(rkObj, "");
            }
            doUnBackFlush(rKList, rkres, pageCacheOption);
            res.putAll(rkres);
        }
        if (!tkList.isEmpty()) {
            targetName = "im_mdc_omreturnbill";
            Map<DynamicObject, String> tkres = new HashMap<>(tkList.size());
            for (DynamicObject tkObj : tkList) {
                tkres.put(tkObj, "");
            }
            doUnBackFlush(tkList, tkres, pageCacheOption);
            res.putAll(tkres);
        }

    }

    /**
     * Finds the bills of the current targetName that were generated for these rows, marks rows
     * with no such bill, then hands all loaded bills to delBackFlush.
     */
    private void doUnBackFlush(List<DynamicObject> billEntryList, Map<DynamicObject, String> res,
        String pageCacheOption) {
        // 查询倒冲生产领料单
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        for (DynamicObject billEntry : billEntryList) {
            sourceBillEntryidSet.add(billEntry.getLong("sourcebillentryid"));
            stockEntryIdSet.add(billEntry.getLong("stockentryid"));
        }
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
        // The two id filters match independently, so a bill entry can be loaded even though its
        // pair of ids belongs to no single row; the pair check against idSet below settles each
        // row.
        filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
        DynamicObject[] bills = BusinessDataServiceHelper.load(targetName,
            "id,billno,billentry.srcbillid,billentry.srcbillentryid,billentry.mainbillentryid", new QFilter[] {filter});
        if (bills == null || bills.length == 0) {// 没有查询到倒冲生产领料单
            for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
                DynamicObject key = entry.getKey();
                res.put(key, ResManager.loadKDString("\u6ca1\u6709\u5012\u51b2\u9886\u6599\u5355\u3002", "OMTaskBackFlush_12", "scmc-mm-mdc", new Object[0]));
            }
        } else {
            // idSet holds "srcbillentryid,mainbillentryid" pairs across all loaded bills, and
            // billIdMap holds the same pairs per bill id, so delBackFlush can route a bill's error
            // to the rows it covers.
            Set<String> idSet = getIdSet(bills);
            Map<String, Set<String>> billIdMap = getIdMap(bills);
            for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
                DynamicObject key = entry.getKey();
                String sourceBillIdEntryId = key.getString("sourcebillentryid");
                String stockEntryId = key.getString("stockentryid");
                // A row with source entry 7 and stock entry 55 passes only if some loaded entry
                // has srcbillentryid 7 and mainbillentryid 55.
                if (!idSet.contains(sourceBillIdEntryId + "," + stockEntryId)) {// 没找到倒冲领料单
                    res.put(key, ResManager.loadKDString("\u6ca1\u6709\u5012\u51b2\u9886\u6599\u5355\u3002", "OMTaskBackFlush_12", "scmc-mm-mdc", new Object[0]));
                }
            }
            // With 10 rows of which 3 already carry the not-found message, dealSize is 3 and
            // progress is (3 - 1) * 100 / 10 = 20.
            int numInt = res.size();
            // 设置进度条
            int dealSize = getResSize(res);
            PageCache pageCache = new PageCache(pageCacheOption);
            pageCache.put("opProgressPro", String.valueOf(((dealSize - 1) * 100 / numInt)));
            // A stop request here ends the group before any bill is unaudited or deleted.
            if (isStop(pageCacheOption)) {
                return;
            }
            delBackFlush(bills, res, billIdMap, pageCacheOption);
        }
    }

    /**
     * Validates every non-virtual row, pushes the rows that pass in batches, then makes eight more
     * passes over rows that still have no result.
     */
    private void autoBackFlush(Map<String, List<Long>> inBill, Map<String, DynamicObject> billEntryId, Map<DynamicObject, String> res,
        String pageCacheOption) {
        // numInt counts stock entry ids over all groups, which is the number of non-virtual rows;
        // it is the denominator of every progress value in this branch.
        int numInt = 0;// 总数
        int indexInt = 0;// 跳动次数
        for (Map.Entry<String, List<Long>> enrty : inBill.entrySet()) {
            List<Long> stockEntry = enrty.getValue();
            numInt += stockEntry.size();
        }
        PageCache pageCache = new PageCache(pageCacheOption);
        // The inventory check mode is read once into the field, because delPushRes later passes it
        // to the matching-rule and inventory helpers; it must be set before any push.
        pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
        List<DynamicObject> needPushList = new ArrayList<>();
        for (Map.Entry<String, List<Long>> enrty : inBill.entrySet()) {
            List<Long> stockEntry = enrty.getValue();
            for (Long stockEntryId : stockEntry) {
                String qtyKey = enrty.getKey() + "," + stockEntryId.toString();
                DynamicObject billEntryDym = billEntryId.get(qtyKey);
                // 检查当前领料数量值是否有效
                boolean checkBackFlushVal = backFlushVal(billEntryDym, res);
                if (checkBackFlushVal) {
                    needPushList.add(billEntryDym);
                } else {
                    indexInt++;
                    // 设置进度条
                    pageCache.put("opProgressPro", String.valueOf(((indexInt - 1) * 100 / numInt)));
                    if (isStop(pageCacheOption)) {
                        return;
                    }
                }
            }
        }
        // 批量下推
        batchBackFlush(needPushList, res, pageCache, pageCacheOption, numInt);
        // 未处理的数据再次下推
        for (int i = 0; i < 8; i++) {
            if (isStop(pageCacheOption)) {
                return;
            }
            // Each of the eight extra passes pushes only non-virtual rows whose result is still
            // empty. A pass does nothing once no such row is left.
            List<DynamicObject> resUn = getResUn(res);
            resUn.retainAll(new HashSet<>(billEntryId.values()));
            batchBackFlush(resUn, res, pageCache, pageCacheOption, numInt);
        }
    }

    /**
     * Splits the rows into an outbound list and a return list in the same way as unBackFlush and
     * pushes each list with its own rule and target; if a stop request is seen during the outbound
     * list, the return list is not pushed.
     */
    private void batchBackFlush(List<DynamicObject> needPushList, Map<DynamicObject, String> res, PageCache pageCache,
        String pageCacheOption, int numInt) {
        if (!needPushList.isEmpty()) {
            List<DynamicObject> needPushTkList = new ArrayList<>(16);
            List<DynamicObject> needPushRKList = new ArrayList<>(16);
            Map<Long, Boolean> inBIllID_bizdirection = new HashMap<>(16);// true 对应出库单，false 对应退回单
            for (DynamicObject needPush : needPushList) {
                String sourcebillType = needPush.getString("sourcebillentry");
                if ("A".equals(sourcebillType)) {
                    long sourcebillid = needPush.getLong("sourcebillid");
                    inBIllID_bizdirection.put(sourcebillid, Boolean.TRUE);
                }
            }
            if (!inBIllID_bizdirection.isEmpty()) {
                String algoKey = "query-ominbill";
                String selects = "id,invscheme.bizdirection";
                QFilter[] qFilters = {new QFilter("id", "in", inBIllID_bizdirection.keySet())};
                try (DataSet dataSet =
                    QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill", selects, qFilters, null)) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        Long id = next.getLong("id");
                        String bizdirection = next.getString("invscheme.bizdirection");
                        if ("1".equals(bizdirection)) {
                            inBIllID_bizdirection.put(id, Boolean.FALSE);
                        } else {
                            inBIllID_bizdirection.put(id, Boolean.TRUE);
                        }
                    }
                }
            }

            // A row with source type "A" whose id the query did not return keeps its seeded TRUE
            // and goes to the outbound list.
            for (DynamicObject needPush : needPushList) {
                String sourcebillType = needPush.getString("sourcebillentry");
                if ("A".equals(sourcebillType)) {
                    long sourcebillid = needPush.getLong("sourcebillid");
                    if (inBIllID_bizdirection.get(sourcebillid)) {
                        needPushRKList.add(needPush);
                    } else {
                        needPushTkList.add(needPush);
                    }
                } else {
                    needPushRKList.add(needPush);
                }
            }
            if (!needPushRKList.isEmpty()) {
                // botpId and targetName are set together because autoBackFlushStock reads both for
                // the push and delPushRes reads targetName for loading, save, submit and audit.
                botpId = "1236978371423038464";
                targetName = "im_mdc_omoutbill";
                if (doBatchBackFlush(res, pageCache, pageCacheOption, numInt, needPushRKList))
                    return;
            }
            if (!needPushTkList.isEmpty()) {
                botpId = "1513122267733721088";
                targetName = "im_mdc_omreturnbill";
                if (doBatchBackFlush(res, pageCache, pageCacheOption, numInt, needPushTkList))
                    return;
            }
        }
    }

    /**
     * Pushes the rows in chunks whose size comes from the "batchbfqty" page cache value, updating
     * progress after each chunk; returns true when a stop request was seen, which tells the caller
     * to stop.
     */
    private boolean doBatchBackFlush(Map<DynamicObject, String> res, PageCache pageCache, String pageCacheOption,
        int numInt, List<DynamicObject> needPushRKList) {
        // 分批下推生成领料单
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        List<List<DynamicObject>> batchNeedPushList = StockBackFlushUtils.subList(needPushRKList, pushNum);
        int size = batchNeedPushList.size();
        for (int i = 0; i < size; i++) {
            List<DynamicObject> needPush = batchNeedPushList.get(i);
            long start = System.currentTimeMillis();
            autoBackFlushStock(needPush, res);
            // 设置进度条
            int dealSize = getResSize(res);
            // dealSize counts rows that now have any message, whether failure or success; e.g. 6
            // finished out of 10 gives (6 - 1) * 100 / 10 = 50.
            pageCache.put("opProgressPro", String.valueOf(((dealSize - 1) * 100 / numInt)));
            if (isStop(pageCacheOption)) {
                return true;
            }
            String format =
                String.format(
                    ResManager.loadKDString("\u751f\u4ea7\u5012\u51b2\u5e73\u53f0\u751f\u6210\u5012\u51b2\u9886\u6599\u5355\uff0c\u5171%1$s\u6279\uff0c\u7b2c%2$s\u6279\uff0c\u8017\u65f6\uff1a%3$s", "OMTaskBackFlush_14",
                        "scmc-mm-mdc", new Object[0]),
                    size, (i + 1), (System.currentTimeMillis() - start));
            logger.info(format);
        }
        return false;
    }

    /**
     * Counts rows whose result is non-empty, i.e. rows already finished in either direction.
     */
    private int getResSize(Map<DynamicObject, String> res) {
        int i = 0;
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            if (!"".equals(entry.getValue())) {
                i++;
            }
        }
        return i;
    }

    /**
     * Collects rows whose result is still empty and clears their "isuselog" mark, so that
     * delTarget treats them as unused on the next push.
     */
    private List<DynamicObject> getResUn(Map<DynamicObject, String> res) {
        List<DynamicObject> unRes = new ArrayList<>(16);
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            if ("".equals(entry.getValue())) {
                DynamicObject key = entry.getKey();
                key.set("isuselog", "");
                unRes.add(key);
            }
        }
        return unRes;
    }

    /**
     * 判断是否已终止操作。
     *
     * @param pageCacheOption 页面标识
     * @return 已终止返回 true
     */
    private boolean isStop(String pageCacheOption) {
        PageCache pageCache = new PageCache(pageCacheOption);
        String startProgress = pageCache.get("opProgressStop");
        return "1".equals(startProgress);

    }

    /**
     * 根据所选行下推生成倒冲领料单。
     *
     * @param needPushList 需下推的行数据
     * @param res 结果
     */
    private void autoBackFlushStock(List<DynamicObject> needPushList, Map<DynamicObject, String> res) {
        // 下推生成领料单
        Map<Object, List<DynamicObject>> stockBFMap = new HashMap<>(16);
        // 参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("om_mftstock");
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(botpId);
        // The conversion report must be built, since the per-row failure reasons below come from
        // it.
        pushArgs.setBuildConvReport(true);

        // 下推
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (DynamicObject needPush : needPushList) {
            Object stockEntryId = needPush.get("stockentryid");// 备料分录id
            // Each row adds one selected entry of its stock bill, so two rows with the same stock
            // entry select that entry twice.
            ListSelectedRow srcBill1 = new ListSelectedRow(needPush.get("stockid"));
            srcBill1.setEntryEntityKey("stockentry");
            srcBill1.setEntryPrimaryKeyValue(stockEntryId);
            needPushRows.add(srcBill1);
            List<DynamicObject> stockBFList;
            if (stockBFMap.get(stockEntryId) == null) {
                stockBFList = new ArrayList<>(1);
            } else {
                stockBFList = stockBFMap.get(stockEntryId);
            }
            stockBFList.add(needPush);
            stockBFMap.put(stockEntryId, stockBFList);
        }
        pushArgs.setSelectedRows(needPushRows);
        // 下推操作
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // When the whole push fails, every row in the batch gets the failure text followed by the
        // push message; the per-row reports and delPushRes below still run and may overwrite it.
        if (!pushResult.isSuccess()) {
            // 下推失败处理
            StringBuilder errMessage =
                new StringBuilder().append(
                    ResManager.loadKDString("\u4e0b\u63a8\u9886\u6599\u5355\u5931\u8d25:", "OMTaskBackFlush_0", "scmc-mm-mdc", new Object[0]));
            errMessage.append(pushResult.getMessage());
            for (DynamicObject needPush : needPushList) {
                res.put(needPush, errMessage.toString());
            }
        }
        // 根据下推报告记录失败行的原因
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
            for (SourceRowReport sr : linkEntityRowReports) {
                Object entryId = sr.getEntryId();
                String resStr = String.format(
                    ResManager.loadKDString("\u4e0b\u63a8\u9886\u6599\u5355\u5931\u8d25:%1$s", "OMTaskBackFlush_15", "scmc-mm-mdc", new Object[0]),
                    sr.getFailMessage());
                List<DynamicObject> list = stockBFMap.get(entryId);
                for (DynamicObject entry : list) {
                    res.put(entry, resStr);
                }
            }
        }
        delPushRes(pushResult, stockBFMap, res);
    }

    /**
     * Takes the pushed target bills through filling, matching rule, inventory check, save, submit
     * and audit, recording per-row errors at each step and marking the remaining entries as
     * successful.
     */
    private void delPushRes(ConvertOperationResult pushResult, Map<Object, List<DynamicObject>> stockBFMap,
        Map<DynamicObject, String> res) {
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetName);
        List<DynamicObject> targetBillObjs =
            pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        // No target bill means the push created nothing, so results stay as already recorded.
        if (targetBillObjs.isEmpty()) {
            return;
        }
        handleTarget(targetBillObjs, stockBFMap);
        List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
        // 匹配规则
        for (DynamicObject targetBillObj : targetBillObjs) {
            // Only bills flagged "isautomatch" go through the matching rule; the inventory check
            // covers all of them.
            boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
            if (isAutoMatch) {
                needBackFlushTargetBills.add(targetBillObj);
            }
        }
        if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
            StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, pagecachebfinvqty, stockBFMap, res);
        }
        // The emptiness checks after each helper call return as soon as the list holds no bills,
        // skipping all later steps.
        if (targetBillObjs.isEmpty()) {
            return;
        }
        // 库存数量检查
        StockBackFlushUtils.handleInvQty(targetBillObjs, pagecachebfinvqty, stockBFMap, res);
        if (targetBillObjs.isEmpty()) {
            return;
        }
        // 保存
        OperateOption saveOption = StockBackFlushUtils.getOperateOption();
        // Save takes every target bill; submit takes only the ids save reported as successful, and
        // audit only those submit reported, so a bill that fails one step goes no further.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName,
            targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        // 记录保存错误原因
        StockBackFlushUtils.setErrlog(saveResult, targetBillObjs, stockBFMap, res, "save");
        if (targetBillObjs.isEmpty()) {
            return;
        }
        // 提交
        OperateOption submitOption = StockBackFlushUtils.getOperateOption();
        OperationResult submitResult =
            OperationServiceHelper.executeOperate("submit", targetName, saveResult.getSuccessPkIds().toArray(),
                submitOption);
        // 记录提交错误原因
        StockBackFlushUtils.setErrlog(submitResult, targetBillObjs, stockBFMap, res, "submit");
        StockBackFlushUtils.deleteRes(saveResult, submitResult, targetName);
        if (targetBillObjs.isEmpty()) {
            return;
        }
        // 审核
        OperationResult auditResult =
            OperationServiceHelper.executeOperate("audit", targetName, submitResult.getSuccessPkIds().toArray(),
                submitOption);
        // 记录审核错误原因
        StockBackFlushUtils.setErrlog(auditResult, targetBillObjs, stockBFMap, res, "audit");
        StockBackFlushUtils.deleteRes(submitResult, auditResult, targetName);
        // 记录成功结果
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : tbillEntrys) {
                StockBackFlushUtils.setErr(entry, res, stockBFMap, "success");
            }
        }
    }

    /**
     * Copies quantities, lot and source links from the platform rows into each target entry, sets
     * the bill date, then calls initBookDate on all bills.
     */
    private void handleTarget(List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap) {
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            // 单据头
            for (DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")) {
                // The header is overwritten once per entry, so biztime ends as the result for the
                // last entry; for a bill with three entries it is the third entry's backflush
                // time, or null if no unmarked row was left for that entry.
                targetBillObj.set("biztime", delTarget(mftorderEntryObj, stockBFMap));
            }
        }
        StockBackFlushUtils.initBookDate(targetBillObjs);
    }

    /**
     * Fills one target entry from the first row of its stock entry that is not yet marked, and
     * returns that row's backflush time, or null when every row is already marked.
     */
    private Object delTarget(DynamicObject mftorderEntryObj, Map<Object, List<DynamicObject>> stockBFMap) {
        Object bizName = null;
        // 取值中间变量
        DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
        DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
        DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
        Object stockEntryId = mftorderEntryObj.get("mainbillentryid");
        List<DynamicObject> list = stockBFMap.get(stockEntryId);
        for (DynamicObject stockBFDym : list) {
            // Several platform rows can share one stock entry, and the "handleTarget" mark keeps a
            // row from being copied into a second target entry. Each entry takes the first
            // unmarked row.
            if (!"handleTarget".equals(stockBFDym.getString("isuselog"))) {
                // nowbfqty is treated as a base quantity: qty is converted into the entry unit,
                // and baseqty is rounded to the base unit's precision.
                mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, stockBFDym.getBigDecimal("nowbfqty")));
                mftorderEntryObj.set("baseqty", processPrecision(stockBFDym.getBigDecimal("nowbfqty"), baseunit));
                mftorderEntryObj.set("qtyunit2nd", stockBFDym.getBigDecimal("qtyunit2nd"));

                mftorderEntryObj.set("srcbillnumber", stockBFDym.get("sourcebillno"));
                mftorderEntryObj.set("srcbillid", stockBFDym.get("sourcebillid"));
                mftorderEntryObj.set("srcbillentryid", stockBFDym.get("sourcebillentryid"));
                mftorderEntryObj.set("srcbillentity",
                    StockBackFlushUtils.getEntity(stockBFDym.getString("sourcebillentry")));
                mftorderEntryObj.set("lotnumber", stockBFDym.get("batchno"));
                bizName = stockBFDym.get("backflushtime");
                // 标记已处理
                stockBFDym.set("isuselog", "handleTarget");
                break;
            }
        }
        return bizName;
    }

    /**
     * 生产倒冲平台校验数量
     *
     * @param billEntryDym 倒冲行数据
     * @param res 结果
     * @return 校验通过返回 true
     */
    private boolean backFlushVal(DynamicObject billEntryDym, Map<DynamicObject, String> res) {
        // Checks, in order, closed or complete, zero quantity, then the quantity limit, writes the
        // first failure reason into res and returns false; true means the row may be pushed.
        boolean isReturnBill = false;
        String sourcebillentry = billEntryDym.getString("sourcebillentry");
        if ("A".equals(sourcebillentry)) {
            long sourcebillid = billEntryDym.getLong("sourcebillid");
            // This query runs once per row with source type "A".
            String algoKey = "query-im_mdc_omcmplinbill";
            String selects = "invscheme.bizdirection";
            QFilter[] qfs = {new QFilter("id", "=", sourcebillid)};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill", selects, qfs, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    String bizdirection = next.getString("invscheme.bizdirection");
                    // 出入库方向为 1 时按退回处理
                    if ("1".equals(bizdirection)) {
                        isReturnBill = true;
                    }
                }
            }
        }
        DynamicObject transactionType = billEntryDym.getDynamicObject("transactiontypeid");
        // 取事务类型设置，允许超倒冲控制
        boolean backflushmore = transactionType.getBoolean("backflushmore");
        // 本次倒冲数量
        BigDecimal nowbfQty = billEntryDym.getBigDecimal("nowbfqty");
        // 可倒冲数量
        long stockEntryId = billEntryDym.getLong("stockentryid");
        DynamicObject queryOne = QueryServiceHelper.queryOne("om_mftstock", "stockentry.cansendqty",
            new QFilter[] {new QFilter("stockentry.id", "=", stockEntryId)});
        // The current cansendqty of the stock entry is preferred, and the row's own value is used
        // only when no stock entry is found.
        BigDecimal cansendqty = billEntryDym.getBigDecimal("cansendqty");
        if (queryOne != null) {
            cansendqty = queryOne.getBigDecimal("stockentry.cansendqty");
        }
        boolean bfclose = billEntryDym.getBoolean("bfclose");
        String bfflag = billEntryDym.getString("bfflag");
        // A closed row or one with flag "C" fails before its quantity is looked at.
        if (bfclose || "C".equals(bfflag)) {
            res.put(billEntryDym, ResManager.loadKDString("\u5df2\u5012\u51b2\u5b8c\u6210\u6216\u5012\u51b2\u5173\u95ed,\u5012\u51b2\u5931\u8d25\u3002", "OMTaskBackFlush_5", "scmc-mm-mdc", new Object[0]));
            return false;
        }
        // compareTo treats 0 and 0.00 alike, so any zero scale fails here.
        if (nowbfQty.compareTo(BigDecimal.ZERO) == 0) {
            res.put(billEntryDym, ResManager.loadKDString("\u672c\u6b21\u5012\u51b2\u6570\u91cf\u4e3a\u96f6,\u5012\u51b2\u5931\u8d25\u3002", "OMTaskBackFlush_6", "scmc-mm-mdc", new Object[0]));
            return false;
        }

        // A return source or a transaction type that allows more backflush enforces the limit only
        // when over-issue control is "B"; otherwise the limit always applies. With cansendqty 10
        // and nowbfqty 12, control "A" passes, control "B" fails, and a plain transaction type
        // fails.
        if (isReturnBill || backflushmore) {
            // 超发控制
            // B-不可超发 A-可超发
            String overissuecontrl = billEntryDym.getString("overissuecontrl");
            if ("B".equals(overissuecontrl)) {
                if (nowbfQty.compareTo(cansendqty) > 0) {
                    res.put(billEntryDym,
                        ResManager.loadKDString("\u8d85\u53d1\u63a7\u5236:\u4e0d\u53ef\u8d85\u53d1,\u5012\u51b2\u5931\u8d25\u3002", "OMTaskBackFlush_8", "scmc-mm-mdc", new Object[0]));
                    return false;
                }
            }
        } else {
            if (nowbfQty.compareTo(cansendqty) > 0) {
                res.put(billEntryDym,
                    ResManager.loadKDString("\u751f\u4ea7\u4e8b\u52a1\u7c7b\u578b:\u5012\u51b2\u6570\u91cf\u4e0d\u5141\u8bb8\u5927\u4e8e\u9700\u6c42\u6570\u91cf,\u5012\u51b2\u5931\u8d25\u3002", "OMTaskBackFlush_7", "scmc-mm-mdc", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Rounds to the unit's precision, using the unit's rounding setting mapped by getRoundType.
     */
    private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        int precision = unit.getInt("precision");
        return qty.setScale(precision, getRoundType(unit));
    }

    /**
     * @param masterid product master
     * @param baseunit base unit
     * @param unit result unit
     * @param baseqty base qty
     * @return result BigDecimal
     */
    private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
        BigDecimal baseqty) {
        // A missing unit or a missing conversion from base unit to this unit gives a zero quantity
        // rather than an error.
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)masterid.getPkValue(), (Long)baseunit.getPkValue(),
            (Long)unit.getPkValue());
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");
        // With base quantity 12, numerator 1, denominator 12 and precision 2, the result is 12 * 1
        // / 12 = 1.00.
        return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
    }

    // 返回 BigDecimal 的舍入模式值：0 进位，1 舍去，4 四舍五入
    private int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = 0;
        // Codes other than "1" and "2", including "3", leave roundType at 0, so they all round up.
        switch (precisionAccount) {
            case "1":
                roundType = 4;
                break;
            case "2":
                roundType = 1;
                break;
            case "3":
                roundType = 0;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     * @param bills 单据
     * @return 获取id拼接的唯一标识
     */
    private Set<String> getIdSet(DynamicObject[] bills) {
        // Pairs from all bills go into one flat set; a pair present in any bill counts as found.
        Set<String> idSet = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                String srcbillentryid = billEntry.getString("srcbillentryid");
                String mainbillentryid = billEntry.getString("mainbillentryid");
                idSet.add(srcbillentryid + "," + mainbillentryid);
            }
        }
        return idSet;
    }

    /**
     * @param bills 单据
     * @return 单据id与其行id拼接标识的映射
     */
    private Map<String, Set<String>> getIdMap(DynamicObject[] bills) {
        // Keyed by the bill primary key as a string, which is how fillErrMes looks up an error's
        // bill.
        Map<String, Set<String>> billIdMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            Set<String> idSet = new HashSet<>(bills.length);
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                String srcbillentryid = billEntry.getString("srcbillentryid");
                String mainbillentryid = billEntry.getString("mainbillentryid");
                idSet.add(srcbillentryid + "," + mainbillentryid);
            }
            billIdMap.put(bill.getPkValue().toString(), idSet);
        }
        return billIdMap;
    }

    /**
     * 反审核并删除倒冲生成的领料单
     *
     * @param bills 倒冲领料单
     * @param res 结果集
     * @param billIdMap 倒冲领料单id及行id，用于匹配错误信息
     * @param pageCacheOption 页面标识
     */
    private void delBackFlush(DynamicObject[] bills, Map<DynamicObject, String> res, Map<String, Set<String>> billIdMap,
        String pageCacheOption) {
        // 设置进度条
        int numInt = res.size();
        // Progress here uses the row count of the current group as the denominator.
        PageCache pageCache = new PageCache(pageCacheOption);
        List<Long> mftProOrderPKList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            mftProOrderPKList.add((Long)bill.getPkValue());
        }
        // 分批反审核并删除
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        // Bills are unaudited and deleted in chunks of the "batchbfqty" size; as in
        // doBatchBackFlush, a missing or non-numeric value throws.
        List<List<Long>> batchNeedPushList = StockBackFlushUtils.subList(mftProOrderPKList, pushNum);
        int size = batchNeedPushList.size();
        for (int i = 0; i < size; i++) {
            List<Long> needPush = batchNeedPushList.get(i);
            long start = System.currentTimeMillis();
            OperateOption option = StockBackFlushUtils.getOperateOption();
            OperationResult unAuditResult =
                OperationServiceHelper.executeOperate("unaudit", targetName, needPush.toArray(), option);
            // Only bills that unaudit reports as successful are deleted; failures of either step
            // become row messages through fillErrMes.
            if (unAuditResult != null) {
                List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
                fillErrMes(res, errorInfos, billIdMap);
                List<Object> successPkIds = unAuditResult.getSuccessPkIds();
                if (!successPkIds.isEmpty()) {
                    OperationResult delResult =
                        OperationServiceHelper.executeOperate("delete", targetName, successPkIds.toArray(), option);
                    List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
                    fillErrMes(res, delErrorInfos, billIdMap);
                }
            }
            // 设置进度条
            int dealSize = getResSize(res);
            pageCache.put("opProgressPro", String.valueOf(((dealSize - 1) * 100 / numInt)));
            if (isStop(pageCacheOption)) {
                return;
            }
            String format =
                String.format(
                    ResManager.loadKDString("\u751f\u4ea7\u5012\u51b2\u5e73\u53f0\u751f\u6210\u5012\u51b2\u9886\u6599\u5355\uff0c\u5171%1$s\u6279\uff0c\u7b2c%2$s\u6279\uff0c\u8017\u65f6\uff1a%3$s", "OMTaskBackFlush_14",
                        "scmc-mm-mdc", new Object[0]),
                    size, (i + 1), (System.currentTimeMillis() - start));
            logger.info(format);
        }
    }

    /**
     * An error with no primary key is looked up under "0"; an error whose bill is not in billIdMap
     * leaves every row unchanged.
     */
    private void fillErrMes(Map<DynamicObject, String> res, List<IOperateInfo> errorInfos,
        Map<String, Set<String>> billIdMap) {
        for (IOperateInfo errorInfo : errorInfos) {
            String pkValue = errorInfo.getPkValue() == null ? "0" : errorInfo.getPkValue().toString();
            Set<String> set = billIdMap.get(pkValue);
            if (set != null) {
                delErrMes(errorInfo, set, res);
            }
        }
    }

    /**
     * Every row whose id pair belongs to the failing bill gets "title,message"; a later error on
     * the same rows overwrites the earlier one.
     */
    private void delErrMes(IOperateInfo errorInfo, Set<String> set, Map<DynamicObject, String> res) {
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            DynamicObject key = entry.getKey();
            String sourceBillIdEntryId = key.getString("sourcebillentryid");
            String stockEntryId = key.getString("stockentryid");
            if (set.contains(sourceBillIdEntryId + "," + stockEntryId)) {
                res.put(key, errorInfo.getTitle() + "," + errorInfo.getMessage());
            }
        }
    }

}
