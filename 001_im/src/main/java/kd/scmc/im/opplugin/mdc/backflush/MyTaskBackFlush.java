/*
 * Runs one batch of selected backflush rows on a worker thread. In "backflush" mode it pushes the
 * rows from manufacturing stock entries into issue or return orders, then saves, submits and
 * audits those orders. In "unbackflush" mode it finds the orders those rows produced, unaudits
 * them and deletes them. Each selected row is a key in a result map, where an empty string means
 * "not yet handled", and each step writes a message or "success" into it before the map is written
 * into the backflush log. Progress, batch size, total count and a stop flag are exchanged through
 * the page cache named by the page id.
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
import java.util.concurrent.atomic.AtomicInteger;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 生成倒冲、取消倒冲逻辑类
 *
 */
public class MyTaskBackFlush implements Runnable{

    private static Log logger = LogFactory.getLog(MyTaskBackFlush.class);
    /**
     * Default push target, and the order type that unbackflush searches when the source is not a
     * return bill.
     */
    private static String targetName = "im_mdc_mftproorder";
    /**
     * Context captured on the calling thread and installed on the worker thread in run, so
     * platform service calls see the same user and tenant.
     */
    private RequestContext rc;
    /**
     * Page cache key shared with the page: it carries progress, the counters, the batch size, the
     * stop flag and any exception text.
     */
    private String pageId;
    /**
     * Only "backflush" and "unbackflush" trigger work; any other value skips straight to log
     * handling in doTask.
     */
    private String operateKey;
    private List<DynamicObject> selectDym;
    /**
     * Filled from the page cache at the start of autoBackFlush and read later by delPushRes, so it
     * is only set once a backflush has started.
     */
    private String pagecachebfinvqty;
    /**
     * Log record that StockBackFlushUtils.delResLog fills from the result map; doTask saves it
     * when the save condition holds.
     */
    private DynamicObject backFlushLog;
    /**
     * Counter supplied by the caller and used only when batchbfqty is 1; every increment made
     * through it shows in the finished count written to the page.
     */
    private AtomicInteger finishActomicInteger ;

    /**
     * Stores the references as given; no row data is read until run.
     */
    public MyTaskBackFlush(RequestContext rc,String pageId , List<DynamicObject> selectDym, String operateKey,DynamicObject backFlushLog,AtomicInteger finishActomicInteger) {
        this.rc = rc;
        this.pageId = pageId;
        this.selectDym = selectDym;
        this.operateKey = operateKey;
        this.backFlushLog = backFlushLog;
        this.finishActomicInteger = finishActomicInteger;
    }


    @Override
    public void run() {
        // The task runs on a thread other than the request thread, so the captured context must be
        // installed before any service helper call.
        RequestContext.copyAndSet(rc);
        try {
            doTask();
        }catch (Exception e){
            // Any failure in doTask ends the task here. Its text is left under "bfexception" for
            // the page to show, and the rest of doTask, including the log save, does not run.
            PageCache pageCache = new PageCache(pageId);
            pageCache.put("bfexception",e.toString());
            logger.error(e);
        }
    }

