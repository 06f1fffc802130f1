/*
 * Checks outsourced inbound bills on save and submit, and fills default out-warehouse data between
 * the two checks. First, each bill's entries are checked for an order reference. Then, for bills
 * whose inventory scheme has isoutupdate set, empty outwarehouse and outlocation fields are copied
 * from warehouse and location on the live entities. Only on submit does submitValid check each
 * outwarehouse against the warehouses allowed for its org, built once per distinct org by
 * getWarehouse and setWareHouseIsolate, and check the out-location against the warehouse's
 * location rows. Because the copy runs first, a warehouse filled in by default is
 * permission-checked like one the user picked.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;

/***
 * 生产订单委外入库单
 * 1、委外工单号必填
 */
public class OmInBillSaveOrSubmitOpValidator extends AbstractValidator {

    private static final String KEY_BILLENTRY = "billentry";

    @Override
    public void validate() {

        // Any operation key other than save or submit leaves the bills unchecked and unchanged.
        String operationKey = this.getOperateKey();
        if ("submit".equals(operationKey) || "save".equals(operationKey)) {

            // The order-reference check runs on every bill for both operations, and the errors it
            // reports do not stop the later steps.
            for (int i = 0; i < this.dataEntities.length; ++i) {
                this.checkBill(this.dataEntities[i]);
            }

            // 自动带入规则：没有录入出库仓库，则出库仓库 = 仓库；出库仓库启用仓位且没有出库仓位，则出库仓位 = 仓位
            dealWarehouseAndLocation(dataEntities);

            // The submit-only checks run after the defaults above, so they see the copied
            // outwarehouse and outlocation values.
            if ("submit".equals(operationKey)) {
                this.submitValid();
            }
        }
    }

    /**
     * Builds each org's allowed warehouse ids once for the whole batch, then checks every entry of
     * bills whose inventory scheme updates outbound. Entries with no outwarehouse pass without
     * checks, and errors carry the entry's 1-based row number.
     */
    private void submitValid() {

        // Collecting into a set means each distinct org is looked up only once, however many bills
        // share it.
        Set<Long> orgIds = new HashSet<>(10);
        for (int i = 0; i < this.dataEntities.length; ++i) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObject org = obj.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }

        Map<Long, Long[]> warehouseMap = getWarehouse(this.entityKey, orgIds);
        for (int i = 0; i < this.dataEntities.length; ++i) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();

            // A bill whose org is null was skipped when collecting ids and has no warehouse list.
            DynamicObject org = obj.getDynamicObject("org");
            Long[] warehouseIds = org == null ? null : warehouseMap.get(org.getLong("id"));

