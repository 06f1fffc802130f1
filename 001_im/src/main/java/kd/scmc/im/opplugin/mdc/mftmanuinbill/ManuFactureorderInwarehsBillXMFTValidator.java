/*
 * Stops operations on finished-goods receipt bills whose rows trace back to production order
 * entries that have a matching pom_xmftorder record (the message calls it an unaudited change
 * bill), when the org's parameter turns this control on. It first picks a localized name for the
 * running operation, used only in the error text. It then gathers the mainbillentryid of every row
 * across all bills and fetches matching records in one call to MftReqOutBillUtil. Each bill then
 * reads the control flag from its org's parameters, and each of its rows is matched against the
 * fetched map.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.opplugin.mdc.utils.MPDMMftGenStocksUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @Description 完工入库单校验对应的生产工单分录是否存在【未审核的工单变更单】，
 *              如存在则不允许当前操作！
 */
public class ManuFactureorderInwarehsBillXMFTValidator extends AbstractValidator {

    /**
     * Joined with ENTITYID_ENTRY as treeentryentity.srcbillentryid to read, from a fetched record,
     * the entry id it points at, which is compared with the row's id.
     */
    private static final String KEY_SRCBILLENTRYID = "srcbillentryid";
    /**
     * The same entity key is passed both to the change-bill lookup and to the org parameter
     * lookup.
     */
    private static final String ENTITYID_XMFTORDER = "pom_xmftorder";
    private static final String ENTITYID_ENTRY = "treeentryentity";

    @Override
    public void validate() {
        try (TraceSpan step = Tracer.create("ManuFactureorderInwarehsBillXMFTValidator", "validate")) {
            String operate = this.getOperateKey();
            // The audit text is the fallback, so an operation key not listed below still yields a
            // name in the message.
            String operateName = String.format(
                    ResManager.loadKDString("审核", "ManuFactureorderInwarehsBillXMFTValidator_0", "scmc-mm-mdc",
                            new Object[0]));
            // operateName only feeds the error text; the operation key does not change which rows
            // fail.
            switch (operate) {
                case "delete":
                    operateName = String.format(ResManager.loadKDString("删除",
                            "ManuFactureorderInwarehsBillXMFTValidator_1", "scmc-mm-mdc", new Object[0]));
                    break;
                case "save":
                    operateName = String.format(ResManager.loadKDString("保存",
                            "ManuFactureorderInwarehsBillXMFTValidator_2", "scmc-mm-mdc", new Object[0]));
                    break;
                case "submit":
                    operateName = String.format(ResManager.loadKDString("提交",
                            "ManuFactureorderInwarehsBillXMFTValidator_3", "scmc-mm-mdc", new Object[0]));
                    break;
                case "submitandnew":
                    operateName = String.format(ResManager.loadKDString("提交新增",
                            "ManuFactureorderInwarehsBillXMFTValidator_4", "scmc-mm-mdc", new Object[0]));
                    break;
                case "audit":
                    operateName = String.format(ResManager.loadKDString("审核",
                            "ManuFactureorderInwarehsBillXMFTValidator_0", "scmc-mm-mdc", new Object[0]));
                    break;
                case "unaudit":
                    operateName = String.format(ResManager.loadKDString("反审核",
                            "ManuFactureorderInwarehsBillXMFTValidator_5", "scmc-mm-mdc", new Object[0]));
                    break;
                default:
                    break;
            }
            // 收集主生产订单分录id，查询对应的工单变更单。
            Set<String> manuEntryIds = new HashSet<>(16);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i].getDataEntity();
                for (DynamicObject object : dataEntity.getDynamicObjectCollection("billentry")) {
                    // Blank ids are left out of the lookup, and the set also drops duplicates from
                    // rows that share one order entry.
                    if (StringUtils.isNotBlank(object.getString("mainbillentryid")))
                        manuEntryIds.add(object.getString("mainbillentryid"));
                }
            }
            // The result is keyed by order entry id as a string, matching getString on
            // mainbillentryid below, so lookups line up without number conversion.
            Map<String, Map<String, String>> xmftOrder = MftReqOutBillUtil.getXmftOrderByManuEntryId(manuEntryIds,
                    ENTITYID_XMFTORDER);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i].getDataEntity();
                // 联副产品生产工单变更功能控制方式
                Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils
                        .getPmAppParameterMap((Long) dataEntity.getDynamicObject("org").getPkValue(), ENTITYID_XMFTORDER);
                // Read once per bill from that bill's org, so bills of different orgs in one batch
                // can be controlled differently.
                Boolean isMftOrderCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftorderctrlbusexe");
                for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = (DynamicObject) dataEntity.getDynamicObjectCollection("billentry").get(j);
                    String mainBillEntryId = entryObj.getString("mainbillentryid");
                    Map<String, String> xmftOrderMap = xmftOrder.get(mainBillEntryId);
                    // All three must hold: control is on, a record was found, and its source entry
                    // id equals the row's id. With control off, no row of that bill fails.
                    if (isMftOrderCtrlBusExe && xmftOrderMap != null
                            && StringUtils.equals(mainBillEntryId, xmftOrderMap.get(ENTITYID_ENTRY + "." + KEY_SRCBILLENTRYID))) {
                        // j + 1 gives the 1-based row number, and each failing row adds its own
                        // message to the bill.
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                "完工入库单第[%1$s]分录对应的生产工单分录存在未审核的工单变更单，%2$s失败。",
                                "ManuFactureorderInwarehsBillXMFTValidator_7", "scmc-mm-mdc", new Object[0]), j + 1,
                                operateName));
                    }
                }
            }
        }
    }
}
