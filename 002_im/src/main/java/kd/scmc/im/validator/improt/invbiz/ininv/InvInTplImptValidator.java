/*
 * Validates imported inventory bills against reference data, and keeps per-instance caches so each
 * kind of lookup runs once or a few times instead of once per row. The cache methods are called
 * while walking bills and entries. They collect org ids, purchase-org ids, bill-plus-biz-type
 * keys, materials with auxiliary properties and material base units. The lazy getters then
 * bulk-load reference data from those collected ids on their first call, so the matching cache
 * method must have run for every bill before that getter is first used. The check methods compare
 * one bill or entry against the loaded data and add each ValidateResult to the shared
 * ValidateResultCollection, keyed by the bill id as a string. Warehouse data is the exception:
 * checkWarehouse loads it bill by bill on demand through cacheOrgWarehouseMap.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.BizTypeConsts;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapper;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapperFactory;
import kd.scmc.im.validator.improt.invbiz.InvBillTplImptValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 出入库模板引入校验器
 */
public class InvInTplImptValidator extends InvBillTplImptValidator {

    /** VMI业务类型标识 */
    private static final String VMI_KEY = "vmi";

    /** 资产业务类型标识 */
    private static final String ASSET_KEY = "asset";

    /** 组织 */
    private static final String BOS_ORG = "bos_org";

    /**
     * 存储单据所有组织, 便于后续查询
     */
    private Set<Long> orgIds = new HashSet<>(16);

    /**
     * 对应的采购组织
     */
    private Set<Long> purOrgIds = new HashSet<>(16);

