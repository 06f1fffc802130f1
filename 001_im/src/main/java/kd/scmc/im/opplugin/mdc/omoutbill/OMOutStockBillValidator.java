/*
 * Checks outbound request bills, entry by entry, against their component lists (om_mftstock),
 * component-list change bills (om_xmftstock) and work order change bills (om_xmftorder). validate
 * first gathers the core bill ids and work order entry ids of all entries in the batch and loads
 * the three lookup maps once. It then runs doValidate for warehouse permission, location, material
 * production info and the quota-type rule. After that it checks each entry for a component list,
 * its audit status and pending change bills under organisation parameters. Each failure is added
 * to its own bill through addErrorMessage, so one bill can gather several messages.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.opplugin.mdc.utils.MPDMMftGenStocksUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 领料申请单校验器
 *
 */
public class OMOutStockBillValidator extends AbstractValidator {

    /**
     * Ids are gathered before any check so each lookup map is loaded in one batched call instead
     * of once per entry.
     */
    @Override
    public void validate() {
        String operate = getOperateKey();

        // 获取核心单据id
        Set<Long> set = new HashSet<>(10);
        // Kept as strings because the work order change map is keyed by that string form.
        Set<String> manuEntryIds = new HashSet<>(10);
        for(int i = 0; i < dataEntities.length ; i++){
            DynamicObject obj = dataEntities[i].getDataEntity();
            for(int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++){
                DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
                set.add(entryObj.getLong("mainbillid"));
                manuEntryIds.add(entryObj.getString("manuentryid"));
            }
        }

        // Each map is keyed by core bill id (or by work order entry id for xmftOrder) and holds
        // field name to value strings; lookups below use entryObj.getString to match.
        Map<String, Map<String, String>> mftStock =  MftReqOutBillUtil.getMftStockByIds(set,"om_mftstock");
        Map<String, Map<String, String>> xmftStock = MftReqOutBillUtil.getXmftStockByStockId(set,"om_xmftstock");
        Map<String, Map<String, String>> xmftOrder = MftReqOutBillUtil.getXmftOrderByManuEntryId(manuEntryIds,"om_xmftorder");

        // doValidate runs first, so its messages come before the component-list messages for the
        // same bill.
        doValidate(operate,mftStock);
        for(int i = 0; i < dataEntities.length ; i++){
            DynamicObject obj = dataEntities[i].getDataEntity();
            for(int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++){

                DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);

                String mainBillId = entryObj.getString("mainbillid");
                String manuEntryId = entryObj.getString("manuentryid");

                // 校验委外组件清单存在
                Map<String, String> map = mftStock.get(mainBillId);
                // One message per entry without a component list, so a bill with three such
                // entries receives three identical messages.
                if( map == null){
                    String format = String.format(ResManager.loadKDString("%s：没有对应的委外组件清单。", "OMOutStockBillValidator_11", "scmc-mm-mdc"),
                            BillTypeEnum.getValue(entityKey));
                    addErrorMessage(dataEntities[i],format);
                }else if(StringUtils.equals(mainBillId,map.get("id")) &&
                        !StringUtils.equals("C",map.get("billstatus")) ){
                    //2、需要判断委外组件清单是否审核，只有审核的才能生成（注意：业务状态除了审核、其他都不行）
                    String format = String.format(ResManager.loadKDString("%1$s：对应的委外组件清单%2$s未审核，%3$s失败。", "OMOutStockBillValidator_9", "scmc-mm-mdc"),
                            BillTypeEnum.getValue(entityKey), map.get("billno"), OperateEnum.getValue(operate));
                    addErrorMessage(dataEntities[i],format);
                }else{
                    // 委外组件清单变更单存在时，按参数控制

                    //获取参数
                    Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap((Long) obj.getDynamicObject("bizorg")
                            .getPkValue(),"im_mdc_omoutbill");
                    // 领料单委外组件清单变更单存在需控制
                    Boolean isMftStockCtrlBusExe = (Boolean) pmAppParameterMap
                            .get("ismftstockctrlbusexe");
                    Map<String, String> stringMap = xmftStock.get(mainBillId);

                    // All three must hold to fail: the parameter is on, the bill is not virtual,
                    // and a change bill for this component list was found; virtual bills always
                    // pass this check.
                    if(isMftStockCtrlBusExe && !obj.getBoolean("isvirtualbill")
                            && stringMap != null && StringUtils.equals(mainBillId, stringMap.get("stockentry.stockid"))){
                        // 非虚单且组件清单变更单存在，报错
                        String format = String.format(ResManager.loadKDString("%1$s：对应的委外组件清单变更单%2$s未审核，%3$s失败。",
                                "OMOutStockBillValidator_2", "scmc-mm-mdc"),
                                BillTypeEnum.getValue(entityKey), stringMap.get("billno"), OperateEnum.getValue(operate));
                        addErrorMessage(dataEntities[i],format);
                    }else{
                        // 委外工单变更单存在时，按参数控制

                        // 领料单委外工单变更单存在需控制
                        Boolean isMftOrderCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftorderctrlbusexe");

                        Map<String, String> xmftOrderMap = xmftOrder.get(manuEntryId);

                        // Same rule as above, keyed by the work order entry id matched against the
                        // change bill's source entry id.
                        if(isMftOrderCtrlBusExe && !obj.getBoolean("isvirtualbill")
                                && xmftOrderMap!= null && StringUtils.equals(manuEntryId, xmftOrderMap.get("treeentryentity.srcbillentryid"))){
                            // 非虚单且工单变更单存在，报错
                            String format = String.format(ResManager.loadKDString("%1$s：对应的委外工单变更单%2$s未审核，%3$s失败。",
                                    "OMOutStockBillValidator_3", "scmc-mm-mdc"),
                                    BillTypeEnum.getValue(entityKey), xmftOrderMap.get("billno"), OperateEnum.getValue(operate));
                            addErrorMessage(dataEntities[i],format);
                        }
                    }
                }
            }
        }
    }

    /**
     * Warehouse permission and location checks, plus the material and quota-type rules, one bill
     * at a time; the permitted warehouse list is computed once per bill.
     */
    private void doValidate(String operate, Map<String, Map<String, String>> mftStock){
        for(int i = 0; i < dataEntities.length ; i++){
            DynamicObject obj = dataEntities[i].getDataEntity();
            // 获取当前登录人拥有权限的仓库
            Long[] longs = getWarehouse(obj);
            //领料类型为定额领料时，不允许添加组件外领料
            Set<Long> seqSet = new HashSet<>(16);
            // Entity name is compared with "im_mdc_omfeedbill" for the quota-type rule below.
            String billEntityName = obj.getDataEntityType().getName();

            for(int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++){
                DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
                Object mainbillid = entryObj.get("mainbillid");

              	if ("delete".equals(operate) && (mainbillid == null || 0 == entryObj.getLong("mainbillid"))) {
                    return;
                }
                // Entries taken from the component list that point at a core bill entry must also
                // carry the core bill id; otherwise the rest of that entry's checks are skipped.
                if (!entryObj.getBoolean("isadd") && entryObj.getLong("mainbillentryid") > 0) {

                    if (mainbillid == null || 0 == entryObj.getLong("mainbillid")) {
                        String format = String.format(ResManager.loadKDString("%s：没有对应的核心单据id。", "OMOutStockBillValidator_4", "scmc-mm-mdc"),
                                BillTypeEnum.getValue(entityKey));
                        addErrorMessage(dataEntities[i], format);
                        continue;
                    }
                }


              	// 非删除校验
              	if (!"delete".equals(operate)) {
                    // 1、校验仓库权限、仓位
                    DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
                    DynamicObject location = entryObj.getDynamicObject("location");
                    if (warehouse != null) {
                        // getWarehouse returns null when the bill has no org, so such a bill fails
                        // on every entry that names a warehouse.
                        if (longs == null || longs.length == 0) {
                            String format = String.format(
                                    ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。", "OMOutStockBillValidator_5", "scmc-mm-mdc"),
                                    j + 1, OperateEnum.getValue(operate));
                            addErrorMessage(dataEntities[i], format);
                            continue;  // 只要有这边校验到，就无需接下来的校验了
                        }

                        // contains uses equals, so the warehouse pk must be a Long to match an id
                        // in the list.
                        List<Long> list = Arrays.asList(longs);
                        if (!list.contains(warehouse.getPkValue())) {
                            String format = String.format(
                                    ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。", "OMOutStockBillValidator_5", "scmc-mm-mdc"),
                                    j + 1, OperateEnum.getValue(operate));
                            addErrorMessage(dataEntities[i], format);
                            continue; // 只要有这边校验到，就无需接下来的校验了
                        }

                        // With locations on, a filled location must belong to the warehouse; an
                        // empty location passes.
                        if (warehouse.getBoolean("isopenlocation")) {
                            // 启用了仓位
                            List<Long> locationIds = WarehouseHelper.getLocationIds(warehouse.getPkValue());
                            if (location != null) {
                                if (!locationIds.contains(location.getLong("id"))) {
                                    String format = String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库启用仓位但是仓位与仓库不符，%3$s失败。", "OMOutStockBillValidator_10", "scmc-mm-mdc"),
                                            BillTypeEnum.getValue(entityKey), j + 1, OperateEnum.getValue(operate));
                                    addErrorMessage(dataEntities[i], format);
                                    continue;// 只要有这边校验到，就无需接下来的校验了
                                }
                            }
                        } else {  // 未启用仓位
                            if (location != null) {
                                String format = String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库未启用仓位但是仓位有值，%3$s失败。", "OMOutStockBillValidator_7", "scmc-mm-mdc"),
                                        BillTypeEnum.getValue(entityKey), j + 1, OperateEnum.getValue(operate));
                                addErrorMessage(dataEntities[i], format);
                                continue;// 只要有这边校验到，就无需接下来的校验了
                            }
                        }
                    }
                }

                    // 2、委外组件清单的事务类型是否更新库存
                    Map<String, String> map = mftStock.get(null == mainbillid ? "0" : mainbillid.toString());
                    // Defaults to false when there is no component list or no value; parseBoolean
                    // accepts "true" in any case, and anything else is false.
                    boolean isUpdateStock = (null != map && null != map.get("transactiontypeisupdatestock")) ? Boolean
                            .parseBoolean(map.get("transactiontypeisupdatestock")) : false;
                    DynamicObject bdmaterial = entryObj.getDynamicObject("material");
                    if (("submit".equals(operate) || "audit".equals(operate)) && isUpdateStock
                            && entryObj.getBoolean("isadd")) {

                        // 组件外新增的物料需在业务组织下有物料生产信息
                        if (null != bdmaterial && entryObj.getLong("mainbillentryid") == 0) {
                            DynamicObject bizorg = obj.getDynamicObject("bizorg");
                            // Limited to production info visible to bizorg, for the material's
                            // master id, enabled and in status "C".
                            QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.parseLong(bizorg.getPkValue().toString()));
                            mftmaterialFilter.and(new QFilter("masterid", "=", bdmaterial.getDynamicObject("masterid").get("id")));
                            mftmaterialFilter.and(new QFilter("enable", "=", "1"));
                            mftmaterialFilter.and(new QFilter("status", "=", "C"));
                            DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] { mftmaterialFilter });
                            if (null == mftmaterial) {
                                String format = String.format(
                                        ResManager.loadKDString("生产组织未创建第%1$s行物料明细%2$s的物料生产信息。", "OMOutStockBillValidator_12", "scmc-mm-mdc"),
                                        entryObj.getInt("seq"), entryObj.getString("materialname"));
                                addErrorMessage(dataEntities[i], format);
                            }
                        }

                        // 校验领料类型，如果有组件外
                        String reqtype =  obj.getString("reqtype");
                        // Records the seq of each offending entry on feed bills whose reqtype is
                        // "A".
                        if(StringUtils.equals("im_mdc_omfeedbill",billEntityName) && StringUtils.equals("A",reqtype)){
                            // 领料类型为定额领料时，不允许添加组件外领料
                            seqSet.add(entryObj.getLong("seq"));
                        }
                    }
            }

            // Entries with seq 2 and 5 both land here, yet the bill receives a single message.
            if(!CollectionUtils.isEmpty(seqSet)){
                String info = ResManager.loadKDString("领料类型为定额领料，不允许组件外领料。", "OMOutStockBillValidator_13", "scmc-mm-mdc");
                addErrorMessage(dataEntities[i],info);
            }
        }
    }

    /**
     * Gives the permitted warehouse ids for the bill's org: the current user's warehouses when
     * isolation applies, otherwise all warehouses of the org.
     */
    private Long[] getWarehouse(DynamicObject obj) {
        String formId = obj.getDataEntityType().getName();
        DynamicObject org = obj.getDynamicObject("org");
        if (org == null) {
            return null;
        }
        List<Long> result = setWareHouseIsolate(formId, org.getLong("id"));
        if (result == null) {
            return WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
        }
        return result.toArray(new Long[result.size()]);
    }


    /**
     * Returns null to mean "no restriction". Only a Boolean false parameter turns isolation off; a
     * true or non-Boolean value keeps it on. A user with no warehouses also gets null, which the
     * caller turns into all of the org's warehouses.
     */
    private List<Long> setWareHouseIsolate(String formId, Long id) {
        long userId = UserServiceHelper.getCurrentUserId();
        Object wareHouseIsolate = AppParameterHelper.getAppParameterByFormId(formId, id, "fwarehouseisolate");
        if ((wareHouseIsolate instanceof Boolean) && (!((Boolean) wareHouseIsolate).booleanValue())) {
            return null;
        }
        List<DynamicObject> wareHouses = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(userId,
                Collections.singletonList(id));
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(wareHouses)) {
            return null;
        }

        List<Long> wareHouseIds = new ArrayList<Long>(16);
        for (DynamicObject wareHose : wareHouses) {
            // Cast assumes warehouse primary keys are Long.
            Long wareHosePkValue = (Long) wareHose.getPkValue();
            wareHouseIds.add(wareHosePkValue);
        }
        return wareHouseIds;
    }
}