    /**
     * Splits the rows into a result map, a list and a grouping by source entry, runs the chosen
     * operation, then records the results and saves the log when the counters allow.
     */
    private void doTask() {
        List<DynamicObject> selectDyms = selectDym;
        // Each row starts with an empty result; the operations replace it with a message, and
        // getResSize counts only the non-empty ones.
        Map<DynamicObject,String> res = new HashMap<>(selectDyms.size());
        List<DynamicObject> billEntryList = new ArrayList<>(selectDyms.size());
        // The type comes from the first row only, so the whole selection is treated as coming from
        // one source bill type.
        String billType = getBizBillType(selectDyms);
        Set<Object> sourceBillIds = new HashSet<>(selectDyms.size());
        for (DynamicObject select:selectDyms){
            billEntryList.add(select);
            res.put(select,"");
            sourceBillIds.add(select.get("sourcebillid"));
        }
        // Empty when the source type is unknown, which turns off the virtual-bill skip below.
        Map<String,Boolean> resMap = getSourceBillDataMap(billType,sourceBillIds);

        Map<String,List<Long>> inBill = new HashMap<>(billEntryList.size());
        Map<String,DynamicObject> billEntryId = new HashMap<>(billEntryList.size());
        for(DynamicObject billEntry:billEntryList){
            String sourceBillId = billEntry.getString("sourcebillid");
            // A source bill missing from resMap makes get() return null, and that row is then
            // backflushed without the virtual-bill check.
            if(!resMap.isEmpty() && Boolean.TRUE.equals(resMap.get(sourceBillId))){
                continue; //虚拟单据不倒冲
            }
            String sourceBillIdEntryId = billEntry.getString("sourcebillentryid");
            // For example, sourcebillid 100 and sourcebillentryid 200 give "100,200", which
            // gathers every stock entry id selected under that source entry.
            String key = sourceBillId+ "," + sourceBillIdEntryId;
            List<Long> stockEntry;
            if(inBill.get(key) == null) {
                stockEntry = new ArrayList<>();
            }else{
                stockEntry = inBill.get(key);
            }
            stockEntry.add((Long) billEntry.get("stockentryid"));
            inBill.put(key,stockEntry);
            // Key "100,200,300" maps back to the row for stock entry 300. Two rows with the same
            // triple leave only the later one here.
            String qtyKey = key + "," + billEntry.getString("stockentryid");
            billEntryId.put(qtyKey,billEntry);
        }
        // Rows skipped as virtual never enter inBill or billEntryId, so backflush leaves their
        // result empty. Unbackflush instead works from billEntryList, which still holds every row.
        if("backflush".equals(operateKey )){
            long start = System.currentTimeMillis();
            logger.info("生产倒冲平台批量生成领料单开始：");
            autoBackFlush(inBill,billEntryId,res,pageId);
            logger.info("生产倒冲平台批量生成领料单结束，耗时："+ (System.currentTimeMillis() - start));

        }else if("unbackflush".equals(operateKey)){
            unBackFlushByBillType(billEntryList,res,pageId,billType);
        }
        PageCache pageCache = new PageCache(pageId);
        long start = System.currentTimeMillis();
        logger.info("生产倒冲平台批量生成日志开始：");
        StockBackFlushUtils.delResLog(res, operateKey, backFlushLog);
        // The page must have put all three counters before this point, because parseInt on a
        // missing value throws and run catches the exception.
        int indexNum = Integer.parseInt(pageCache.get("backflushfinishnum"));
        int numInt = Integer.parseInt(pageCache.get("backflushnum"));
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        // With batch size 1, the log is saved only once the finished count reaches the total. For
        // example, with backflushnum 10 the save waits until backflushfinishnum is 10. With any
        // other batch size, each run saves.
        if((pushNum == 1 && indexNum == numInt)|| pushNum != 1){
            // Exposes the log's primary key so the page can open the saved log.
            pageCache.put("backflushlog", backFlushLog.getPkValue().toString());
            SaveServiceHelper.save(new DynamicObject[] { backFlushLog });

            if(pushNum != 1){
                // Progress is forced to 100 here only in multi-row mode; single-row mode relies on
                // the counter-based percentage.
                pageCache.put("opProgressPro", "100");
            }
        }
        logger.info("生产倒冲平台批量生成日志结束，耗时："+ (System.currentTimeMillis() - start));
    }


