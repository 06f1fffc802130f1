/*
 * Turns each qualifying entry of a manufacturing inbound bill into a backflush material-issue
 * bill. During the operation transaction, an entry qualifies when it is linked to an order entry
 * and its product type is not contained in "AB". For each such entry the matching pom_mftstock
 * record is looked up by order entry id, given the entry's quantity and saved. That record is then
 * pushed to im_mdc_mftproorder, and the generated bills are saved, submitted and audited in that
 * order.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @bipName 制造入库单反冲减
 */
public class MftManuInBillBackFlushOp extends AbstractOperationServicePlugIn {

    /**
     * beginOperationTransaction reads manuentryid, producttype and qty from billentry, so those
     * keys must stay in this list for the values to be loaded.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");         // 单据编号
        e.getFieldKeys().add("biztype");        // 业务类型
        e.getFieldKeys().add("invscheme");      // 库存事务
        e.getFieldKeys().add("manubill");       // 生产订单
        e.getFieldKeys().add("manubillid");     // 生产订单ID
        e.getFieldKeys().add("manuentry");      // 订单分录
        e.getFieldKeys().add("manuentryid");    // 订单分录ID
        e.getFieldKeys().add("producttype");    // 产品类型
        e.getFieldKeys().add("qualitystatus");
        e.getFieldKeys().add("material");       // 物料
        e.getFieldKeys().add("receivalqty");    // 应收数量
        e.getFieldKeys().add("receivedqty");    // 实收数量
        e.getFieldKeys().add("qty");            // 基本单位实收数量
        e.getFieldKeys().add("warehouse");      // 仓库
        e.getFieldKeys().add("location");       // 仓位
        e.getFieldKeys().add("srcbillnumber");  // 源单编号
        e.getFieldKeys().add("srcbillentity");  // 源单单据类型
        e.getFieldKeys().add("srcbillid");      // 源单ID
        e.getFieldKeys().add("srcbillentryseq");// 源单行号
        e.getFieldKeys().add("srcbillentryid"); // 源单分录ID
        e.getFieldKeys().add("mainbillnumber"); // 原始单据单据编号
        e.getFieldKeys().add("mainbillentity"); // 原始单据单据类型
        e.getFieldKeys().add("mainbillid");     // 原始单据ID
        e.getFieldKeys().add("mainbillentryseq");// 原始单据行号
        e.getFieldKeys().add("mainbillentryid");// 原始单据分录ID
    }

    /**
     * Works one entry at a time, so every qualifying entry costs its own lookup, reload, save,
     * push and three operations.
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // 1.找出所有的明细行
        final DynamicObject[] objs = e.getDataEntities();
        DynamicObject[] allObjs = new DynamicObject[0];

        DynamicObject mftstock;
        for (int i = 0; i < objs.length; i++) {
            final DynamicObject obj = objs[i];
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                // 反冲减入库
                final long manuEntryId = (Long) obj.getDynamicObjectCollection("billentry").get(j).get("manuentryid");

                // 自动生成下游倒冲领料单
                if (manuEntryId != 0
                        && !"AB".contains((obj.getDynamicObjectCollection("billentry").get(j)).getString("producttype"))) {
                    final QFilter qfilter = new QFilter("orderentryid", "=", manuEntryId);
                    // This lookup fetches only the id; the full record is reloaded by primary key
                    // before it is changed and saved.
                    mftstock = BusinessDataServiceHelper.loadSingle("pom_mftstock", "id",
                            new QFilter[]{qfilter});
                    if (mftstock != null) {
                        // 更新入库数量
                        mftstock = BusinessDataServiceHelper.loadSingle(mftstock.getPkValue(), "pom_mftstock");
                        // The entry's base-unit quantity replaces mftinqty rather than adding to
                        // it; if two entries point at the same order entry, the record is saved
                        // and pushed once per entry with that entry's quantity.
                        mftstock.set("mftinqty", obj.getDynamicObjectCollection("billentry").get(j).get("qty"));
                        // The record is saved before the push, so the stored record already
                        // carries the new quantity when the target bill is generated from it.
                        SaveServiceHelper.save(new DynamicObject[]{mftstock});

                        // 下推生成倒冲领料单
                        final DynamicObject[] destObjs = MftManuInBillAuditUtils.push("pom_mftstock",       // 源单单据类型
                                "im_mdc_mftproorder",      // 目标单单据类型
                                "912239865993660416",     // 目标单下推规则
                                mftstock);                 // 源单数据

                        // A null or empty push result creates nothing and raises no error.
                        if ((destObjs != null) && (destObjs.length > 0)) {
                            final OperationResult result = OperationServiceHelper.executeOperate("save", "im_mdc_mftproorder",
                                    destObjs, null);
                            // Only ids of bills that saved successfully go on to submit and then
                            // audit; audit must follow submit.
                            final List<Object> list = result.getSuccessPkIds();
                            if (list.size() > 0) {
                                OperationServiceHelper.executeOperate("submit", "im_mdc_mftproorder", list.toArray(), null);
                                OperationServiceHelper.executeOperate("audit", "im_mdc_mftproorder", list.toArray(), null);
                            }
                        }
                    }
                }
            }
        }
    }
}