            /*库存事务是否更新出库*/
            boolean isoutupdate = obj.getDynamicObject("invscheme") == null ? false
                    : obj.getDynamicObject("invscheme").getBoolean("isoutupdate");

            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); ++j) {
                DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);

                if (isoutupdate) {
                    DynamicObject outwarehouse = entryObj.getDynamicObject("outwarehouse");
                    DynamicObject outlocation = entryObj.getDynamicObject("outlocation");
                    if (outwarehouse != null) {
                        // An empty or missing list rejects every entry that has an outwarehouse.
                        // The continue skips the location checks for that entry, since its
                        // warehouse is already rejected.
                        if (warehouseIds == null || warehouseIds.length == 0) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录所选的出库仓库没有权限，提交失败。",
                                    "OmInBillSaveOrSubmitOpValidator_5", "scmc-mm-mdc", new Object[0]),
                                j + 1);
                            this.addErrorMessage(this.dataEntities[i], format);
                            continue;
                        }
                        // List.contains compares by equals, so the warehouse's primary key matches
                        // only when it is a Long of the same value as an allowed id.
                        List<Long> list = Arrays.asList(warehouseIds);
                        if (!list.contains(outwarehouse.getPkValue())) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录所选的出库仓库没有权限，提交失败。",
                                    "OmInBillSaveOrSubmitOpValidator_5", "scmc-mm-mdc", new Object[0]),
                                j + 1);
                            this.addErrorMessage(this.dataEntities[i], format);
                            continue;
                        }

                        if (outwarehouse.getBoolean("isopenlocation")) {
                            if (outlocation == null) {
                                String format = String.format(
                                    ResManager.loadKDString("分录第[%1$d]行出库仓库已启用仓位管理，请填写分录出库仓位。",
                                        "OmInBillSaveOrSubmitOpValidator_2", "scmc-mm-mdc", new Object[0]),
                                    j + 1);
                                this.addErrorMessage(this.dataEntities[i], format);
                            } else {
                                // The allowed locations are the location ids in the warehouse's
                                // entryentity rows; for example, rows for locations 11 and 12
                                // reject an out-location of 13.
                                DynamicObjectCollection entryEntity = outwarehouse.getDynamicObjectCollection("entryentity");
                                List<Long> collect = (List) entryEntity.stream()
                                    .map(entry -> entry.getDynamicObject("location").getLong("id")).collect(Collectors.toList());

                                if (null != outlocation && !collect.contains(outlocation.getLong("id"))) {
                                    String format = String.format(
                                        ResManager.loadKDString("第%1$d行分录的出库仓库启用仓位但是仓位与仓库不符，提交失败。", "OmInBillSaveOrSubmitOpValidator_3",
                                            "scmc-mm-mdc", new Object[0]),
                                        j + 1);
                                    this.addErrorMessage(this.dataEntities[i], format);
                                }
                            }
                        } else {
                            // A warehouse without location management must not carry an
                            // out-location.
                            if (null != outlocation) {
                                String format = String.format(
                                        ResManager.loadKDString("第%1$d行分录的出库仓库未启用仓位但是仓位有值，提交失败。", "OmInBillSaveOrSubmitOpValidator_4",
                                                "scmc-mm-mdc", new Object[0]),
                                        j + 1);
                                this.addErrorMessage(this.dataEntities[i], format);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取权限+仓库
     * @param formId 实体id
     * @param ids 组织id合计
     * @return Map 权限map
     */
    private Map<Long, Long[]> getWarehouse(String formId, Set<Long> ids) {

        // With no org ids the map is empty, so submitValid finds no list for any bill and rejects
        // each entry that has an outwarehouse.
        Map<Long, Long[]> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ids)) {
            return resultMap;
        }

        for (Long id : ids) {
            List<Long> result = setWareHouseIsolate(formId, id);
            // A null result means isolation is off or the user has no warehouses in this org; in
            // both cases every warehouse of the org is allowed.
            if (result == null) {
                Long[] allWarehouseIDs = WarehouseHelper.getAllWarehouseIDs(id);
                resultMap.put(id, allWarehouseIDs);
            } else {
                resultMap.put(id, result.toArray(new Long[result.size()]));
            }
        }
        return resultMap;
    }

    /**
     * 获取实体的应用参数设置的仓库
     * @param formEntity 实体id
     * @param id 组织id
     * @return 仓库id
     */
    private List<Long> setWareHouseIsolate(final String formEntity, final Long id) {

        final long userId = UserServiceHelper.getCurrentUserId();
        Object wareHouseIsolate = AppParameterHelper.getAppParameterByFormId(formEntity, id, "fwarehouseisolate");
        // Only an explicit Boolean false turns isolation off; a missing or non-Boolean parameter
        // value goes on to the per-user lookup.
        if (wareHouseIsolate instanceof Boolean && !(Boolean) wareHouseIsolate) {
            return null;
        }

        final List<DynamicObject> wareHouses = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(userId,
                Collections.singletonList(id));
        // An empty lookup is returned as null rather than an empty list, so the caller falls back
        // to all of the org's warehouses instead of rejecting everything.
        if (CollectionUtils.isEmpty(wareHouses)) {
            return null;
        }

        final List<Long> wareHouseIds = new ArrayList<Long>(16);
        for (final DynamicObject wareHose : wareHouses) {
            // The cast requires warehouse primary keys to be Long values.
            final Long wareHosePkValue = (Long) wareHose.getPkValue();
            wareHouseIds.add(wareHosePkValue);
        }

        return wareHouseIds;
    }

    /**
     * Changes the entry objects in place, so the submit checks that follow in this validator see
     * the copied values.
     */
    private void dealWarehouseAndLocation(ExtendedDataEntity[] dataEntities) {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObject invscheme = obj.getDynamicObject("invscheme");

            // Bills whose inventory scheme does not update outbound keep their entries untouched.
            if (!invscheme.getBoolean("isoutupdate"))
                continue;
            DynamicObjectCollection cols = obj.getDynamicObjectCollection("billentry");

            for (DynamicObject col : cols) {
                DynamicObject outWareHouse = col.getDynamicObject("outwarehouse");
                if (outWareHouse == null) {
                    col.set("outwarehouse", col.getDynamicObject("warehouse"));
                }

                DynamicObject outlocation = col.getDynamicObject("outlocation");
                // outwarehouse is read again here, after the copy above, so a warehouse taken from
                // warehouse decides whether the location is copied. If location is empty, the
                // out-location stays empty.
                if (col.getDynamicObject("outwarehouse") != null
                    && col.getDynamicObject("outwarehouse").getBoolean("isopenlocation") && outlocation == null) {
                    col.set("outlocation", col.getDynamicObject("location"));
                }
            }

        }
    }

    /**
     * Each entry with mainbillid 0 that is not marked ispresent adds the same message without a
     * row number, so two such entries give two identical messages.
     */
    private void checkBill(ExtendedDataEntity extendedDataEntity) {
        DynamicObject obj = extendedDataEntity.getDataEntity();

        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
        for (int i = 0; i < entryCol.size(); ++i) {
            DynamicObject entryObj = (DynamicObject) entryCol.get(i);

            if (0L == entryObj.getLong("mainbillid") && !entryObj.getBoolean("ispresent")) {
                this.addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("委外工单号为空，请通过拉式生成选单或勾选赠品后保存或提交", "OmInBillSaveOrSubmitOpValidator_1",
                        "scmc-mm-mdc", new Object[0])));
            }
        }

    }
}