    /**
     * 判断生产入库单或生产退料单是否生成了虚拟单据
     * @param billType      单据类型
     * @param sourceBillIds 生产入库单或生产退料单ID
     * @return 单据ID与是否虚拟单据的对应关系
     */
    private Map<String, Boolean> getSourceBillDataMap(String billType, Set<Object> sourceBillIds) {
        // Maps source bill id strings to their isvirtualbill flag. The keys use the same string
        // form as getString("sourcebillid") in doTask.
        Map<String, Boolean> resMap = Maps.newHashMap();
        // An empty bill type skips the query and returns an empty map.
        if(!StringUtils.equals("",billType)){
            QFilter qFilter = new QFilter("id", "in", sourceBillIds);
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, "id,isvirtualbill", new QFilter[] { qFilter }, null);
            for (Row row : rows) {
                resMap.put(row.getString("id"), row.getBoolean("isvirtualbill"));
            }
        }
        return resMap;
    }

    /**
     * 获取来源单据的类型
     * @param selectDyms        来源单据
     */
    private String getBizBillType(List<DynamicObject> selectDyms) {
        // Source code "A" maps to the production in-bill entity and "G" to the production return
        // bill. Any other code, or an empty list, gives "".
        if(!selectDyms.isEmpty()){
            DynamicObject obj = selectDyms.get(0);
            String sourceBill = obj.getString("sourcebillentry");
            if(StringUtils.equals("A",sourceBill)){
                return "im_mdc_mftmanuinbill";
            }else if(StringUtils.equals("G",sourceBill)){
                return "im_mdc_mftreturnbill";
            }
        }
        return "";
    }

    //按来源单据类型选择取消倒冲的目标单据
    private void unBackFlushByBillType(List<DynamicObject> billEntryList, Map<DynamicObject, String> res,String pageCacheOption, String billType){
        // Only return bills are undone against return orders; every other type, including "",
        // searches the default target.
        if("im_mdc_mftreturnbill".equalsIgnoreCase(billType)){
            unBackFlushByTarget(billEntryList, res, pageCacheOption,"im_mdc_mftreturnorder");
        }else{
            unBackFlushByTarget(billEntryList, res, pageCacheOption,targetName);
        }
    }
    /**
     * 取消倒冲
     */
    private void unBackFlushByTarget(List<DynamicObject> billEntryList, Map<DynamicObject, String> res,String pageCacheOption,String targetName) {
        // Collects the selected source entry ids and stock entry ids, loads the target orders that
        // reference them, and keeps on each row a message or an empty string for delBackFlush to
        // resolve.
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        for(DynamicObject billEntry:billEntryList){
            sourceBillEntryidSet.add(billEntry.getLong("sourcebillentryid"));
            stockEntryIdSet.add(billEntry.getLong("stockentryid"));
        }
        // The two id sets are matched independently, so a loaded order can pair a source entry
        // with another row's stock entry; the pair check below handles each row on its own.
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
        filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
        // Limits the search to orders whose bill type belongs to the same form as the target
        // entity.
        filter.and("billtype.billformid", "=", targetName);
        DynamicObject[] bills = BusinessDataServiceHelper.load(targetName, "id,billno,billentry.srcbillid,billentry.srcbillentryid,billentry.mainbillentryid", new QFilter[] { filter });
        // With no matching order, every row is marked "no backflush order". The progress written
        // on the last pass covers all rows, so it reads 100.
        if (bills == null || bills.length == 0) {
            for(Map.Entry<DynamicObject, String> entry :res.entrySet()){
                DynamicObject key = entry.getKey();
                res.put(key,ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlush_12", "scmc-mm-mdc", new Object[0]));
                int numInt = res.size();
                int dealSize = getResSize(res);
                PageCache pageCache = new PageCache(pageCacheOption);
                pageCache.put("opProgressPro", String.valueOf(dealSize * 100 / numInt));
                pageCache.put("backflushfinishnum", Integer.toString(dealSize));
            }
        } else{
            // idSet holds "srcbillentryid,mainbillentryid" pairs across all loaded orders;
            // billIdMap holds the same pairs per order primary key, for routing unaudit and delete
            // messages.
            Set<String> idSet = getIdSet(bills);
            Map<String, Set<String>> billIdMap = getIdMap(bills);
            for(Map.Entry<DynamicObject, String> entry :res.entrySet()){
                DynamicObject key = entry.getKey();
                String sourceBillIdEntryId = key.getString("sourcebillentryid");
                String stockEntryId = key.getString("stockentryid");
                // A row with sourcebillentryid 200 and stockentryid 300 needs the pair "200,300"
                // in some loaded order; otherwise it is marked and left out of the deletion
                // results.
                if (!idSet.contains(sourceBillIdEntryId + "," + stockEntryId)) {
                    res.put(key,ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlush_12", "scmc-mm-mdc", new Object[0]));
                }
            }
            int numInt = res.size();
            int dealSize = getResSize(res);
            PageCache pageCache = new PageCache(pageCacheOption);
            pageCache.put("opProgressPro", String.valueOf(dealSize * 100 / numInt));
            pageCache.put("backflushfinishnum", Integer.toString(dealSize));

            // Stop is checked before any order is unaudited, so a stop here leaves every order in
            // place.
            if (isStop(pageCacheOption)) {
                return;
            }

            delBackFlush(bills, res, billIdMap,pageCacheOption,targetName);
        }
    }

    /**
     * 生成倒冲领料单
     */
    private void autoBackFlush(Map<String, List<Long>> inBill, Map<String, DynamicObject> billEntryId, Map<DynamicObject, String> res, String pageCacheOption) {
        // Both branches validate rows, push the valid ones, then retry rows whose result is still
        // empty. They differ only in where the finished count is kept: in the atomic counter when
        // batchbfqty is 1, in the page cache otherwise.
        PageCache pageCache = new PageCache(pageCacheOption);
        int numInt = Integer.parseInt(pageCache.get("backflushnum"));
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        if(pushNum == 1){
            // Read before any push, because delPushRes passes it to the matching and inventory
            // quantity helpers.
            pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
            List<DynamicObject> needPushList = new ArrayList<>();
            for(Map.Entry<String, List<Long>> enrty: inBill.entrySet()){
                List<Long> stockEntry = enrty.getValue();
                for(Long stockEntryId:stockEntry){
                    String qtyKey = enrty.getKey() + "," + stockEntryId.toString();
                    DynamicObject billEntryDym = billEntryId.get(qtyKey);
                    // A row that fails validation already has its message in res, so it counts as
                    // finished at once and is never pushed.
                    if(!backFlushVal(billEntryDym, res)){
                        finishActomicInteger.getAndAdd(1);
                        // getAndAdd followed by get returns a total that includes increments made
                        // through the shared counter by others in between.
                        int indexInt = finishActomicInteger.get();
                        pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                        pageCache.put("opProgressPro", String.valueOf(indexInt * 100 / numInt));

                        if (isStop(pageCacheOption)) {
                            return;
                        }

                        continue;
                    }
                    needPushList.add(billEntryDym);
                }
            }
            // Pushes the validated rows in chunks of batchbfqty.
            batchBackFlush(needPushList, res, pageCache, pageCacheOption, numInt);
            //重试尚未处理的分录
            for(int i = 0;i<50;i++){
                if (isStop(pageCacheOption)) {
                    return;
                }
                // Only non-virtual rows whose result is still empty are pushed again.
                List<DynamicObject> resUn = getResUn(res);
                resUn.retainAll(new HashSet<>(billEntryId.values()));
                batchBackFlush(resUn, res,pageCache,pageCacheOption, numInt);
            }
        }else {
            pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
            List<DynamicObject> needPushList = new ArrayList<>();
            for(Map.Entry<String, List<Long>> enrty: inBill.entrySet()){
                List<Long> stockEntry = enrty.getValue();
                for(Long stockEntryId:stockEntry){
                    String qtyKey = enrty.getKey() + "," + stockEntryId.toString();
                    DynamicObject billEntryDym = billEntryId.get(qtyKey);

                    if(!backFlushVal(billEntryDym, res)){
                        // Here the count lives in the page cache. Progress uses the count before
                        // the increment: with 4 finished out of 10, it writes 5 and 40 percent.
                        int indexInt = Integer.parseInt(pageCache.get("backflushfinishnum"));
                        indexInt++;
                        pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                        pageCache.put("opProgressPro", String.valueOf((indexInt - 1) * 100 / numInt));

                        if (isStop(pageCacheOption)) {
                            return;
                        }
                        continue;
                    }
                    needPushList.add(billEntryDym);
                }
            }
            batchBackFlush(needPushList, res, pageCache, pageCacheOption, numInt);
            // Same retry passes as in the single-row branch, with the page-cache counter.
            for(int i = 0;i<50;i++){
                if (isStop(pageCacheOption)) {
                    return;
                }
                List<DynamicObject> resUn = getResUn(res);
                resUn.retainAll(new HashSet<>(billEntryId.values()));
                batchBackFlush(resUn, res,pageCache,pageCacheOption, numInt);
            }
        }
    }

    /**
     * 批量生成领料单、调用目标单据验证性操作
     */
    private void batchBackFlush(List<DynamicObject> needPushList,Map<DynamicObject,String> res,PageCache pageCache,String pageCacheOption,int numInt) {
        // The two lists are declared outside the batch loop and cleared at the start of each
        // batch, so each batch pushes only its own rows.
        if(!needPushList.isEmpty()) {
            // The same batchbfqty value also selects how progress is counted below.
            int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
            List<List<DynamicObject>> batchNeedPushList  = StockBackFlushUtils.subList(needPushList, pushNum);
            int size = batchNeedPushList.size();
            List<DynamicObject> needPushTkList = new ArrayList<>(16);//退料单生成退料单
            List<DynamicObject> needPushRKList = new ArrayList<>(16);//生产入库生成领料单
            for(int i=0; i<size; i++){
                needPushTkList.clear();
                needPushRKList.clear();
                List<DynamicObject> needPush = batchNeedPushList.get(i);
                for(DynamicObject needPushDyn:needPush){
                    // Rows with source code "G" come from return bills and go to return orders;
                    // all others go to issue orders under the other rule.
                    String sourcebillType = needPushDyn.getString("sourcebillentry");
                    if(StringUtils.equals("G",sourcebillType)){
                        needPushTkList.add(needPushDyn);
                    }else{
                        needPushRKList.add(needPushDyn);
                    }
                }

                //调用下推引擎
                long start = System.currentTimeMillis();
                // The handled count before this chunk; the difference after the pushes is the
                // number of rows this chunk settled. For example, 30 before and 75 after adds 45.
                int currentSize = getResSize(res);
                if(!needPushRKList.isEmpty()){
                    // Each target order type has its own conversion rule id, passed through as it
                    // stands.
                    autoBackFlushStock(needPushRKList, res,"932404158450050048",targetName);
                }
                if(!needPushTkList.isEmpty()){
                    autoBackFlushStock(needPushTkList, res,"1847731519599195136","im_mdc_mftreturnorder");
                }
                //更新进度
                if (pushNum == 1) {
                    // Adds this chunk's delta to the shared counter and reports the combined total
                    // against backflushnum.
                    int dealSize = getResSize(res);
                    finishActomicInteger.getAndAdd(dealSize - currentSize) ;
                    int indexInt = finishActomicInteger.get();
                    pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                    pageCache.put("opProgressPro", String.valueOf(indexInt * 100 / numInt));

                } else {
                    // Adds this chunk's delta to the count already in the page cache.
                    int indexInt = Integer.parseInt(pageCache.get("backflushfinishnum"));
                    int dealSize = getResSize(res);
                    indexInt = indexInt + dealSize - currentSize;
                    pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                    pageCache.put("opProgressPro", String.valueOf(indexInt * 100 / numInt));
                }

                // Checked after every chunk, so a stop request skips the remaining chunks and
                // their log lines.
                if (isStop(pageCacheOption)) {
                    return;
                }
                String format = String.format(ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时：%3$s", "MyTaskBackFlush_14", "scmc-mm-mdc", new Object[0]), size, i+1, System.currentTimeMillis() - start);
                logger.info(format);
            }
        }
    }

    /**
     * Counts rows whose result is not empty, so error messages and "success" both count as
     * handled.
     */
    private int getResSize(Map<DynamicObject, String> res) {
        int i = 0;
        for(Map.Entry<DynamicObject, String> entry :res.entrySet()){
            if(!("").equals(entry.getValue())){
                i ++ ;
            }
        }
        return i;
    }

    /**
     * Collects rows still unhandled and clears their isuselog mark, so delTarget may use them
     * again when they are pushed on a retry pass.
     */
    private List<DynamicObject> getResUn(Map<DynamicObject, String> res) {
        List<DynamicObject> unRes = new ArrayList<>(16);
        for(Map.Entry<DynamicObject, String> entry :res.entrySet()){
            if(("").equals(entry.getValue())){
                DynamicObject key = entry.getKey();
                key.set("isuselog", "");
                unRes.add(key);
            }
        }
        return unRes;
    }

    /**
     * 判断是否停止工作
     */
    private boolean isStop(String pageCacheOption) {
        // The page requests a stop by putting "1" under opProgressStop.
        PageCache pageCache = new PageCache(pageCacheOption);
        String startProgress = pageCache.get("opProgressStop");
        return "1".equals(startProgress);
    }


    /**
     * 自动倒冲,生成生产领料单
     */
    private void autoBackFlushStock(List<DynamicObject> needPushList,Map<DynamicObject,String> res,String ruleId,String targetName) {
        // Groups rows by stock entry so that each distinct stock entry is pushed once. For
        // example, rows with stock entries 300, 300 and 301 give two selected rows and the map
        // {300: [r1, r2], 301: [r3]}.
        Map<Object, List<DynamicObject>> stockBFMap = new HashMap<>(16);
        PushArgs pushArgs = new PushArgs();// 下推参数辅助类，用于封装下推相关参数
        //设置源单和目标单的标识
        pushArgs.setSourceEntityNumber("pom_mftstock");
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(false);
        //使用下推规则
        pushArgs.setRuleId(ruleId);
        //是否生成转换报告
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for(DynamicObject needPush:needPushList){
            List<DynamicObject> stockBFList;
            Object stockEntryId = needPush.get("stockentryid");
            if(stockBFMap.get(stockEntryId) == null){
                stockBFList = new ArrayList<>(1);
                // The selected source row is the stock bill (stockid) narrowed to one entry of its
                // stockentry collection.
                ListSelectedRow srcBill = new ListSelectedRow(needPush.get("stockid"));
                // 单据体标识和主键
                srcBill.setEntryEntityKey("stockentry");
                srcBill.setEntryPrimaryKeyValue(stockEntryId);
                needPushRows.add(srcBill);
            }else{
                stockBFList = stockBFMap.get(stockEntryId);
            }
            stockBFList.add(needPush);

            stockBFMap.put(stockEntryId, stockBFList);
        }

        pushArgs.setSelectedRows(needPushRows);
        //调用下推操作，获取下推结果
        long start1 = System.currentTimeMillis();
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        logger.info("生产倒冲平台调用下推引擎,耗时：" + (System.currentTimeMillis() - start1));
        // When the whole push fails, every row in this list gets the push error text. Processing
        // still goes on to the row reports and delPushRes.
        if (!pushResult.isSuccess()) {
            //失败处理
            StringBuilder errMessage = new StringBuilder().append(
                    ResManager.loadKDString("下推领料单失败:", "MyTaskBackFlush_0", "scmc-mm-mdc", new Object[0]));
            errMessage.append(pushResult.getMessage());
            for(DynamicObject needPush:needPushList){
                res.put(needPush,errMessage.toString());
            }
        }
        // Each row report's entry id is a stock entry id. Its message is written to every row
        // grouped under that id.
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
            for(SourceRowReport sr:linkEntityRowReports){
                Object entryId = sr.getEntryId();
                String resStr = String.format(ResManager.loadKDString("下推领料单失败:%1$s", "MyTaskBackFlush_15", "scmc-mm-mdc", new Object[0]), sr.getFailMessage());

                List<DynamicObject> list = stockBFMap.get(entryId);
                for(DynamicObject entry:list){
                    res.put(entry,resStr);
                }
            }
        }
        // Builds, fills and posts whatever target orders the push produced.
        delPushRes(pushResult,stockBFMap,res,targetName);
    }

    /**
     * 验证性操作生产领料单，生产退料单
     */
    private void delPushRes(ConvertOperationResult pushResult,Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject,String> res,String targetName) {
        // Loads the pushed target orders, fills them from the rows, applies batch matching and
        // inventory quantity rules, then runs save, submit and audit, recording each stage's
        // errors against the rows.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetName);//获取目标单据主实体元数据
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if(targetBillObjs.isEmpty()){
            return;
        }
        // Quantities, source links and business dates must be set on the entries before the
        // matching and quantity helpers read them.
        handleTarget(targetBillObjs,stockBFMap);
        long start1 = System.currentTimeMillis();
        int size1=targetBillObjs.size();
        List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
        // Only orders flagged isautomatch go through the batch matching rule.
        for (DynamicObject targetBillObj:targetBillObjs) {
            boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
            if (isAutoMatch) {
                needBackFlushTargetBills.add(targetBillObj);
            }
        }
        if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
            StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills,pagecachebfinvqty,stockBFMap,res);
            logger.info("生产倒冲平台批次倒冲,共"+size1+"条，耗时：" + (System.currentTimeMillis() - start1));
        }
        // The list is checked again after each helper that receives it; an empty list ends the
        // method before the next operation.
        if(targetBillObjs.isEmpty()){
            return;
        }
        long start2 = System.currentTimeMillis();
        int size2=targetBillObjs.size();
        StockBackFlushUtils.handleInvQty(targetBillObjs,pagecachebfinvqty,stockBFMap,res);
        logger.info("生产倒冲平台按照库存数量,共"+size2+"条，,耗时："+(System.currentTimeMillis()-start2));
        if(targetBillObjs.isEmpty()){
            return;
        }
        long start3 = System.currentTimeMillis();
        int size3=targetBillObjs.size();
        OperateOption saveOption = StockBackFlushUtils.getOperateOption();
        // Saves every remaining order; setErrlog maps the failures back to rows through
        // stockBFMap.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName , targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        logger.info("生产倒冲平台保存领料单,共"+size3+"条，,耗时："+(System.currentTimeMillis()-start3));
        StockBackFlushUtils.setErrlog(saveResult, targetBillObjs,stockBFMap,res,"save");

        if(targetBillObjs.isEmpty()){
            return;
        }
        long start4 = System.currentTimeMillis();
        int size4=targetBillObjs.size();
        OperateOption submitOption = StockBackFlushUtils.getOperateOption();
        // Submits only the orders that saved successfully.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetName , saveResult.getSuccessPkIds().toArray(), submitOption);
        logger.info("生产倒冲平台提交领料单,共"+size4+"条，,耗时："+(System.currentTimeMillis()-start4));
        StockBackFlushUtils.setErrlog(submitResult, targetBillObjs,stockBFMap,res,"submit");
        StockBackFlushUtils.deleteRes(saveResult, submitResult,targetName);

        if(targetBillObjs.isEmpty()){
            return;
        }
        long start5 = System.currentTimeMillis();
        int size5=targetBillObjs.size();
        // Audits only the orders that submitted successfully, reusing the submit options.
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName , submitResult.getSuccessPkIds().toArray(), submitOption);
        logger.info("生产倒冲平台审核领料单,共"+size5+"条，,耗时："+(System.currentTimeMillis()-start5));
        StockBackFlushUtils.setErrlog(auditResult, targetBillObjs,stockBFMap,res,"audit");
        StockBackFlushUtils.deleteRes(submitResult, auditResult,targetName);

        // Entries of the orders that remain in the list are marked "success" through their rows.
        for (DynamicObject targetBillObj :targetBillObjs){
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            for(DynamicObject entry:tbillEntrys){
                StockBackFlushUtils.setErr(entry,res,stockBFMap,"success");
            }
        }
    }

    /**
     * Fills each target entry from its row and sets the order's business date to the value
     * returned for each entry in turn, so the last entry's value is the one kept. Accounting dates
     * are then refreshed from those dates.
     */
    private void handleTarget(List<DynamicObject> targetBillObjs,Map<Object, List<DynamicObject>> stockBFMap) {
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            for (DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")) {
                targetBillObj.set("biztime", delTarget(mftorderEntryObj,stockBFMap));
            }
        }
        StockBackFlushUtils.initBookDate(targetBillObjs); //刷新会计日期
    }

    /**
     * Copies the quantities, source links and lot number of the first unused row for this entry's
     * stock entry, marks that row used, and returns its backflush time, or null if every row was
     * already used.
     */
    private Object delTarget(DynamicObject mftorderEntryObj,Map<Object, List<DynamicObject>> stockBFMap) {
        Object bizName = null;
        // The material master is needed to look up the unit conversion in getQtyByUnit.
        DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
        DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
        DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
        Object stockEntryId = mftorderEntryObj.get("mainbillentryid");

        List<DynamicObject> list = stockBFMap.get(stockEntryId) ;
        // A row already used for an earlier target entry is skipped, so each row fills at most one
        // entry; when several rows share one stock entry, each entry takes the quantities of the
        // first unused one.
        for(DynamicObject stockBFDym:list){
            if("handleTarget".equals(stockBFDym.getString("isuselog"))){
                bizName = null;
                continue;
            }
            // nowbfqty is a base-unit quantity: qty is converted into the entry unit, while
            // baseqty is only rounded to the base unit's precision.
            mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, stockBFDym.getBigDecimal("nowbfqty")));
            mftorderEntryObj.set("baseqty", processPrecision(stockBFDym.getBigDecimal("nowbfqty"), baseunit));
            mftorderEntryObj.set("qtyunit2nd", stockBFDym.getBigDecimal("qtyunit2nd"));
            mftorderEntryObj.set("srcbillnumber", stockBFDym.get("sourcebillno"));
            mftorderEntryObj.set("srcbillid", stockBFDym.get("sourcebillid"));
            mftorderEntryObj.set("srcbillentryid", stockBFDym.get("sourcebillentryid"));
            // Turns the row's source type code into the source entity name through the utility.
            mftorderEntryObj.set("srcbillentity",StockBackFlushUtils.getEntity(stockBFDym.getString("sourcebillentry")));
            mftorderEntryObj.set("lotnumber", stockBFDym.get("batchno"));
            //倒冲时间作为目标单据的业务日期
            bizName = stockBFDym.get("backflushtime");
            // Marks the row so that the next entry of the same stock entry takes another row;
            // getResUn clears this mark before a retry.
            stockBFDym.set("isuselog", "handleTarget");
            break;
        }
        return bizName;
    }

    /**
     * 倒冲数量校验
     */
    private boolean backFlushVal(DynamicObject billEntryDym, Map<DynamicObject,String> res) {
        // Checks run in order: closed or completed, then zero quantity, then over-quantity. Each
        // failure writes its message into res and returns false. For example, a non-return row
        // with backflushmore false, nowbfqty 12 and cansendqty 10 fails with the demand message.
        boolean isReturnBill = false;
        String sourcebillentry = billEntryDym.getString("sourcebillentry");
        if ("G".equals(sourcebillentry)) {
            isReturnBill = true;
        }
        DynamicObject transactionType = billEntryDym.getDynamicObject("transactiontypeid");
        boolean backflushmore = transactionType.getBoolean("backflushmore");
        BigDecimal nowbfQty = billEntryDym.getBigDecimal("nowbfqty");
        BigDecimal cansendqty = billEntryDym.getBigDecimal("cansendqty");
        boolean bfclose = billEntryDym.getBoolean("bfclose");
        String bfflag = billEntryDym.getString("bfflag");
        if (bfclose || "C".equals(bfflag)) {
            res.put(billEntryDym,ResManager.loadKDString("已倒冲完成或倒冲关闭,倒冲失败。", "MyTaskBackFlush_5", "scmc-mm-mdc", new Object[0]));
            return false;
        }
        // compareTo is used so that a value like 0.00 also counts as zero.
        if (nowbfQty.compareTo(BigDecimal.ZERO) == 0) {
            res.put(billEntryDym,ResManager.loadKDString("本次倒冲数量为零,倒冲失败。", "MyTaskBackFlush_6", "scmc-mm-mdc", new Object[0]));
            return false;
        }
        if (!isReturnBill && !backflushmore) {
            if (nowbfQty.compareTo(cansendqty) > 0) {
                res.put(billEntryDym,ResManager.loadKDString("生产事务类型:倒冲数量不允许大于需求数量,倒冲失败。", "MyTaskBackFlush_7", "scmc-mm-mdc", new Object[0]));
                return false;
            }
        } else {
            String overissuecontrl = billEntryDym.getString("overissuecontrl");
            if ("B".equals(overissuecontrl) && nowbfQty.compareTo(cansendqty) > 0) {
                res.put(billEntryDym,ResManager.loadKDString("超发控制:不可超发,倒冲失败。", "MyTaskBackFlush_8", "scmc-mm-mdc", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Rounds to the unit's precision using the unit's rounding rule. For example, 1.235 with
     * precision 2 and rule "1" gives 1.24.
     */
    private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        int precision = unit.getInt("precision");
        qty = qty.setScale(precision, getRoundType(unit));
        return qty;
    }

    /**
     * 根据不同的单位返回不同的数量类型
     */
    private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {
        // A missing unit, or no conversion found between base unit and unit, gives zero.
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(), (Long) baseunit.getPkValue(), (Long) (unit.getPkValue()));
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");
        // Computes baseqty × numerator ÷ denominator at the unit's precision. For example, 10 × 1
        // ÷ 3 at precision 2 rounding half up gives 3.33.
        return (baseqty.multiply(numerator)).divide(denominator, precision, getRoundType(unit));

    }

    /**
     * Maps "1" to half-up, "2" to down and "3" to up. Any other value leaves 0, which is the value
     * of ROUND_UP, so it also rounds up.
     */
    private int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = 0;
        switch (precisionAccount) {
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     * 取消倒冲：汇总倒冲单据分录的来源分录ID和主单分录ID
     * @param bills             倒冲生成的单据
     */
    private Set<String> getIdSet(DynamicObject[] bills) {
        // Builds "srcbillentryid,mainbillentryid" pairs, which match a row's
        // "sourcebillentryid,stockentryid" key.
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
     * 按单据ID汇总其分录的来源分录ID和主单分录ID
     * @param bills 倒冲生成的单据
     */
    private Map<String, Set<String>> getIdMap(DynamicObject[] bills) {
        // Same pairs as getIdSet, grouped under each order's primary key string so that per-order
        // operation results can be traced back to rows.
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
     * 取消倒冲：反审核并删除倒冲生成的单据
     * @param bills             倒冲生成的单据
     * @param res               待处理数据
     * @param billIdMap         单据ID对应的分录标识
     */
    private void delBackFlush(DynamicObject[] bills, Map<DynamicObject, String> res,Map<String, Set<String>> billIdMap,String pageCacheOption,String targetName) {
        // Percentages are computed against every selected row, including rows already marked as
        // having no order.
        int numInt = res.size();
        PageCache pageCache = new PageCache(pageCacheOption);
        List<Long> mftProOrderPKList  = new ArrayList<>(bills.length);
        for(DynamicObject bill :bills){
            mftProOrderPKList.add((Long)bill.getPkValue());
        }
        // Orders are unaudited and deleted in chunks of at least 100; for example, batchbfqty 1
        // gives chunks of 100.
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        if(pushNum < 100){
            pushNum = 100;
        }
        List<List<Long>> batchNeedPushList  = StockBackFlushUtils.subList(mftProOrderPKList, pushNum);
        int size = batchNeedPushList.size();
        for(int i=0; i<size; i++) {
            List<Long> needPush = batchNeedPushList.get(i);
            long start = System.currentTimeMillis();
            OperateOption option = StockBackFlushUtils.getOperateOption();
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName , needPush.toArray(), option);

            if (unAuditResult != null) {
                List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
                List<Object> successPkIds = unAuditResult.getSuccessPkIds();
                // When fewer orders unaudited than were sent, each failed order's rows receive the
                // combined error detail.
                if(successPkIds.size()< needPush.size()){
                    for(Long needPushId:needPush){
                        if(!successPkIds.contains(needPushId)){
                            Set<String> set = billIdMap.get(needPushId.toString());
                            if(set != null){
                                delErrMes(StockBackFlushUtils.getErrDetail(unAuditResult), set, res);
                            }
                        }
                    }
                }
                // Per-order messages are written afterwards, so a row whose order has its own
                // message ends up with that message.
                fillErrMes(res, errorInfos, billIdMap);
                if(!successPkIds.isEmpty()){
                    // Only orders that unaudited are deleted; delete errors are then routed to
                    // rows by primary key.
                    OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName , successPkIds.toArray(), option);
                    List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
                    fillErrMes(res, delErrorInfos, billIdMap);

                    // Rows of each order that passed unaudit are marked "success".
                    for(Object successPkId:successPkIds){
                        Set<String> set = billIdMap.get(successPkId.toString());
                        if(set != null) {
                            delErrMes("success", set, res);
                        }
                    }
                }
            }
            int dealSize = getResSize(res);

            pageCache.put("opProgressPro", String.valueOf(dealSize * 100 / numInt));
            pageCache.put("backflushfinishnum", Integer.toString(dealSize));

            // Checked after each chunk, so a stop leaves later chunks unaudited and undeleted.
            if (isStop(pageCacheOption)) {
                return;
            }

            String format = String.format(ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时：%3$s", "MyTaskBackFlush_14", "scmc-mm-mdc", new Object[0]), size, i+1, System.currentTimeMillis() - start);
            logger.info(format);
        }
    }

    private void fillErrMes(Map<DynamicObject, String> res, List<IOperateInfo> errorInfos, Map<String, Set<String>> billIdMap) {
        for(IOperateInfo errorInfo : errorInfos){
            // A null primary key looks up "0"; an info with no matching order changes no row.
            String pkValue = errorInfo.getPkValue() == null ? "0":errorInfo.getPkValue().toString();
            Set<String> set = billIdMap.get(pkValue);
            if(set != null){
                delErrMes(errorInfo.getTitle()+","+errorInfo.getMessage(),set,res);
            }
        }
    }

    /**
     * Scans every row and writes the message to each row whose "sourcebillentryid,stockentryid"
     * pair is in the given set; several rows can match one set.
     */
    private void delErrMes(String errorInfoStr,Set<String> set,Map<DynamicObject, String> res) {
        for(Map.Entry<DynamicObject, String> entry :res.entrySet()){
            DynamicObject key = entry.getKey();
            String sourceBillIdEntryId = key.getString("sourcebillentryid");
            String stockEntryId = key.getString("stockentryid");
            if(set.contains(sourceBillIdEntryId+","+stockEntryId)){
                res.put(key, errorInfoStr);
            }
        }

    }
}
