/*
 * Blocks saving, submitting, auditing and similar operations on an outsourced completion inbound
 * bill when a work order entry it links to has an unaudited change order. validate gathers every
 * linked work order entry id from all bills and picks a localized operation label from the operate
 * key. checkUnAuditXmftorderInfo then runs one query against the change order entity for those
 * ids. It reports each matching bill entry only when the org's parameter "ismftorderctrlbusexe" is
 * on.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.opplugin.mdc.utils.MPDMMftGenStocksUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 委外完工入库单校验组件
 */
public class OmCmplInBillXOrderValidator extends AbstractValidator {
    /** "srcbillentryid" 字段key */
    private static final String KEY_SRCBILLENTRYID = "srcbillentryid";
    /** "om_xmftorder  委外工单变更单实体" */
    private static final String ENTITYID_XMFTORDER = "om_xmftorder";
    private static final String ENTITYID_ENTRY = "treeentryentity";
    public void validate()
    {
        // The audit label is the default, so operate keys not listed in the switch still produce a
        // message that names the audit operation.
        String operate = this.getOperateKey();
        String operateName = String.format(ResManager.loadKDString("审核","OmCmplInBillXOrderValidator_0", "scmc-mm-mdc",new Object[0]));
        switch (operate) {
            case "delete":
                operateName = String.format(ResManager.loadKDString("删除","OmCmplInBillXOrderValidator_1", "scmc-mm-mdc",new Object[0]));
                break;
            case "save":
                operateName = String.format(ResManager.loadKDString("保存","OmCmplInBillXOrderValidator_2", "scmc-mm-mdc",new Object[0]));
                break;
            case "submit":
                operateName = String.format(ResManager.loadKDString("提交","OmCmplInBillXOrderValidator_3",
                    "scmc-mm-mdc",new Object[0]));
                break;
            case "submitandnew":
                operateName = String.format(ResManager.loadKDString("提交新增","OmCmplInBillXOrderValidator_4",
                    "scmc-mm-mdc",new Object[0]));
                break;
            case "audit":
                operateName = String.format(ResManager.loadKDString("审核","OmCmplInBillXOrderValidator_0",
                    "scmc-mm-mdc",new Object[0]));
                break;
            case "unaudit":
                operateName = String.format(ResManager.loadKDString("反审核","OmCmplInBillXOrderValidator_5",
                    "scmc-mm-mdc",new Object[0]));
                break;
            default:
                break;
        }
        // 分录关联单据分录
        Set<String> manuEntryIds = new HashSet<>(10);
        // Ids from every entry of every bill go into one set, so a single query covers the whole
        // batch and repeated ids collapse into one.
        for (int i = 0; i < this.dataEntities.length; ++i)
        {
            final DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            // 校验分录
            for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); ++j) {
                DynamicObject entryObj = (DynamicObject)dataEntity.getDynamicObjectCollection("billentry").get(j);
                // getLong yields a Long, which is turned into a String so it can match the string
                // values the change order query returns.
                Long mainbillentryid = entryObj.getLong("manuentryid");
                manuEntryIds.add(mainbillentryid.toString());
            }
        }
        this.checkUnAuditXmftorderInfo(dataEntities, manuEntryIds, operateName);
    }
    /**
     * 校验委外工单分录是否存在未审核的工单变更单
     * 
     * @param dataEntities
     */
    private void checkUnAuditXmftorderInfo(ExtendedDataEntity[] dataEntities, Set<String> manuEntryIds,
        String operateName)
    {
        String algoKey = "queryXOmOrderById";
        // 存在未审核变更单的委外工单分录
        Collection<String> xOmftOrders = new ArrayList<>(128);
        // With no linked ids there is nothing to look up, so the method returns before querying
        // and adds no errors.
        if(CollectionUtils.isEmpty(manuEntryIds)){
            return;
        }
        // The same field path is both selected and filtered: change order tree entries whose
        // source entry id is one of the bill's work order entry ids.
        String selectFields = ENTITYID_ENTRY + "." + KEY_SRCBILLENTRYID;
        QFilter filter = new QFilter(ENTITYID_ENTRY + "." + KEY_SRCBILLENTRYID, "in", manuEntryIds);
        // Only change orders whose billstatus differs from "C" are collected, and these count as
        // unaudited.
        filter.and(new QFilter("billstatus", "!=", "C"));
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, ENTITYID_XMFTORDER, selectFields, new QFilter[] { filter } , "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Duplicates can occur when several change orders point at one entry; contains
                // below is unaffected, but it scans this ArrayList linearly.
                xOmftOrders.add(row.getString(ENTITYID_ENTRY + "." + KEY_SRCBILLENTRYID));
            }
        } 
        // This iterates the instance array, which is the same array validate passes in as the
        // parameter.
        for (int i = 0; i < this.dataEntities.length; ++i)
        {
            final DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            // The parameter map is read separately for each bill, using the bill's org primary key
            // and the inbound bill entity, so bills from different orgs can behave differently.
            Map<String, Object> pmAppParameterMap =
                MPDMMftGenStocksUtils.getPmAppParameterMap((Long)dataEntity.getDynamicObject("org").getPkValue(), "im_mdc_omcmplinbill");
            // When this flag is false, no entry of this bill is reported, even if it links to an
            // unaudited change order.
            Boolean  isMftOrderCtrlBusExe = (Boolean)pmAppParameterMap.get("ismftorderctrlbusexe");
            // 校验分录
            for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); ++j) {
                DynamicObject entryObj = (DynamicObject)dataEntity.getDynamicObjectCollection("billentry").get(j);
                // 委外工单分录
                String mainbillentryid = entryObj.get("manuentryid").toString();
                // Example: if entry j=0 has manuentryid 1001 and "1001" was returned by the query
                // with the flag true, the message cites row [1] and the operation label.
                if (isMftOrderCtrlBusExe && xOmftOrders.contains(mainbillentryid)) {
                    // addErrorMessage only records the error, so the loop continues and each
                    // offending entry gets its own message.
                    this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("委外完工入库单第[%1$s]分录对应的委外工单分录存在未审核的工单变更单，%2$s失败。",
                            "OmCmplInBillXOrderValidator_7", "scmc-mm-mdc",new Object[0]),j+1, operateName));
                }
            }
        }
    }
}
