/*
 * Checks bill book dates against the close dates of each org and warehouse pair. validate first
 * fills in book dates, except on unaudit and unsubmit, and flags any book date earlier than the
 * business date. It then gathers each bill's pairs into three shared maps: org id to warehouse
 * ids, key "orgId,warehouseId" to bill index and book date, and bill id to keys. CloseAcctHelper
 * returns close records for these pairs. addCheckMessage either reports book dates on or before a
 * close date, or, on submit with parameter INV0008 enabled, records that close date. updateDate
 * then moves each bill's book date to the day after the latest such close date.
 */
package kd.scmc.im.validator.acc.close;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * @description 单据操作时候校验关账日期
 */
public class CloseDateValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();

        // The in/out warehouse and org fields feed the transfer bill branches of
        // getAllOrgWarehouseMap; the location fields are also loaded.
        fields.add("inwarehouse");
        fields.add("outwarehouse");
        fields.add("inlocation");
        fields.add("outlocation");
        fields.add("inorg");
        fields.add("outorg");

        return fields;
    }

    private String getMessageFormat() {
        // Arguments in order: org name, warehouse name, book date, close date, operation name.
        return ResManager.loadKDString("库存组织[%1$s]的仓库[%2$s]当前计算后记账日期[%3$s]小于等于已关账日期[%4$s]，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。",
                "CloseDateValidator_2", "scmc-im-opplugin", new Object[]{});
    }


    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("CloseDateValidator", "validate")) { //$NON-NLS-1$ //$NON-NLS-2$


            // 验证对象为空或者实体不支持
            if (CommonUtils.isNull(dataEntities) ||  !InvBalanceConst.getBalBillList().contains(this.getEntityKey())) {
                return;
            }


            // Automatic date adjustment is possible only on the submit operation; other operations
            // can only report errors.
            boolean updateEnable = "submit".equals(getOperateKey());

            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject bill = entity.getDataEntity();
                String billNo = bill.getString("billno");
                // 记账日期为空则赋值
                if (!"unaudit".equals(getOperateKey()) && !"unsubmit".equals(getOperateKey())){
                    // initBookDate runs before the dates are read, so a book date it fills in is
                    // the one compared below.
                    CloseDateHelper.initBookDate(entityKey,bill);
                }
                // 记账日期和业务日期均不为空才能进行判断
                Date bookDate = bill.getDate("bookdate");
                Date bizDate = bill.getDate("biztime");
                if (bizDate == null || bookDate == null) {
                    continue;
                }
                // 记账日期取当天日期000000000
                bookDate = DateUtils.getDate(bookDate);
                bizDate = DateUtils.getDate(bizDate);
                if (bookDate.before(bizDate)) {
                    String content = String.format(ResManager.loadKDString("%1$s单据%2$s，当前计算后记账日期[%3$s]小于业务日期[%4$s]，%5$s失败，请修改记账日期。",
                            "CloseDateValidator_3", "scmc-im-opplugin", new Object[]{}),
                            getOperationName(),billNo,DateUtils.getDateString(bookDate),DateUtils.getDateString(bizDate),getOperationName());
                    // An error here does not skip the bill; it is still collected below and
                    // checked against close dates.
                    addMessage(entity,content,ErrorLevel.Error);
                }
            }

            // 组织仓库对应的单据索引及记账日期
            HashMap<String, HashMap<Integer, Date>> dateIndexMap = new HashMap<>(16);
            // 单据对应的组织仓库
            HashMap<Long, Set<String>> billOrgWareHouseMap = new HashMap<>();

            // 获取所有有关的库存组织仓库,获取时同时获取日期及索引
            HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(dateIndexMap, billOrgWareHouseMap);

            if (orgWarehouseMap.isEmpty()) {
                return;
            }
            // addCheckMessage looks up dateIndexMap with this map's keys, so they must use the
            // same "orgId,warehouseId" form that getAllOrgWarehouse builds.
            Map<String, DynamicObject> resultMap = CloseAcctHelper.getCloseDateMap(orgWarehouseMap);

            // 存在关账日期的校验
            boolean closeNextDayEnable = SupplyChainParameterHelper.getEnableScmParam("INV0008");  //关账日期处理：业务日期晚1天
            // 业务日期改为与记账日期一致
            boolean dateEqualsEnable = SupplyChainParameterHelper.getEnableScmParam("INV0004");

            // 满足条件的组织仓库及关账日期
            Map<String, Date> orgWarehouseCloseDates = new HashMap<>();
            // addCheckMessage receives INV0008 as its enable flag and fills orgWarehouseCloseDates
            // only when that flag and updateEnable are both true.
            addCheckMessage(dateIndexMap, resultMap, closeNextDayEnable,orgWarehouseCloseDates, updateEnable);

            if (!orgWarehouseCloseDates.isEmpty() && updateEnable) {
                updateDate(billOrgWareHouseMap, dateEqualsEnable, orgWarehouseCloseDates);
            }
        }

    }

    /**
     * Reads bookdate through the extended entity and finds the latest close date among the bill's
     * keys that addCheckMessage recorded. If that date is on or after the book date, the book date
     * becomes the next day. For example, with keys closed on the 5th and the 8th and a book date
     * of the 7th, the latest is the 8th, which is after the 7th, so the book date becomes the 9th.
     */
    private void updateDate(HashMap<Long, Set<String>> billOrgWareHouseMap, boolean dateEqualsEnable, Map<String, Date> orgWarehouseCloseDates) {
        for (ExtendedDataEntity entity : dataEntities) {
            Long billId = (Long) entity.getDataEntity().getPkValue();
            Set<String> billOrgWarehouse = billOrgWareHouseMap.get(billId);
            Date bookDate = (Date) entity.getValue("bookdate");
            Date lastCloseDate = null;
            if(billOrgWarehouse != null && !billOrgWarehouse.isEmpty()){
                for (String key : billOrgWarehouse) {
                    // Keys without a recorded close date are ignored; among the rest, the latest
                    // date is kept.
                    if (orgWarehouseCloseDates.containsKey(key) && ((lastCloseDate == null) || (orgWarehouseCloseDates.get(key).compareTo(lastCloseDate) > 0))) {
                        lastCloseDate = orgWarehouseCloseDates.get(key);
                    }
                }

                if (bookDate != null && lastCloseDate!=null && lastCloseDate.compareTo(bookDate) >= 0) {
                    Date date = DateUtils.addOneDay(lastCloseDate);

                    entity.setValue("bookdate", date);
                    // 需要将业务日期有赋值为一致
                    if (dateEqualsEnable) {
                        entity.setValue("biztime", date);
                    }
                }
            }
        }

    }

    private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, HashMap<Integer, Date>> dateIndexMap,
                                                           HashMap<Long, Set<String>> billOrgWareHouseMap) {
        HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(16);

        // 组装单Flag
        boolean isAssBill = getEntityKey().equals("im_assembbill");
        // 调整单Flag
        boolean isAdjBill = getEntityKey().equals("im_adjustbill");
        // 拆卸单Flag
        boolean isDisBill = getEntityKey().equals("im_disassemblebill");



        // Each entry row always contributes the header org paired with the row's warehouse. The
        // bill type may add further pairs below, and the same pair from several rows just
        // overwrites the same bill index.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // 跳过初始化单
            if (null == bill || isSkip(bill)) {
                continue;
            }
            Date bookDate = bill.getDate("bookdate");
            if (null == bookDate) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            DynamicObject orgDyc = bill.getDynamicObject("org");


            String entityName = bill.getDataEntityType().getName();
            for (DynamicObject item : entry) {
                DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
                getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, orgDyc, warehouseDyc, bookDate);

                // 直接调拨单
                if ("im_transdirbill".equals(entityName)){
                    // A direct transfer bill also pairs the header outorg with the row's
                    // outwarehouse.
                    DynamicObject outOrg = bill.getDynamicObject("outorg");
                    DynamicObject outWarehouseDyc = item.getDynamicObject("outwarehouse");
                    getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, outOrg, outWarehouseDyc, bookDate);
                }
                // 调出单
                if ("im_transoutbill".equals(entityName)){
                    // 组织和调入仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item, "org", "inwarehouse");
                    // 调入组织和调入仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item, "inorg", "inwarehouse");
                }
                // 调入单
                if ("im_transinbill".equals(entityName)){
                    // 组织和调出仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item, "org", "outwarehouse");
                    // 调出组织和调出仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item, "outorg", "outwarehouse");

                }
                //采购入库单及委外入库单
                if ("im_purinbill".equals(entityName) || "im_mdc_omcmplinbill".equals(entityName) || "im_mdc_ominbill".equals(entityName)){
                    // Purchase and outsourced receipt bills pair the header org with the row's
                    // outwarehouse; the sales outbound branch below pairs it with inwarehouse.
                    DynamicObject org = bill.getDynamicObject("org");
                    DynamicObject outWarehouseDyc = item.getDynamicObject("outwarehouse");
                    getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, org, outWarehouseDyc, bookDate);
                }
                //销售出库单
                if ("im_saloutbill".equals(entityName)){
                    DynamicObject org = bill.getDynamicObject("org");
                    DynamicObject outWarehouseDyc = item.getDynamicObject("inwarehouse");
                    getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, org, outWarehouseDyc, bookDate);
                }

                //质检单
                if ("im_invinspectbill".equals(entityName)){
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item, "org", "outwarehouse");
                }

                // 组装单、调整单、拆卸单还需取子分录的仓库
                if (isAssBill || isAdjBill || isDisBill) {
                    // 子分录
                    DynamicObjectCollection afterEntryDycs = item.getDynamicObjectCollection("afterentity");
                    for (DynamicObject afterDyc : afterEntryDycs) {
                        // Sub-entry warehouses are always paired with the header org, never with
                        // another org field.
                        DynamicObject afterWarehouseDyc = afterDyc.getDynamicObject("warehouse1");
                        getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, orgDyc, afterWarehouseDyc, bookDate);
                    }
                }
            }
        }
        return orgWarehouseMap;
    }

    private void dealOrgAndWareHouse(HashMap<String, HashMap<Integer, Date>> dateIndexMap, HashMap<Long, Set<String>> billOrgWareHoaseMap, HashMap<Long, Set<Long>> orgWarehouseMap, ExtendedDataEntity entity, DynamicObject bill, Date bookDate, DynamicObject item, String orgField, String warehouseField) {
        // The org comes from a bill header field and the warehouse from a field on the entry row,
        // then both go to getAllOrgWarehouse.
        DynamicObject outOrg = bill.getDynamicObject(orgField);
        DynamicObject outWarehouseDyc = item.getDynamicObject(warehouseField);
        getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHoaseMap, outOrg, outWarehouseDyc, bookDate);
    }


    // 跳过初始化单
    private boolean isSkip(DynamicObject invBill) {
        // The field existence check comes first so bill types without isinitbill are never asked
        // for it.
        boolean isExist = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
        // 是否为初始化单据
        boolean check = isExist && invBill.getBoolean("isinitbill");
        // 初始库存单 直接跳过
        boolean initCheck = "im_initbill".equals(invBill.getDataEntityType().getName());
        // A bill is skipped if its isinitbill flag is set or if it is an im_initbill.
        if (!check && !initCheck) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing when org or warehouse is null by CommonUtils.isNull. Otherwise it adds the
     * warehouse id under the org id, and builds the key from the two primary keys: org 100 with
     * warehouse 200 gives "100,200". It maps the bill's position in dataEntities to its book date
     * under that key, and links the key to the bill id.
     */
    private void getAllOrgWarehouse(ExtendedDataEntity entity, HashMap<Long, Set<Long>> orgWarehouseMap, HashMap<String, HashMap<Integer, Date>> dateIndexMap, HashMap<Long, Set<String>> billOrgWareHouseMap, DynamicObject org, DynamicObject Warehouse, Date bookDate) {
        if (CommonUtils.isNull(org) || CommonUtils.isNull(Warehouse)) {
            return;
        }
        Long billId = (Long) entity.getDataEntity().getPkValue();
        billOrgWareHouseMap.computeIfAbsent(billId, k -> new HashSet<>());

        orgWarehouseMap.computeIfAbsent((Long) org.getPkValue(), k -> new HashSet<>());
        orgWarehouseMap.get(org.getPkValue()).add((Long) Warehouse.getPkValue());

        StringBuilder orgWareHBuilder = new StringBuilder();
        orgWareHBuilder.append(org.getPkValue());
        orgWareHBuilder.append(",");
        orgWareHBuilder.append(Warehouse.getPkValue());
        String orgWarehouseKey = orgWareHBuilder.toString();

        dateIndexMap.computeIfAbsent(orgWarehouseKey, k -> new HashMap<Integer, Date>(16));

        HashMap<Integer, Date> dateSetHashMap = dateIndexMap.get(orgWarehouseKey);
        // The stored index is the bill's position in dataEntities, which addCheckMessage uses to
        // attach messages to the right bill.
        dateSetHashMap.put(entity.getDataEntityIndex(), bookDate);

        billOrgWareHouseMap.get(billId).add(orgWarehouseKey);

    }

    /**
     * For each returned close record, every bill whose book date is on or before the close date is
     * either recorded for adjustment or reported. Equal dates count: a book date of the 31st
     * against a close date of the 31st compares to 0 and is flagged. Recording is chosen only when
     * enable and updateEnable are both true.
     */
    private void addCheckMessage(HashMap<String, HashMap<Integer, Date>> dateIndexMap, Map<String, DynamicObject> resultMap, boolean enable, Map<String, Date> orgWarehouseCloseDates, boolean updateEnable) {
        for (Map.Entry<String, DynamicObject> item : resultMap.entrySet()) {
            HashMap<Integer, Date> dateIndex = dateIndexMap.get(item.getKey());
            for (Map.Entry<Integer, Date> indexDate : dateIndex.entrySet()) {
                Date indexDateVal = indexDate.getValue();
                Date closeDate = item.getValue().getDate("closedate");
                // 记账日期小于等于关账日期则提醒
                if(indexDateVal.compareTo(closeDate) <= 0){
                    // 允许更新且勾选才调整自动调整
                    if (enable && updateEnable) {
                        // Only the close date per key is kept; which bills need moving is worked
                        // out later in updateDate from billOrgWareHouseMap.
                        orgWarehouseCloseDates.put(item.getKey(), closeDate);
                    }
                    else {
                        // Org and warehouse names come from the close record's own references, not
                        // from the bill.
                        String orgName = item.getValue().getDynamicObject("org").getString("name");
                        String warehouseName = item.getValue().getDynamicObject("warehouse").getString("name");
                        // 记账日期小于等于关账日期
                        addMessage(dataEntities[indexDate.getKey()],
                                String.format(getMessageFormat(),
                                        orgName,warehouseName,
                                        DateUtils.getDateString(indexDateVal),
                                        DateUtils.getDateString(item.getValue().getDate("closedate")),
                                        getOperationName() == null ? getOperationName():getOperationName().trim()
                                ),ErrorLevel.Error);
                    }
                }
            }
        }
    }

}