    /**
     * Returns the bos_org row for an id, loaded with only its id and enable fields through the
     * cached single-load service. The row is remembered in bosOrgUsedMap, so each org id is loaded
     * at most once per validator. checkOwnerEnable relies on it to read the enable flag of an
     * org-type owner.
     */
    public DynamicObject getBosOrgUsedMap(Long id) {
        DynamicObject bosOrg;
        // containsKey is tested rather than a null value, so an id whose load returned null is
        // also remembered and is not queried again.
        if (bosOrgUsedMap.containsKey(id)) {
            bosOrg = bosOrgUsedMap.get(id);
        } else {
            QFilter filter = new QFilter("id", "=", id);
            bosOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG, "id,enable", filter.toArray());
            bosOrgUsedMap.put(id, bosOrg);
        }
        return bosOrg;
    }

    /**
     * Returns the live field, not a copy. Ids added after a lazy getter such as getInvToPurOrgs
     * has run are not reflected in the map that getter already loaded.
     */
    protected Set<Long> getOrgIds() {
        return orgIds;
    }

    protected Set<Long> getPurOrgIds() {
        return purOrgIds;
    }

    /**
     * Makes sure the default owner for ownerId is in the cache, then returns the whole cache map;
     * callers read their owner with get(ownerId). Each new owner id costs one helper call, and a
     * null result is stored under its key, so that id is not looked up again.
     */
    public Map<Object, DynamicObject> getOwnerMapping(Object ownerId) {
        if(!ownerMapping.containsKey(ownerId)){
            DynamicObject ownerObj = ImptDataSourceHelper.getDefaultOwner(ownerId);
            ownerMapping.putIfAbsent(ownerId, ownerObj);
        }
        return ownerMapping;
    }

    /**
     * Cache key example: org 100 with operator group type "KCZ" gives "100_KCZ". The helper is
     * called again whenever the stored value for the key is null. The returned map goes straight
     * to ImptValidateHelper.checkOperator.
     */
    public Map<Long, Set<Long>> getOrgOperatorGroupMapping(Long orgId, String operatorGrpType) {
        String key = orgId + "_" + operatorGrpType;
        if(orgOperatorGroupMapping.get(key)==null) {
            Map<Long, Set<Long>> orgToOperatorGroup = ImptDataSourceHelper.getOrgToOperatorGroup(orgId, operatorGrpType);
            orgOperatorGroupMapping.put(key,orgToOperatorGroup);
            orgOperatorGroupMapping.putIfAbsent(key,orgToOperatorGroup);
        }
        return orgOperatorGroupMapping.get(key);
    }

    /**
     * Keeps, per org, a list of supplier ids that the helper confirmed for that org. A confirmed
     * supplier is found in the list and never queried again. A supplier the helper does not return
     * is queried again on every call. When the org has no list yet and the supplier is not
     * returned, the method returns null and stores null for the org. Otherwise it returns the
     * org's list, now including the supplier if it was found.
     */
    public List<Object> getSupplierMaps(Long orgId, Object supplierId) {
        List<Object> supplierIds = supplierMaps.get(orgId);
        if(supplierIds==null||!supplierIds.contains(supplierId)) {
            Map<Object, DynamicObject> supplierMap = ImptDataSourceHelper.getOrgToSupplier(orgId, supplierId);
            if (supplierMap.containsKey(supplierId)) {
                if(supplierIds==null){
                    supplierIds = new ArrayList<>(16);
                    supplierIds.add(supplierId);
                }else {
                    supplierIds.add(supplierId);
                }
            }
            // An existing list is already mutated in place above; this put matters when a new list
            // was created, and it also stores null in the case described above.
            supplierMaps.put(orgId,supplierIds);
        }
        return supplierIds;
    }

    /**
     * Same scheme as getSupplierMaps, for customers: confirmed customer ids per org are cached in
     * customerMaps, unconfirmed ones are queried again on each call, and null is returned when the
     * org has no list and the customer is not found.
     */
    public List<Object> getCustomerMaps(Long orgId, Object customerId) {
        List<Object> customerIds = customerMaps.get(orgId);
        if(customerIds==null||!customerIds.contains(customerId)) {
            Map<Object, DynamicObject> customerMap = ImptDataSourceHelper.getOrgToCustomer(orgId, customerId);
            if (customerMap.containsKey(customerId)) {
                if(customerIds==null){
                    customerIds = new ArrayList<>(16);
                    customerIds.add(customerId);
                }else {
                    customerIds.add(customerId);
                }
            }
            customerMaps.put(orgId,customerIds);
        }
        return customerIds;
    }

    /**
     * org对应的PurOrg
     */
    private Map<Long, List<Long>> invToPurOrgs;
    /**单据可用业务类型*/
    private Set<Long> bizTypeIds;

    /**
     * Loaded once, from the org ids collected so far by cacheOrgIds. Orgs added after the first
     * call are not in the map, so every bill must be cached before checkBizOrg first runs.
     */
    public Map<Long, List<Long>> getInvToPurOrgs() {
        if (invToPurOrgs == null) {
            invToPurOrgs = ImptDataSourceHelper.getInvToPurOrgs(this.orgIds);
        }
        return invToPurOrgs;
    }


    /**
     * Loads the biz type ids available for this validator's bill key once, on first call, and
     * returns the same set afterwards.
     */
    public Set<Long> getBizTypeIds() {
        if(bizTypeIds==null){
            bizTypeIds = ImptDataSourceHelper.getBizTypes(getBillKey());
        }
        return  bizTypeIds;
    }

    /**
     * 单据-业务类型-可用库存事务
     */
    private Map<String, List<Long>> billBizTypeToInvSchemes;

    /**
     * 存单据-业务类型-标识key
     */
    private Set<String> billBizTypeKeys = new HashSet<>(16);

    /**
     * 库存事务缓存
     */
    private Map<Object, DynamicObject> invSchemeMapping = new HashMap<>(16);

    /**
     * Loaded once from the keys gathered by cacheBillBizTypeKeys, in the form bill key, dot, biz
     * type id. Keys added after the first call are not included, so cacheBillBizTypeKeys must run
     * for every bill before this getter is first used.
     */
    public Map<String, List<Long>> getBillBizTypeToInvSchemes() {
        if (billBizTypeToInvSchemes == null) {
            billBizTypeToInvSchemes = ImptDataSourceHelper.getBillBizTypeToInvSchemes(billBizTypeKeys);
        }
        return billBizTypeToInvSchemes;
    }

    /**
     * 组织对应部门
     */
    private Map<Long, List<Long>> orgDeptMapping;
    private Map<Long, List<Long>> orgBizDeptMapping;

    /**
     * Departments keyed by the purchase-org ids collected through cachePurOrgIds; checkPurDept and
     * checkBizDept both look up their org in this map.
     */
    private Map<Long, List<Long>> purOrgBizDeptMapping;

    /**
     * Built once from the bill org ids collected by cacheOrgIds; checkDept reads the department
     * list of the bill's org from it.
     */
    public Map<Long, List<Long>> getOrgDeptMapping() {
        if (orgDeptMapping == null) {
            orgDeptMapping = ImptDataSourceHelper.getOrgToDepts1(this.orgIds);
        }
        return orgDeptMapping;
    }

    /**
     * Built once from the bill org ids collected by cacheOrgIds, in the same way as
     * getOrgDeptMapping, and then kept for the life of the validator.
     */
    public Map<Long, List<Long>> getOrgBizDeptMapping() {
        if (orgBizDeptMapping == null){
            orgBizDeptMapping = ImptDataSourceHelper.getOrgToDepts1(this.orgIds);
        }
        return orgBizDeptMapping;
    }

    /**
     * Built once from purOrgIds, so cachePurOrgIds must have run for every bill before the first
     * checkPurDept or checkBizDept call.
     */
    public Map<Long, List<Long>> getPurOrgBizDeptMapping() {
        if (purOrgBizDeptMapping == null){
            purOrgBizDeptMapping = ImptDataSourceHelper.getOrgToDepts1(this.purOrgIds);
        }
        return purOrgBizDeptMapping;
    }

    /**
     * 物料对应辅助属性
     */
    private Map<String, Object> auxptyData;
    /**
     * 缓存物料id对应的基础单位id
     */
    private Map<Long, Long> materialToBaseUnit = new HashMap<>(16);
    /**
     * 缓存使用辅助属性物料
     */
    private Set<Long> useAuxtyMaterials = new HashSet<>(16);
    /**
     * 缓存货主
     */
    private Map<Object, DynamicObject> ownerMapping = new HashMap<>(16);
    /**
     * 缓存 key = "组织ID_操作员组类型"
     */
    private Map<String, Map<Long, Set<Long>>> orgOperatorGroupMapping = new HashMap<>(16);
    /**
     * 结算方式
     */
    private Map<Object, DynamicObject> settleTypeMapping = new HashMap<>(16);
    /**结算条件*/
    private Map<Object, DynamicObject> payConditionMapping = new HashMap<>(16);
    /**
     * 缓存税率id
     */
    private Map<Object, DynamicObject> cacheTaxRateIdMapping = new HashMap<>(16);
    /**
     * 缓存供应商id
     */
    private Map<Long, List<Object>> supplierMaps = new HashMap<>(16);
    /**
     * 缓存customerMap
     */
    private Map<Long, List<Object>> customerMaps = new HashMap<>(16);
    /**
     * 物料对应固定换算类型的单位
     */
    private Map<Long, Set<Long>> materialToUnits;
    /**
     * 组织对应的会计主体货主
     */
    private Map<Long, List<Object>> orgToAccOwners;
    /**
     * 单据库存组织对应的仓库缓存
     */
    private Map<Long, Set<Long>> orgWarehouseMapping;

    /**
     * bos_org数据缓存
     */
    private Map<Long, DynamicObject> bosOrgUsedMap = new HashMap<>(16);
    /**
     * 单据上供应商与组织是否匹配校验
     */
    private Map<Long, Set<Long>> orgAndSupIds = new HashMap<>(16);
    /**
     * Org id to the ids of warehouses that have a matching im_warehousesetup row, filled bit by
     * bit by cacheOrgWarehouseMap and never cleared. checkWarehouse reads this map, not
     * orgWarehouseMapping.
     */
    private Map<Long,Set<Long>> org2Warehouse = new HashMap<>();

    /**
     * Built once from the materials gathered by cacheAuxtyMaterials; checkAuxpty passes the whole
     * map to the helper, so auxiliary-property materials must be cached before the first
     * checkAuxpty call.
     */
    public Map<String, Object> getMaterialToAuxptys() {
        if (auxptyData == null) {
            auxptyData = ImptDataSourceHelper.getMaterialToAuxptys(useAuxtyMaterials);
        }
        return auxptyData;
    }

    /**
     * Loaded once from the org ids collected by cacheOrgIds. It is separate from org2Warehouse,
     * which checkWarehouse fills and reads per bill.
     */
    public Map<Long, Set<Long>> getOrgWarehouseMapping() {
        if (orgWarehouseMapping == null) {
            orgWarehouseMapping = ImptDataSourceHelper.getOrgToWarehouses(orgIds);
        }
        return orgWarehouseMapping;
    }

    /**
     * Org to accounting-entity owners, loaded once from orgIds; checkAccOwner reads the list of
     * the bill's org from it.
     */
    public Map<Long, List<Object>> getOrgToAccOwners() {
        if (orgToAccOwners == null) {
            orgToAccOwners = ImptDataSourceHelper.getOrgToAccountOwners(orgIds);
        }
        return orgToAccOwners;
    }

    /**
     * Built once from the material-to-base-unit pairs gathered by cacheMlToBaseUnit and keyed by
     * material id, which is how checkUnit reads it. Materials cached after the first call are
     * missing from the map, so their unit set comes back null.
     */
    public Map<Long, Set<Long>> getFixedConvertTypeUnits() {
        if (materialToUnits == null) {
            materialToUnits = ImptDataSourceHelper.getFixedConvertTypeUnits(materialToBaseUnit);
        }
        return materialToUnits;
    }

    /**
     * 缓存单据上的组织id
     *
     * @param billObj
     */
    protected void cacheOrgIds(DynamicObject billObj) {
        // A bill without an org adds nothing. The primary key is cast to Long, so a bill whose org
        // key is not a Long would throw here.
        DynamicObject org = billObj.getDynamicObject("org");
        if (org != null) {
            Long orgId = (Long) org.getPkValue();
            orgIds.add(orgId);
        }
    }

    /**
     * Key is the name of the bill field that holds the purchase org; the same field name should be
     * passed later to checkPurDept as purOrgKey, so the lookup finds the org collected here.
     */
    protected void cachePurOrgIds(DynamicObject billObj,String Key) {
        DynamicObject org = billObj.getDynamicObject(Key);
        if (org != null) {
            Long orgId = (Long) org.getPkValue();
            purOrgIds.add(orgId);
        }
    }

    /**
     * @return 缓存税率id
     */
    public Map<Object, DynamicObject> getCacheTaxRateIdMapping() {
        // The emptiness test doubles as the "not loaded yet" flag: the initial empty HashMap is
        // replaced by the helper's map. If the helper returns an empty map, it is fetched again on
        // every call.
        if (cacheTaxRateIdMapping.isEmpty()) {
            cacheTaxRateIdMapping = ImptDataSourceHelper.cacheTaxRateId();
        }
        return cacheTaxRateIdMapping;
    }

    /**
     * 缓存一个单据上的单据+业务类型key存缓存
     *
     * @param billObj
     */
    protected void cacheBillBizTypeKeys(DynamicObject billObj) {
        DynamicObject bizType = billObj.getDynamicObject("biztype");
        if (bizType != null) {
            Object bizTypeId = bizType.getPkValue();
            // Key example: bill key K and biz type id 7 give "K.7". Because the keys go into a
            // set, many bills with the same biz type produce a single key.
            String billBizTypeKey = this.getBillKey() + "." + bizTypeId;
            this.billBizTypeKeys.add(billBizTypeKey);

        }
    }

    /**
     * 获取库存事务
     *
     */
    protected void cacheInvSchemeMapping(DynamicObject billObj) {
        // Swaps the bill's invscheme reference for the object the helper returns, loading each
        // distinct scheme id once. Later reads of the bill's invscheme, as in checkInvTypeOwner
        // and checkQty, then see that loaded object, so this should run before those checks.
        DynamicObject invScheme = billObj.getDynamicObject("invscheme");
        if (invScheme != null) {
            Object pkValue = invScheme.getPkValue();
            // A helper result of null is stored, but the null test means that scheme id is loaded
            // again the next time it is met.
            if (this.invSchemeMapping.get(pkValue) == null) {
                invScheme = ImptDataSourceHelper.cacheInvScheme(pkValue);
                this.invSchemeMapping.put(pkValue, invScheme);
                billObj.set("invscheme",invScheme);
            }else {
                billObj.set("invscheme",invSchemeMapping.get(pkValue));
            }
        }

    }

    /**
     * Same load-when-empty rule as getCacheTaxRateIdMapping: an empty result from the helper is
     * fetched again on the next call.
     */
    public Map<Object, DynamicObject> getSettleTypeMapping() {
        if(settleTypeMapping.isEmpty()){
            settleTypeMapping = ImptDataSourceHelper.cacheSettleType();
        }
        return settleTypeMapping;
    }

    /**
     * Loaded the first time the map is empty; an empty helper result means a new fetch on every
     * call.
     */
    public Map<Object, DynamicObject> getPayConditionMapping() {
        if(payConditionMapping.isEmpty()){
            payConditionMapping = ImptDataSourceHelper.cachePayCondition();
        }
        return payConditionMapping;
    }


    /**
     * 缓存使用了辅助属性的物料
     *
     * @param entryObj
     */
    protected void cacheAuxtyMaterials(DynamicObject entryObj) {
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        // Only materials that the helper reports as using auxiliary properties are collected, by
        // master material id, which getMaterialToAuxptys later queries in a single batch.
        if (!ImptValidateHelper.isEnableAuxpty(materialInfo)) {
            return;
        }
        DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
        Long materialId = materialObj.getLong("id");
        useAuxtyMaterials.add(materialId);
    }

    /**
     * 缓存物料基本单位
     *
     * @param entryObj
     */
    protected void cacheMlToBaseUnit(DynamicObject entryObj) {

        DynamicObject materialStategy = entryObj.getDynamicObject("material");
        if (materialStategy == null) {
            return;
        }
        DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
        // The base unit is read through the path "baseunit.id" on the master material. A material
        // seen on several entries simply overwrites its own entry with the same pair.
        Long baseUnitId = materialObj.getLong("baseunit.id");
        Long materialId = materialObj.getLong("id");
        materialToBaseUnit.put(materialId, baseUnitId);
    }

    /**
     * 校验单据类型必填性
     *
     * @param billObj
     * @param validateResults
     */
    protected void checkBizType(DynamicObject billObj, ValidateResultCollection validateResults) {
        // Despite its name, billNo holds the entity type name of the bill; together with the bill
        // type pk it selects the biz types that BizTypeHelper allows.
        String billNo = billObj.getDataEntityType().getName();
        DynamicObject billType = billObj.getDynamicObject("billtype");
        String billId = String.valueOf(billObj.getPkValue());
        // A missing bill type is an error and ends the check. A missing biz type, by contrast,
        // ends the check with no error, so biz type is optional here.
        if (billType == null) {
            ValidateResult valResultInfo = new ValidateResult();
            String errMsg = ResManager.loadKDString("单据类型不能为空。", "InvInTplImptValidator_0", "scmc-im-opplugin",
                    new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, valResultInfo);

            return;
        }
        DynamicObject bizType = billObj.getDynamicObject("biztype");
        if (bizType == null){
            return;
        }
        // The helper compares the bill's biz type with the ids allowed for its bill type, and its
        // result is added whatever it contains.
        List<Long> bizTypes = BizTypeHelper.getBizTypeIds(billType.getPkValue(), billNo);
        ValidateResult valBizTypeRes = ImptValidateHelper.checkBizType(bizTypes, bizType, billType);
        validateResults.addValidateResult(billId, valBizTypeRes);
    }

    /**
     * 检查库存事务
     *
     * @param billObj
     * @param validateResults
     */
    protected void checkInvschemes(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject invschemeDy = billObj.getDynamicObject("invscheme");
        DynamicObject bizType = billObj.getDynamicObject("biztype");
        // No inventory scheme means nothing to check. A scheme without a biz type is recorded as
        // an error, because the scheme cannot be matched against a biz type.
        if(invschemeDy == null){
            return;
        }
        String billId = String.valueOf(billObj.getPkValue());
        if (bizType == null) {
            String errMsg = ResManager.loadKDString("编码为%s的库存事务与单据的业务类型不匹配或禁用。",
                    "InvInTplImptValidator_1", "scmc-im-opplugin", new Object[0]);
            ValidateResult validateResult = new ValidateResult();
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
            return;
        }
        Long billBizTypeId = bizType.getLong("id");
        // The biz type is passed by id; the helper decides whether the scheme fits that biz type
        // and is usable.
        ValidateResult valInvschemeRes = ImptValidateHelper.checkInvSchemes(invschemeDy, billBizTypeId);
        validateResults.addValidateResult(billId, valInvschemeRes);
    }


    /**
     * 校验部门合法性
     *
     * @param billObj
     * @param validateResults
     */
    protected void checkDept(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject org = billObj.getDynamicObject("org");
        if(org==null){
            return;
        }
        // The list can be null when the org has no entry in the map; it is passed to the helper as
        // it is.
        List<Long> invDepts = this.getOrgDeptMapping().get((Long) org.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkDept(billObj, invDepts);
        String billId = String.valueOf(billObj.getPkValue());
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验采购部门合法性
     *
     * @param billObj
     * @param validateResults
     */
    protected void checkPurDept(DynamicObject billObj, ValidateResultCollection validateResults, String purOrgKey,String purDeptKey) {
        DynamicObject org = billObj.getDynamicObject(purOrgKey);
        if(org==null){
            return;
        }
        // purOrgKey and purDeptKey are bill field names chosen by the caller, so the same method
        // serves any bill that names its purchase org and department differently.
        List<Long> invDepts = this.getPurOrgBizDeptMapping().get((Long) org.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkPurDept(billObj, invDepts,purOrgKey,purDeptKey);
        String billId = String.valueOf(billObj.getPkValue());
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验业务组织部门合法性
     * 检查bizdept字段的值是否属于bizorg字段指定的业务组织下
     *
     * @param billObj
     * @param validateResults
     */
    protected void checkBizDept(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
        if(bizOrg==null){
            return;
        }
        Long orgId = bizOrg.getLong("id");
        // The business org's department list comes from the purchase-org department cache, which
        // is keyed by the ids gathered by cachePurOrgIds.
        List<Long> bizDepts = this.getPurOrgBizDeptMapping().get(orgId);
        ValidateResult validateResult = ImptValidateHelper.checkBizDept(billObj, bizDepts);
        String billId = String.valueOf(billObj.getLong("id"));
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验单位折扣(率)正确性
     *
     * @param bill
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkDiscountRate(DynamicObject bill, DynamicObject entryObj, String billId,
                                     ValidateResultCollection validateResults) {
        BigDecimal discountRate = entryObj.getBigDecimal("discountrate");
        String discountType = entryObj.getString("discounttype");
        // Nothing is checked when the rate or the discount type is absent.
        if (discountRate == null || discountType == null) {
            return;
        }
        // Percentage rule example: type DISRATE with rate 120 compares greater than 100, so an
        // error is added. A rate of exactly 100 passes.
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)
                && discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
            ValidateResult validateResult = new ValidateResult();
            String errMsg = ResManager.loadKDString("单位折扣(率)不能大于100%。", "InvInTplImptValidator_2",
                    "scmc-im-opplugin", new Object[0]);
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
        // 单位折扣
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            // The istax flag on the bill picks the reference price. Example: unit discount 15 with
            // a tax-inclusive price of 10, or on a non-tax bill a price of 10, gives an error. A
            // discount of 10 passes.
            boolean isTax = bill.getBoolean("istax");
            ValidateResult validateResult = new ValidateResult();
            String errMsg = "";
            if (isTax) {
                BigDecimal priceAndTax = entryObj.getBigDecimal("priceandtax");
                if (discountRate.compareTo(priceAndTax) > 0) {
                    errMsg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                            "InvInTplImptValidator_3", "scmc-im-opplugin", new Object[0]);
                }
            } else {
                BigDecimal price = entryObj.getBigDecimal("price");
                if (discountRate.compareTo(price) > 0) {
                    errMsg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。",
                            "InvInTplImptValidator_4", "scmc-im-opplugin", new Object[0]);
                }
            }
            // The result is added only when a message was set, so a passing unit discount leaves
            // no entry in the collection.
            if(StringUtils.isNotEmpty(errMsg)){
                validateResult.setErrValResult(errMsg);
                validateResults.addValidateResult(billId, validateResult);
            }
        }


    }

    /**
     * 校验操作员组
     * 库存组按库存组织校验，其他按业务组织校验
     */
    protected void checkOperator(String operatorGrpType, DynamicObject billObj, ValidateResultCollection validateResults) {

        // Only the type string "KCZ" makes the check use the bill's org field; every other
        // operator group type uses bizorg.
        boolean isInv = "KCZ".equals(operatorGrpType);

        String orgString = isInv ? "org" : "bizorg";
        DynamicObject org = billObj.getDynamicObject(orgString);
        if(org==null){
            return;
        }
        long orgId = org.getLong("id");
        // The group map is cached per org and type pair, so bills sharing an org and type reuse
        // one lookup.
        Map<Long, Set<Long>> operatorGroupMapping = this.getOrgOperatorGroupMapping(orgId, operatorGrpType);
        ValidateResult validateResult = ImptValidateHelper.checkOperator(operatorGrpType, billObj, operatorGroupMapping);
        String billId = String.valueOf(billObj.getLong("id"));
        validateResults.addValidateResult(billId, validateResult);

    }

    /**
     * 校验物料
     *
     * @param entryObj
     */
    protected void checkMaterialInfo(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // One result object is shared by the three branches, and each failing branch returns, so
        // at most one of the three messages is reported per entry.
        ValidateResult validateResult = new ValidateResult();
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (materialInfo == null) {
            String errMsg = ResManager.loadKDString("物料库存信息不允许为空，请填写物料库存信息。", "InvInTplImptValidator_5",
                    "scmc-im-opplugin", new Object[0]);
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
            return;
        }

        DynamicObject material = materialInfo.getDynamicObject("masterid");
        String materialNum = material.getString("number");
        String status = materialInfo.getString("status");
        // The inventory info must have status "C"; otherwise the error names the master material
        // number and the enable flag is not checked.
        if (!"C".equals(status)) {
            String errMsg = String.format(ResManager.loadKDString("编码为%s的物料库存信息未审核，请审核物料库存信息。",
                    "InvInTplImptValidator_6", "scmc-im-opplugin", new Object[0]), materialNum);
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
            return;
        }

        // Reached only when the status is "C"; an entry that is not enabled gets its own error.
        boolean enable = materialInfo.getBoolean("enable");
        if (!enable) {
            String errMsg = String.format(ResManager.loadKDString("编码为%s的物料库存信息未启用，请启用物料库存信息。",
                    "InvInTplImptValidator_7", "scmc-im-opplugin", new Object[0]), materialNum);
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
    }

    /**
     * 校验辅助属性
     */
    protected void checkAuxpty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        DynamicObject materialStategy = entryObj.getDynamicObject("material");
        // An entry with no material is skipped here; checkMaterialInfo is the one that reports a
        // missing material.
        if (materialStategy == null) {
            return;
        }

        ValidateResult validateResult = ImptValidateHelper.checkAuxpty(entryObj, materialStategy, this.getMaterialToAuxptys());
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验单位
     */
    protected void checkUnit(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {

        DynamicObject materialStategy = entryObj.getDynamicObject("material");
        if (materialStategy == null) {
            return;
        }
        DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
        Long materialId = materialObj.getLong("id");
        DynamicObject unit = entryObj.getDynamicObject("unit");
        // A missing unit is filled in from the material's inventory unit, which changes the entry
        // itself, so later code and the saved bill see that unit. This is why unit.id is read only
        // after this step.
        if (unit == null) {
            entryObj.set("unit", materialStategy.getDynamicObject("inventoryunit"));
        }
        Long unitId = entryObj.getLong("unit.id");

        // The set can be null for a material not gathered by cacheMlToBaseUnit before the first
        // getFixedConvertTypeUnits call; the helper receives it as it is.
        Set<Long> fixedConvUnits = this.getFixedConvertTypeUnits().get(materialId);
        ValidateResult validateResult = ImptValidateHelper.checkUnit(fixedConvUnits, unitId);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验仓库
     */
    protected void checkWarehouse(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults,String warehouseField) {

        // warehouseField lets the same check run on whichever warehouse field the caller names,
        // such as an inbound or outbound one.
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        DynamicObject org = billObj.getDynamicObject("org");
        if(warehouse==null||org==null){
            return;
        }
        // The initial-bill flag counts only for the entity names im_purinbill and im_saloutbill;
        // for any other bill it stays false even if the bill has an isinitbill field.
        boolean isInitBill = "im_purinbill".equals(billObj.getDataEntityType().getName())
                || "im_saloutbill".equals(billObj.getDataEntityType().getName());
        if (isInitBill) {
            isInitBill = billObj.getBoolean("isinitbill");
        }
        // org2Warehouse is filled lazily, one bill at a time, and the query is limited to that
        // bill's warehouses, so the org is queried again when this entry's warehouse is not yet
        // in its cached set.
        Set<Long> cachedWhIds = org2Warehouse.get(org.getLong("id"));
        if(cachedWhIds == null || !cachedWhIds.contains(warehouse.getLong("id"))){
            List<DynamicObject> bills = new ArrayList<>(1);
            bills.add(billObj);
            this.cacheOrgWarehouseMap(bills, warehouseField);
        }
        Set<Long> warehouseIds = org2Warehouse.get((Long) org.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkWarehouse(entryObj, warehouseIds, org,isInitBill,warehouseField);
        String billId = String.valueOf(billObj.getLong("id"));
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验仓位
     */
    @Deprecated
    protected void checkLocation(DynamicObject entryObj, String billId, ValidateResultCollection validateResults,
            String warehouseField, String locationField) {

        // Older form kept for compatibility: it checks the location against the warehouse alone,
        // without a warehouse-to-location map.
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        if (warehouse == null) {
            return;
        }

        ValidateResult validateResult = ImptValidateHelper.checkLocation(entryObj, warehouse, locationField);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验仓位
     */
    protected void checkLocation(DynamicObject entryObj, String billId, ValidateResultCollection validateResults,
                                 String warehouseField, String locationField, Map<Long,Set<Long>> whIdToLocationIdsMap) {

        // whIdToLocationIdsMap is supplied by the caller, which builds it, so this method runs no
        // query of its own.
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        if (warehouse == null) {
            return;
        }

        ValidateResult validateResult = ImptValidateHelper.checkLocation(entryObj, warehouse, locationField,whIdToLocationIdsMap);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验批号
     */
    protected void checkLotNumber(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {

        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        // Lot numbers are checked only when the entry has a material; the helper reads everything
        // else from the entry.
        if (materialInfo == null) {
            return;
        }
        ValidateResult validateResult = ImptValidateHelper.checkLotNumber(entryObj);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验生产日期、有效期、保质期
     */
    protected void checkProduceDateAndExpiryDate(DynamicObject entryObj, String billId,
            ValidateResultCollection validateResults) {

        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        // Dates are checked only when the entry has a material; the helper checks production date,
        // expiry date and shelf life on the entry.
        if (materialInfo == null) {
            return;
        }
        ValidateResult validateResult = ImptValidateHelper.checkProduceDateAndExpiryDate(entryObj);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验入库和出库的库存类型，货主类型，货主，保管者类型，保管者数据合法性
     *
     * @param billObj
     * @param entryObj
     * @param validateResults
     */
    protected void checkInvTypeOwner(DynamicObject billObj, DynamicObject entryObj,
            ValidateResultCollection validateResults) {
        DynamicObject org = billObj.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject invScheme = billObj.getDynamicObject("invscheme");
        if (invScheme == null) {
            return;
        }
        // A scheme whose isnotupdate flag is set skips every owner and keeper check.
        boolean isNotUpdate = invScheme.getBoolean("isnotupdate");
        // 不更新库存时，不校验入库和出库的库存类型，货主类型，货主，保管者类型，保管者数据
        if (!isNotUpdate) {
            boolean isInUpdate = invScheme.getBoolean("isinupdate");
            boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
            String billId = String.valueOf(billObj.getLong("id"));
            // A scheme that updates stock both ways is checked on the inbound fields first and
            // then on the outbound fields, adding results for both.
            if (isInUpdate && isOutUpdate) {
                checkInOutUpdate(true, org, billId, entryObj, invScheme, validateResults);
                checkInOutUpdate(false, org, billId, entryObj, invScheme, validateResults);
            } else if (isInUpdate) {
                checkInOutUpdate(true, org, billId, entryObj, invScheme, validateResults);
            } else if (isOutUpdate) {
                checkInOutUpdate(false, org, billId, entryObj, invScheme, validateResults);
            }
        }
    }

    /**
     * 单据库存事务入出库标识
     * true ： 校验入库 false ：校验出库
     * @param isInUpdate
     * @param org
     * @param billId
     * @param entryObj
     * @param invScheme
     * @param validateResults
     */
    private void checkInOutUpdate(boolean isInUpdate, DynamicObject org, String billId,
                                  DynamicObject entryObj, DynamicObject invScheme,
                                  ValidateResultCollection validateResults) {
        String invSchemeNum = invScheme.getString("number");
        DynamicObject invType;
        DynamicObjectCollection invTypeEntry;
        String ownerType;
        DynamicObject owner;
        String keeperType;
        DynamicObject keeper;

        // The flag picks the field set: inbound reads invtype, owner, keeper and the scheme's
        // invtypeentry, while outbound reads the same names with the "out" prefix.
        if (isInUpdate) {
            invType = entryObj.getDynamicObject("invtype");
            invTypeEntry = invScheme.getDynamicObjectCollection("invtypeentry");
            ownerType = entryObj.getString("ownertype");
            owner = entryObj.getDynamicObject("owner");
            keeperType = entryObj.getString("keepertype");
            keeper = entryObj.getDynamicObject("keeper");
        } else {
            invType = entryObj.getDynamicObject("outinvtype");
            invTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
            ownerType = entryObj.getString("outownertype");
            owner = entryObj.getDynamicObject("outowner");
            keeperType = entryObj.getString("outkeepertype");
            keeper = entryObj.getDynamicObject("outkeeper");
        }

        // 校验货主是否被禁用
        if(owner != null) {
            boolean enable = checkOwnerEnable(owner);
            if (!enable) {
                String number = owner.getString("number");
                String errMsg = String.format(
                        ResManager.loadKDString("编码为%s货主被禁用", "InvInTplImptValidator_8",
                                "scmc-im-opplugin", new Object[0]),
                        number);
                validateResults.addValidateInfo(billId, errMsg);
            }
        }
        if (org == null) {
            return;
        }
        // 校验库存类型是否合法
        ValidateResult validateResult = ImptValidateHelper.checkInvType(isInUpdate, invType, invTypeEntry, invSchemeNum);
        validateResults.addValidateResult(billId, validateResult);

        // 校验货主是否被授权
        String ownerMeg = ResManager.loadKDString("货主", "InvInTplImptValidator_9", "scmc-im-opplugin",
                new Object[0]);
        // The owner and keeper checks apply only when their type is bd_supplier or bd_customer;
        // for other types an empty result comes back.
        ValidateResult validateResult1 = checkSupplierOrCustomerOwner(org, owner, ownerType, ownerMeg);
        validateResults.addValidateResult(billId, validateResult1);

        // 校验保管者是否被授权
        String keepMeg = ResManager.loadKDString("保管者", "InvInTplImptValidator_10", "scmc-im-opplugin", new Object[0]);
        ValidateResult validateResult2 = checkSupplierOrCustomerOwner(org, keeper, keeperType, keepMeg);
        validateResults.addValidateResult(billId, validateResult2);
        // Only org-type owners are checked against the accounting-entity owners of the bill's org.
        if("bos_org".equals(ownerType)){
            ValidateResult validateResult3 = checkAccOwner(isInUpdate, org, entryObj, owner, ownerType);
            validateResults.addValidateResult(billId, validateResult3);
        }
    }

    /**
     * 设置保管者
     *
     * @param entryObj
     * @param org
     * @param isInUpdate
     * @param keeperType
     * @param keeper
     */
    private DynamicObject setKeeper(DynamicObject entryObj, DynamicObject org, boolean isInUpdate,
                                    String keeperType, DynamicObject keeper) {
        if (isInUpdate && keeper == null && BOS_ORG.equals(keeperType)) {
            keeper = org;
            entryObj.set("keeper", org);
        }
        return keeper;
    }

    /**
     * 设置货主
     *
     * @param entryObj
     * @param isInUpdate
     * @param ownerType
     * @param owner
     */
    private DynamicObject setOwner(DynamicObject entryObj, boolean isInUpdate, String ownerType, DynamicObject owner) {
        if (isInUpdate && owner == null && BOS_ORG.equals(ownerType)) {
            DynamicObject reqOrg = entryObj.getDynamicObject("entryreqorg");
            Map<String, Object> orgMap = OrgUnitServiceHelper.getCompanyByOrg((Long) reqOrg.getPkValue(), false, true);
            if(orgMap!=null) {
                Object id = orgMap.get("id");
                if (id != null) {
                    owner = this.getBosOrgUsedMap((Long) id);
                    entryObj.set("owner", owner);
                }
            }
        }
        return owner;
    }

    /**
     * 校验入库或出库的货主和保管者不能为空
     *
     * @param isInUpdate
     * @param owner
     * @param keeper
     * @param billId
     * @param validateResults
     */
    private void isEmpty(boolean isInUpdate, DynamicObject owner, DynamicObject keeper, String billId,
                         ValidateResultCollection validateResults) {
        if (owner == null) {
            ValidateResult validateResult = new ValidateResult();
            String errMsg;
            if (isInUpdate) {
                errMsg = ResManager.loadKDString("入库货主不能为空", "InvInTplImptValidator_11", "scmc-im-opplugin", new Object[0]);
            } else {
                errMsg = ResManager.loadKDString("出库货主不能为空", "InvInTplImptValidator_12", "scmc-im-opplugin", new Object[0]);
            }
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
        if (keeper == null) {
            ValidateResult validateResult = new ValidateResult();
            String errMsg;
            if (isInUpdate) {
                errMsg = ResManager.loadKDString("入库保管者不能为空", "InvInTplImptValidator_13", "scmc-im-opplugin", new Object[0]);
            } else {
                errMsg = ResManager.loadKDString("出库保管者不能为空", "InvInTplImptValidator_14", "scmc-im-opplugin", new Object[0]);
            }
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
    }

    /**
     * 校验应用范围是否合法
     *
     * @param org
     * @param owner
     * @param type
     * @return
     */
    private ValidateResult checkSupplierOrCustomerOwner(DynamicObject org, DynamicObject owner, String type,
                                                        String message) {
        ValidateResult validateResult = new ValidateResult();

        // For any type other than supplier or customer, an empty result is returned and nothing is
        // looked up.
        if (!"bd_customer".equals(type) && !"bd_supplier".equals(type)) {
            return validateResult;
        }

        Long pkValue = (Long) org.getPkValue();
        // With a supplier or customer type but no owner, null is returned and the caller adds that
        // null to the collection.
        if (owner == null) {
            return null;
        }
        List<Object> ownerIds;
        // Supplier and customer owners use separate caches, getSupplierMaps and getCustomerMaps,
        // both keyed by the bill org id.
        if ("bd_supplier".equals(type)) {
            ownerIds = getSupplierMaps(pkValue,owner.getPkValue());
        } else {
            ownerIds = getCustomerMaps(pkValue,owner.getPkValue());
        }
        validateResult = ImptValidateHelper.checkSupplierOrCustomerOwner(type, owner, org, ownerIds, message);

        return validateResult;
    }

    /**
     * 验证会计主体类型货主
     *
     * @param org
     * @param entryObj
     * @param owner
     * @param ownerType
     * @return
     */
    protected ValidateResult checkAccOwner(boolean isInUpdate, DynamicObject org, DynamicObject entryObj, DynamicObject owner, String ownerType) {
        // The allowed owners come from the lazily loaded map for the bill's org; the helper
        // compares the owner with that list.
        Map<Long, List<Object>> orgToAccOwners = getOrgToAccOwners();
        Long orgId = org.getLong("id");
        List<Object> accOwners = orgToAccOwners.get(orgId);
        return ImptValidateHelper.checkOwner(ownerType, owner, org, accOwners);
    }

    /**
     * 验证货主是否被禁用
     *
     * @param owner 货主
     * @return tag
     */
    private boolean checkOwnerEnable(DynamicObject owner) {
        boolean tag = true;
        // An org-type owner is replaced by its cached bos_org row, which is loaded with the enable
        // field, before the flag is read.
        if(BOS_ORG.equals(owner.getDataEntityType().getName())) {
            owner = this.getBosOrgUsedMap((Long) owner.getPkValue());
        }
        Object enable = owner.get("enable");
        // Only a value equal to the DISABLE status gives false; any other value, including null,
        // counts as enabled.
        if (EnableStatusEnum.DISABLE.getValue().equals(enable)) {
            tag = false;
        }
        return tag;
    }

    /**
     * 设置默认入库库存类型
     *
     * @param isInUpdate
     * @param entryObj
     * @param invTypeEntrys
     */
    private void setDefaultInvType(boolean isInUpdate, DynamicObject entryObj,
                                   DynamicObjectCollection invTypeEntrys) {
        String invType = isInUpdate ? "invtype" : "outinvtype";
        String isDefault = isInUpdate ? "invtypeisdefault" : "outinvtypeisdefault";
        for (DynamicObject invTypeObj : invTypeEntrys) {
            boolean defaultInv = invTypeObj.getBoolean(isDefault);
            if (defaultInv) {
                Object defInvType = invTypeObj.get(invType);
                entryObj.set(invType, defInvType);
                break;
            }
        }
    }

    /**
     * 设置默认入库库存状态
     *
     * @param entryObj
     * @param invStatusEntry
     */
    private void setDefaultInvStatus(boolean isInUpdate, DynamicObject entryObj,
                                     DynamicObjectCollection invStatusEntry) {
        String invStatus = isInUpdate ? "invstatus" : "outinvstatus";
        String isDefault = isInUpdate ? "invstatusisdefault" : "outinvstatusisdefault";
        for (DynamicObject invStatusObj : invStatusEntry) {
            boolean defaultInv = invStatusObj.getBoolean(isDefault);
            if (defaultInv) {
                Object defInvStatus = invStatusObj.get(invStatus);
                entryObj.set(invStatus, defInvStatus);
                break;
            }
        }
    }

    /**
     * 获取默认货主,并设置
     *
     * @param org
     * @param entryObj
     */
    private void setDefaultOwner(boolean isInUpdate, DynamicObject org, DynamicObject entryObj) {
        Object defaultOwner = OwnerHelper.getOwnerDefValue((Long) org.getPkValue());
        String owner = isInUpdate ? "owner" : "outowner";
        Map<Object, DynamicObject> ownerMapping = getOwnerMapping(defaultOwner);
        entryObj.set(owner, ownerMapping.get(defaultOwner));
    }


    /**
     * 设置默认值
     * 货主类型、保管者类型、保管者
     *
     * @param entryObj
     * @param invScheme
     * @param isInUpdate true 入库 false 出库
     */
    private void setDefaultValue(boolean isInUpdate, DynamicObject org, DynamicObject entryObj,
                                 DynamicObject invScheme) {
        if (isInUpdate) {
            entryObj.set("ownertype", invScheme.get("ownertype"));
            String keeperType = invScheme.getString("keepertype");
            entryObj.set("keepertype", keeperType);
            if (BOS_ORG.equals(keeperType)) {
                entryObj.set("keeper", org);
            }
        } else {
            DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
            setDefaultInvStatus(false, entryObj, outInvStatusEntry);
            entryObj.set("outownertype", invScheme.get("outownertype"));
            String keeperType = invScheme.getString("outkeepertype");
            entryObj.set("outkeepertype", keeperType);
            if (BOS_ORG.equals(keeperType)) {
                entryObj.set("outkeeper", org);
            }
        }
    }

    /**
     * 校验数量
     *
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkQty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {

        // 根据库存事务的业务方向校验数量的正负性 0：正常、1：反向
        DynamicObject bill = (DynamicObject) entryObj.getParent();
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        boolean isNegative = false;
        // A scheme whose bizdirection is "1" marks the bill as reverse, and then no quantity rule
        // is applied at all.
        if (invScheme != null && "1".equals(invScheme.getString("bizdirection"))) {
            isNegative = true;
        }

        BigDecimal qty = entryObj.getBigDecimal("qty");
        BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");
        // In the reverse case, null is passed to the collection, as other checks also do when they
        // skip.
        ValidateResult validateResult = null;
        if (!isNegative) {
            validateResult = ImptValidateHelper.checkQty(qty, qtyunit2nd);
        }
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验单价
     *
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkPrice(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        BigDecimal price = entryObj.getBigDecimal("price");
        // The helper decides whether the price is acceptable; a null price is passed to it as it
        // is.
        ValidateResult validateResult = ImptValidateHelper.checkPrice(price);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验含税单价
     *
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkPriceAndTax(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        BigDecimal price = entryObj.getBigDecimal("priceandtax");
        // The tax-inclusive price goes through the same checkPrice rule as the plain price.
        ValidateResult validateResult = ImptValidateHelper.checkPrice(price);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验项目
     *
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkProject(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        DynamicObject project = entryObj.getDynamicObject("project");
        // The project is passed even when null, and the helper handles the empty case.
        ValidateResult validateResult = ImptValidateHelper.checkProject(project);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验税率
     *
     * @param billObj
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkTaxRateId(DynamicObject billObj, DynamicObject entryObj, String billId,
            ValidateResultCollection validateResults) {
        DynamicObject taxRateId = entryObj.getDynamicObject("taxrateid");
        // With no tax rate, the entry's taxrate value is cleared so it cannot keep a value without
        // a rate.
        if (taxRateId == null) {
            entryObj.set("taxrate", null);
            return;
        }
        Object enable = taxRateId.get("enable");
        // A disabled tax rate is only an info message, and the mapping check below is skipped for
        // it.
        if (EnableStatusEnum.DISABLE.getValue().equals(enable)) {
            String number = taxRateId.getString("number");
            String errMsg = String.format(
                    ResManager.loadKDString("编码为%s税率被禁用", "InvInTplImptValidator_15", "scmc-im-opplugin", new Object[0]),
                    number);
            validateResults.addValidateInfo(billId, errMsg);
            return;
        }
        // The mapping of all tax rates is fetched once and reused for every entry.
        Map<Object, DynamicObject> taxRateIdMapping = this.getCacheTaxRateIdMapping();
        ValidateResult validateResult = ImptValidateHelper.checkTaxRateId(billObj, entryObj, taxRateIdMapping);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验单据上采购业务组织绑定的可生效库存组织是否包含业务组织
     * @param billObj
     * @param validateResults
     */
    protected void checkBizOrg(DynamicObject billObj, ValidateResultCollection validateResults) {
        // The inventory-to-purchase-org map is built from orgIds, so cacheOrgIds must have run for
        // all bills first.
        Map<Long, List<Long>> invToPurOrgs = getInvToPurOrgs();
        String billId = String.valueOf(billObj.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkBizOrg(billObj, invToPurOrgs);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验单据上供应商是否包含在组织可用范围中
     * @param billObj
     * @param validateResults
     */
    protected void checkSupplier(DynamicObject billObj, ValidateResultCollection validateResults) {
        // It reads orgAndSupIds as filled by cacheOrgAndSupIds, which must run before this check.
        ValidateResult validateResult = ImptValidateHelper.checkSupplier(billObj,orgAndSupIds);
        validateResults.addValidateResult(String.valueOf(billObj.getPkValue()),validateResult);
    }

    /**
     * 校验结算方式
     * @param billObj
     * @param validateResults
     */
    protected void checkSettleType(DynamicObject billObj, ValidateResultCollection validateResults) {
        // The settle type mapping is loaded once and reused; the helper checks the bill's settle
        // type against it.
        Map<Object, DynamicObject> settleTypeMapping = this.getSettleTypeMapping();
        String billId = String.valueOf(billObj.getPkValue());
        ValidateResult result = ImptValidateHelper.checkSettleType(billObj,settleTypeMapping);
        validateResults.addValidateResult(billId, result);
    }

    /**
     * 校验结算条件
     * @param billObj
     * @param validateResults
     */
    protected void checkPayCondition(DynamicObject billObj, ValidateResultCollection validateResults) {
        // The pay condition mapping is loaded once and reused; the helper checks the bill's pay
        // condition against it.
        Map<Object, DynamicObject> payConditionMapping = this.getPayConditionMapping();
        String billId = String.valueOf(billObj.getPkValue());
        ValidateResult result = ImptValidateHelper.checkPayCondition(billObj,payConditionMapping);
        validateResults.addValidateResult(billId, result);
    }

    /**
     * 校验物料是否允许VMI、资产业务
     *
     * @param billObj
     * @param entryObj
     * @param billId
     * @param validateResults
     * @param materialKey
     * @param bizTypeKey
     */
    protected void checkMaterialBusinessControl(DynamicObject billObj, DynamicObject entryObj, String billId,
            ValidateResultCollection validateResults, String materialKey, String bizTypeKey) {
        DynamicObject bizType = billObj.getDynamicObject(bizTypeKey);
        // bizTypeKey names the bill field holding the biz type; its id decides which of the two
        // material flags is checked.
        Long pkValue = (Long) bizType.getPkValue();
        List<Long> vmi = this.getBizTypeList(VMI_KEY);
        ValidateResult validateResult = new ValidateResult();
        DynamicObject materialInfo = entryObj.getDynamicObject(materialKey);
        if (materialInfo == null) {
            return;
        }
        // 主数据物料
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        String materialNum = material.getString("number");
        String errMsg = "";
        // For a VMI biz type, the master material must have enablevmi set.
        if (vmi.contains(pkValue)) {
            boolean aBoolean = material.getBoolean("enablevmi");
            if (!aBoolean) {
                errMsg = String.format(
                        ResManager.loadKDString("编码为%s物料不可VMI", "InvInTplImptValidator_16", "scmc-im-opplugin", new Object[0]),
                        materialNum);
            }
        }
        List<Long> asset = this.getBizTypeList(ASSET_KEY);
        // For an asset biz type, the master material must have enableasset set.
        if (asset.contains(pkValue)) {
            boolean aBoolean = material.getBoolean("enableasset");
            if (!aBoolean) {
                errMsg = String.format(
                        ResManager.loadKDString("编码为%s物料不可资产", "InvInTplImptValidator_17", "scmc-im-opplugin", new Object[0]),
                        materialNum);
            }
        }
        if (StringUtils.isNotBlank(errMsg)) {
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
    }

    /**
     * 获取指定业务类型
     *
     * @param key
     * @return
     */
    private List<Long> getBizTypeList(String key) {
        // A new list is built on each call; any key other than the two constants gives an empty
        // list.
        List<Long> list = new ArrayList<>(5);
        if (VMI_KEY.equals(key)) {
            list.add(BizTypeConsts.BIZTYPE_PURIN_VMI); // 采购入库（VMI）
            list.add(BizTypeConsts.BIZTYPE_PURINRETURN_VMI); // 采购退库（VMI）
            list.add(BizTypeConsts.BIZTYPE_MOUT_VMI); // 其他出库（VMI）
            list.add(BizTypeConsts.BIZTYPE_MOUTRETURN_VMI); // 其他出库退库（VMI）
        }
        if (ASSET_KEY.equals(key)) {
            list.add(BizTypeConsts.BIZTYPE_PURIN_ASSET); // 采购入库（资产）
            list.add(BizTypeConsts.BIZTYPE_PURINRETURN_ASSET); // 采购退库（资产）
            list.add(BizTypeConsts.BIZTYPE_MROUT_ASSET);// 固定资产报废出库
        }
        return list;
    }


    protected void checkBizorg(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
        if(bizOrg==null){
            return;
        }
        // The business org must have the org-unit function in the IS_ORGUNIT view.
        boolean isOrgUnit = OrgUnitServiceHelper.checkOrgFunction((Long) bizOrg.getPkValue(),
                OrgViewTypeEnum.IS_ORGUNIT.getViewType());
        ValidateResult valResultInfo = new ValidateResult();
        if(!isOrgUnit) {
            String errMsg = String.format(ResManager.loadKDString("业务组织必须为业务单元",
                    "InvInTplImptValidator_18", "scmc-im-opplugin", new Object[0]));
            valResultInfo.setErrValResult(errMsg);
        }
        // An empty result is still added when the org passes.
        String billId = String.valueOf(billObj.getPkValue());
        validateResults.addValidateResult(billId, valResultInfo);
    }


    /**
     * 缓存单据组织、供应商
     * @param dataEntities
     */
    protected void cacheOrgAndSupIds(ExtendedDataEntity[] dataEntities) {
        // Groups supplier ids by org. Example: bills (org 1, supplier 10), (org 1, supplier 20)
        // and (org 2, supplier 10) give {1: {10, 20}, 2: {10}}, so only two queries run.
        Map<Long, Set<Object>> billOrgSupIds = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            DynamicObject org = billObj.getDynamicObject("org");
            // A missing org is grouped under 0 and a missing supplier is added as 0, so every bill
            // contributes one pair.
            Long orgId = org==null?Long.valueOf(0L):(Long) org.getPkValue();
            DynamicObject supplier = billObj.getDynamicObject("supplier");
            Object supplierId = supplier==null?Long.valueOf(0L):billObj.getDynamicObject("supplier").getPkValue();
            Set<Object> supIds = billOrgSupIds.get(orgId);
            if(supIds==null){
                supIds = new HashSet<>(16);
                billOrgSupIds.put(orgId,supIds);
            }
            supIds.add(supplierId);
        }

        // One query per org; the result replaces any set already stored for that org.
        for (Map.Entry<Long, Set<Object>> orgAndSupId : billOrgSupIds.entrySet()) {
            orgAndSupIds.put(orgAndSupId.getKey(),querySupIds(orgAndSupId));
        }
    }

    private Set<Long> querySupIds(Map.Entry<Long, Set<Object>> orgAndSupId) {
        // Keeps only the requested ids that are enabled and have status "C", queried as base data
        // for that org.
        QFilter filter = new QFilter("id","in",orgAndSupId.getValue());
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("status", "=", "C");
        DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData("bd_supplier",
                orgAndSupId.getKey(), filter, "id");
        // The resulting set holds just the supplier ids the org may use, which checkSupplier then
        // matches against.
        return queryBaseData.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
    }

    protected void cacheOrgWarehouseMap(List<DynamicObject> bills,String... warehouseFields){

        Set<Long> orgIdSet = new HashSet<>(bills.size());
        Set<Long> warehouseIdSet = new HashSet<>(16);
        // The entry collection name comes from the field mapper for this validator's bill key, so
        // the same code walks any bill type.
        BillFieldMapper billFieldMapper = BillFieldMapperFactory.getBillFieldMapper(this.getBillKey());
        String entryKey = billFieldMapper.getBillEntryKey();
        for (DynamicObject billObj : bills) {
            // Every bill passed here must have an org; checkWarehouse calls this method only after
            // confirming that.
            orgIdSet.add(billObj.getDynamicObject("org").getLong("id"));
            DynamicObjectCollection entries = billObj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entries) {
                // All given warehouse fields on every entry are gathered, so one query covers
                // every warehouse of these bills.
                for (String warehouseField : warehouseFields) {
                    DynamicObject warehouse = entry.getDynamicObject(warehouseField);
                    if(warehouse!=null){
                        warehouseIdSet.add(warehouse.getLong("id"));
                    }
                }
            }
        }

        // Every org on the given bills gets an entry first, even an empty set, so checkWarehouse
        // finds a set for the org even when no warehouse matched.
        for (Long orgId : orgIdSet) {
            org2Warehouse.putIfAbsent(orgId,new HashSet<>());
        }

        // Setup rows must match a collected org and a collected warehouse and have both
        // startstatus and initstatus equal to "B".
        QFilter whFilter = new QFilter("org", "in", orgIdSet);
        whFilter.and("startstatus", "=", "B");
        whFilter.and("initstatus", "=", "B");
        whFilter.and("warehouse", "in", warehouseIdSet);
        String whSetupSelects = "org.id,warehouse.id";
        // Try-with-resources closes the DataSet after the rows are read, even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_warehousesetup", whSetupSelects, whFilter.toArray(), "")) {
            for (Row row : dataSet) {
                Long warehouseId = row.getLong("warehouse.id");
                Long orgId = row.getLong("org.id");
                // putIfAbsent keeps any warehouses cached earlier for the org and adds this row's
                // warehouse to them.
                org2Warehouse.putIfAbsent(orgId,new HashSet<>());
                org2Warehouse.get(orgId).add(warehouseId);
            }
        }
    }
}
