/*
 * Stops a transfer advice bill from being deleted when its reserved quantities cannot be released.
 * It first queries the reservation records that refer to the selected bills, and it only goes on
 * to check bills that appear in those records. For each such bill it checks that a supply org or a
 * supplier is set. For each open entry that holds a reservation, it checks that a supply inventory
 * org and a supply warehouse are set. preparePropertys declares every field that validate reads,
 * so the loaded bills carry them. One bill can collect several error messages.
 */
package kd.scmc.im.opplugin.balanceinv.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调拨通知单删除校验器
 */
public class BalanceAdviseDeleteValidator extends AbstractValidator {


    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>();
        selectors.add("advicetype");
        selectors.add("supplyorg");
        selectors.add("supplier");
        selectors.add("billno");
        selectors.add("entryentity.isclosed");
        selectors.add("entryentity.iscancel");
        selectors.add("entryentity.supplyinvorg");
        selectors.add("entryentity.supplywarehouse");
        selectors.add("entryentity.seq");
        return selectors;
    }

    @Override
    public void validate() {

        // Gathers the ids of every bill in this operation so that a single query covers the whole
        // batch.
        Set<Long> billIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        String selectProperties = "bill_id,billentry_id,bal_id,bal_entryid";
        // A bill can sit on either side of a reservation record. A record with bill_id 10 and
        // bal_id 20 is therefore returned whether bill 10 or bill 20 is being deleted.
        QFilter billIdFilter = new QFilter("bill_id", "in", billIds).or(new QFilter("bal_id", "in", billIds));
        DynamicObjectCollection reserveRecords = QueryServiceHelper.query("msmod_reserve_record", selectProperties,
                billIdFilter.toArray());
        Set<Long> reserveBillIds = new HashSet<>();
        Set<Long> reserveEntryIds = new HashSet<>();
        // Both sides of each record go into the same sets, so a bill counts as reserved on either
        // side. Ids from the far side of a record that are not in the batch do no harm, because
        // only batch ids are looked up. Entry ids are pooled without regard to which bill they
        // belong to.
        for(DynamicObject reserveRecord : reserveRecords) {
            reserveBillIds.add(reserveRecord.getLong("bill_id"));
            reserveBillIds.add(reserveRecord.getLong("bal_id"));
            reserveEntryIds.add(reserveRecord.getLong("billentry_id"));
            reserveEntryIds.add(reserveRecord.getLong("bal_entryid"));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invBill = dataEntity.getDataEntity();
            if (!reserveBillIds.contains(invBill.getLong("id"))) {
                // 如果没有被预留过数量，则跳过不校验
                continue;
            }
            String adviceType = invBill.getString("advicetype");
            // 通知类型为A或F时不做校验
            if("A".equals(adviceType) || "F".equals(adviceType)) {
                continue;
            }

            DynamicObject supplyOrg = invBill.getDynamicObject("supplyorg");
            DynamicObject supplier = invBill.getDynamicObject("supplier");
            String billNo = invBill.getString("billno");
            // This error does not skip the entry checks below, so the same bill may also get
            // entry-level messages.
            if (supplyOrg == null && supplier == null) {
                // 供应组织和供应商不能同时为空
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("操作失败，单据%s的供应组织和供应商同时为空，不能释放预留。",
                                "BalanceAdviseDeleteValidator_0", "scmc-im-opplugin",  new Object[0]), billNo));
            }

            DynamicObjectCollection billEntry = invBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : billEntry) {
                String isClosed = entry.getString("isclosed");
                String isCancel = entry.getString("iscancel");
                // An entry whose isclosed or iscancel flag is null still passes the "B" tests, so
                // it is checked if its id is reserved.
                if (!"B".equals(isClosed) && !"B".equals(isCancel) && reserveEntryIds.contains(entry.getLong("id"))) {
                    // 分录没有关闭或取消才需要校验
                    DynamicObject supplyInvOrg = entry.getDynamicObject("supplyinvorg");
                    // The row number is read once and used in both messages, so the user can find
                    // the faulty entry line.
                    int seq = entry.getInt("seq");
                    if (supplyInvOrg == null) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("操作失败，单据%1$s的分录行第%2$s行供应库存组织为空，不能释放预留。",
                                        "BalanceAdviseDeleteValidator_1", "scmc-im-opplugin",  new Object[0]),
                                        billNo, seq));
                    }
                    DynamicObject supplyWareHouse = entry.getDynamicObject("supplywarehouse");
                    // This check runs even when the supply inventory org was missing, so one entry
                    // can produce two errors.
                    if (supplyWareHouse == null) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("操作失败，单据%1$s的分录行第%2$s行供应仓库为空，不能释放预留。",
                                        "BalanceAdviseDeleteValidator_2", "scmc-im-opplugin",  new Object[0]),
                                        billNo, seq));
                    }

                }
            }
        }

    }

}
