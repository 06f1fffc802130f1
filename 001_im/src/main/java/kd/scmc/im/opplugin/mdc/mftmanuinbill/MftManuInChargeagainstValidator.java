/*
 * Blocks the chargeagainst operation on a manufacturing inbound or return bill while a downstream
 * backflush bill built from one of its entries is still not charged off. The first pass collects
 * every entry id across all bills in the batch. One query then finds which of those ids appear as
 * source entry ids on target bills whose ischargeoffed is false. The second pass adds an error for
 * each such entry. Other operation keys pass without any check.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @bipName 制造入库冲销校验器
 */
public class MftManuInChargeagainstValidator extends AbstractValidator {

    /**
     * 生产订单
     */
    private static final String ENTITYID_MANUFACTUREBILL = "pom_mftorder";

    /**
     * This logger records each entry id and the set of matched ids during the check.
     */
    private static final Log logger = LogFactory.getLog(MftManuInChargeagainstValidator.class);

    @Override
    public void validate() {
        final String operate = getOperateKey();

        switch (operate) {
            case "chargeagainst":
                final Set<Long> pkValueSet = new HashSet<Long>(16);
                // This is the default target; it is replaced only when the batch holds return
                // bills.
                String dataEntityName = "im_mdc_mftproorder";// 倒冲领料单实体标识
                // 退库单时查询倒冲退料单
                if ((dataEntities != null) && (dataEntities.length > 0) && StringUtils.equals("im_mdc_mftreturnbill",
                        dataEntities[0].getDataEntity().getDataEntityType().getName())) {
                    dataEntityName = "im_mdc_mftreturnorder";
                }

                // The first pass gathers the primary keys of all entries, so a single query can
                // cover the whole batch.
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    final DynamicObject obj = dataEntity.getDataEntity();
                    final DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
                    for (int i = 0; i < entryCol.size(); i++) {
                        final DynamicObject entryObj = entryCol.get(i);
                        final Long pkid = (Long) entryObj.getPkValue();// 分录ID
                        logger.info("chargeagainst:" + pkid);
                        pkValueSet.add(pkid);
                    }
                }
                final Map<Long, Long> mapSrcId = new HashMap<Long, Long>(16);
                // With no entries, no query runs, the map stays empty and no error is added.
                if (!pkValueSet.isEmpty() && (pkValueSet.size() > 0)) {
                    final ArrayList<QFilter> qfilterList = new ArrayList<>();
                    // Both filters apply together: the source entry id must be in the set and the
                    // target bill must not be charged off.
                    final QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", pkValueSet);
                    final QFilter qfilter2 = new QFilter("ischargeoffed", "=", false);// 未冲销
                    qfilterList.add(qfilter);
                    qfilterList.add(qfilter2);

                    // try-with-resources closes the DataSet; the empty string passes no sort
                    // order.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryProorder", dataEntityName,
                            "billentry.srcbillentryid", qfilterList.toArray(new QFilter[qfilterList.size()]), "")) {
                        while (dataSet.hasNext()) {
                            final Row row = dataSet.next();
                            // The source entry id is both key and value; the map is used only for
                            // containsKey, and duplicate rows collapse into one key.
                            mapSrcId.put(row.getLong("billentry.srcbillentryid"),
                                    row.getLong("billentry.srcbillentryid"));
                        }
                    }
                }
                logger.info("chargeagainst:" + mapSrcId);

                // The second pass walks the same entries in the same order, so i gives the row
                // index within each bill.
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    final DynamicObject obj = dataEntity.getDataEntity();
                    final DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
                    for (int i = 0; i < entryCol.size(); i++) {
                        final DynamicObject entryObj = entryCol.get(i);
                        final Long pkid = (Long) entryObj.getPkValue();// 分录ID
                        logger.info("chargeagainst:" + pkid);
                        // 存在未冲销的下游倒冲单据则不允许冲销
                        if (mapSrcId.containsKey(pkid)) {
                            String errorMsg;
                            // The message text follows the target entity: key _1 for return orders
                            // and key _0 for issue bills, both from scmc-mm-mdc.
                            if (StringUtils.equals("im_mdc_mftreturnorder", dataEntityName)) {
                                errorMsg = String.format(ResManager.loadKDString(
                                        "冲销失败，第%s行分录倒冲退料单未全部冲销。",
                                        "MftManuInChargeagainstValidator_1", "scmc-mm-mdc", new Object[0]),
                                        (i + 1));
                            } else {
                                errorMsg = String.format(ResManager.loadKDString("冲销失败，第%s行分录倒冲领料单未全部冲销。",
                                        "MftManuInChargeagainstValidator_0", "scmc-mm-mdc", new Object[0]),
                                        (i + 1));
                            }
                            // The error is attached to the whole bill, with one message for each
                            // matching row.
                            this.addErrorMessage(dataEntity, errorMsg);
                        }

                    }
                }
                break;
            default:
                break;
        }
    }
}
