/*
 * Blocks submission of supplementary-feed bills whose basic-requirement rows link to production
 * stock entries that still have unissued quantity. A first pass over the bills gathers the linked
 * stock entry ids. queryStock then loads unissued quantity, bill number and row sequence for all
 * of them in one query, and a second pass reports each row whose entry still has quantity left.
 * Both passes use the same skip rule on reqtype and isvirtualbill, so the id set and the checked
 * rows stay in step.
 */
package kd.scmc.im.opplugin.mdc.feed.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 生产补料单提交校验：不应该存在需求类型为基本-未领完整的记录。
 */
public class FeedorderExcessSubmitValidator extends AbstractValidator {

    public void validate() {
        String entityKey = this.getEntityKey();
        // The stock entity to query follows the bill entity: im_mdc_omfeedbill reads om_mftstock,
        // and any other key reads pom_mftstock.
        String stockEntityKey = "im_mdc_omfeedbill".equals(entityKey) ? "om_mftstock" : "pom_mftstock";

        // The set drops duplicate ids when several rows or bills point at the same stock entry, so
        // each entry is queried once.
        Set<Long> stockEntryIds = new HashSet<Long>(16);

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject feedOrder = dataEntity.getDataEntity();

            // 需求类型=基本，且不是虚仓补料生成。
            if (!"B".equals(feedOrder.getString("reqtype")) || feedOrder.getBoolean("isvirtualbill")) {
                continue;
            }

            DynamicObjectCollection billentrys = feedOrder.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                stockEntryIds.add(billentry.getLong("mainbillentryid"));
            }
        }

        // 判断是否存在生产库存有剩余
        if (!stockEntryIds.isEmpty()) {
            // 生产库存明细ID--未领用数量
            Map<Long, BigDecimal> entryId2unissueqty = new HashMap<>(stockEntryIds.size());
            Map<Long, String> entryId2billno = new HashMap<>(stockEntryIds.size());
            Map<Long, Integer> entryId2seq = new HashMap<>(stockEntryIds.size());
            // Fills the three maps in place, all keyed by stock entry id; an entry the query does
            // not return stays absent from every map.
            this.queryStock(stockEntryIds, stockEntityKey, entryId2unissueqty, entryId2billno, entryId2seq);

            // 判定.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject feedOrder = dataEntity.getDataEntity();

                // 需求类型=基本，且不是虚仓补料生成。
                if (!"B".equals(feedOrder.getString("reqtype")) || feedOrder.getBoolean("isvirtualbill")) {
                    continue;
                }

                // Gives the 1-based row number for the message, so the first entry row gives 1; it
                // counts every row of the bill, not only the flagged ones.
                int i = 0;
                DynamicObjectCollection billentrys = feedOrder.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentrys) {
                    i++;

                    Long srcbillentryid = billentry.getLong("mainbillentryid");
                    // A missing entry or a null quantity is skipped, and only a value above zero
                    // fails: 0 passes, while 2.5 left unissued gives an error.
                    if ((entryId2unissueqty.get(srcbillentryid) != null)
                            && (entryId2unissueqty.get(srcbillentryid).compareTo(BigDecimal.ZERO) > 0)) {
                        String content = String.format(ResManager.loadKDString(
                                "[生产补料单%1$s，物料明细第%2$s行] 校验[生产组件清单%3$s，组件明细第%4$s行]：需求基本数量未完全领用，不允许超额领料。",
                                "FeedorderExcessSubmitValidator_0", "scmc-mm-mdc", new Object[0]),
                                feedOrder.getString("billno"), i, entryId2billno.get(srcbillentryid),
                                entryId2seq.get(srcbillentryid));

                        // Adds one error per offending row, so a bill collects all of them rather
                        // than stopping at the first.
                        this.addErrorMessage(dataEntity, content);
                    }
                }
            }
        }
    }

    /**
     * 根据生产库存明细ID，查询未领数量。
     * 
     * @param stockEntryIds
     * @param stockEntityKey
     * @param entryId2unissueqty
     * @param entryId2billno
     * @param entryId2seq
     */
    private void queryStock(Set<Long> stockEntryIds, String stockEntityKey, Map<Long, BigDecimal> entryId2unissueqty,
            Map<Long, String> entryId2billno, Map<Long, Integer> entryId2seq) {
        String selectFields = "stockentry.id stockentryid,billno," + "stockentry.unissueqty unissueqty,"
                + "stockentry.seq seq";

        // The in-filter on the collected ids keeps this to a single query; validate calls it only
        // with a non-empty set.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("queryStock", stockEntityKey, selectFields,
                new QFilter("stockentry.id", "in", stockEntryIds).toArray(), null)) {
            for (Row row : dataset) {
                // Each row maps one stock entry to its header billno, so entries of the same stock
                // bill share a billno in entryId2billno.
                Long entryId = row.getLong("stockentryid");

                entryId2unissueqty.put(entryId, row.getBigDecimal("unissueqty"));
                entryId2billno.put(entryId, row.getString("billno"));
                entryId2seq.put(entryId, row.getInteger("seq"));
            }
        }
    }
}
