/*
 * Validates imported direct-transfer bills (billcretype "1") after the parent class's own
 * validation. validate loads the current user's permitted, started inventory organizations once,
 * then checkOrg screens each imported bill's out and in organizations, and the bills that pass are
 * collected with their org ids. checkImptDataDetails then fetches departments, warehouses and
 * owner data for those orgs in bulk. It checks each bill's departments and then, entry by entry,
 * the owner, out-warehouse and out-location, stopping at a bill's first failing entry. The
 * warehouse-to-location map used by the location check is built in cacheData from the
 * out-warehouses of all bills.
 */
package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;

public class TransDirImptValidator extends InvBillImptDetailsValidator {

    /**
     * 单据创建类型
     * 1代表数据导入
     */
    private static final String BILLCRETYPE_IMPORT = "1";

    /**
     * 组织权限id集
     */
    private List<Long> hasPermissionOrgs = new ArrayList<Long>();

    private static final Log logger = LogFactory.getLog(TransDirImptValidator.class);

    // 仓库ID与其仓位ID集合的映射
    private Map<Long, Set<Long>> whIdToLocationIdsMap = new HashMap<>(64);

    @Override
    public void validate() {
        // This method carries on whatever the parent validation reported.
        super.validate();
        Set<Long> orgIds = new HashSet<>();
        // The map starts empty and is handed to ImptDataSourceHelper.getOrgToDepts through
        // checkImptDataDetails.
        Map<Long, Long> outOrgToDefDept = new HashMap<>();
        List<ExtendedDataEntity> imptDataEntities = new ArrayList<>();
        // The flag limits the permission lookup to once per validate call, and only when at least
        // one bill is an import.
        boolean permissionOrgsLoaded = false;
        for (int i = 0; i < this.dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = this.dataEntities[i];
            DynamicObject billObj = dataEntity.getDataEntity();

            // 导入场景校验
            String billCreType = billObj.getString("billcretype");
            if (BILLCRETYPE_IMPORT.equals(billCreType)) {
                /**
                 * 首次遇到导入数据时获取所需数据
                 *  1.获取当前登录用户ID
                 *  2.获取当前登录用户拥有权限的组织
                 */
                if (!permissionOrgsLoaded) {
                    RequestContext requestContext = RequestContext.get();
                    String currUserId = requestContext.getUserId();
                    // getHasPermissionOrgs keys its result by the current user id, so this get
                    // returns null when no permitted started org exists. The null is replaced with
                    // an empty list, which makes checkOrg reject every out organization.
                    this.hasPermissionOrgs = getHasPermissionOrgs("im_transdirbill",
                            this.getValidateContext().getBillEntityType().getAppId()).get(currUserId);
                    if (this.hasPermissionOrgs == null) {
                        this.hasPermissionOrgs = new ArrayList<Long>();
                    }
                    permissionOrgsLoaded = true;
                }
                DynamicObject outOrg = billObj.getDynamicObject("outorg");
                DynamicObject inOrg = billObj.getDynamicObject("org");
                // A missing organization becomes id 0 in the id set collected below.
                Long outOrgId = outOrg == null ? 0L : outOrg.getLong("id");
                Long inOrgId = inOrg == null ? 0L : inOrg.getLong("id");
                logger.info("开始校验有权限的组织");
                {
                    logger.info("开始校验调入组织1");
                    String transType = billObj.getString("transtype");
                    logger.info("开始校验调入组织2");
                    DynamicObject org = billObj.getDynamicObject("org");
                    logger.info("开始校验调入组织3");
                    Map<String, Object> checkOrgResult = checkOrg(outOrg, org, transType);
                    logger.info("开始校验调入组织4");
                    //校验调出、调入组织是否正确
                    boolean isSuccess = (Boolean) checkOrgResult.get("isSuccess");
                    if (!isSuccess) {
                        String errMsg = String.valueOf(checkOrgResult.get("errMsg"));
                        addErrorMessage(dataEntity, errMsg);
                    } else {
                        orgIds.add(outOrgId);
                        orgIds.add(inOrgId);
                        // Only bills that pass the org check reach the detail checks, and their
                        // org ids drive the bulk lookups there.
                        imptDataEntities.add(dataEntity);
                    }
                }
            }
        }
        // When no imported bill passed, the bulk queries are skipped.
        if (imptDataEntities.isEmpty()) {
            return;
        }
        checkImptDataDetails(orgIds, imptDataEntities, outOrgToDefDept);
    }

    /**
     * whIdToLocationIdsMap is filled only here. It must be filled before checkImptDataDetails
     * reads it through checkLocationOfWh.
     */
    @Override
    protected void cacheData(ExtendedDataEntity[] dataEntities) {
        // 缓存表头明细信息
        super.cacheData(dataEntities);
        // 缓存whIdToLocationIdsMap
        cacheWhIdToLocationIds(dataEntities);
    }

    /**
     * Collects out-warehouse ids from every bill in the batch, imported or not, and reads their
     * location entries with a single data-set query.
     */
    private void cacheWhIdToLocationIds(ExtendedDataEntity[] dataEntities) {
        // 收集分录中的调出仓库ID
        Set<Long> whIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            DynamicObjectCollection entries = billObj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                // 调出仓库
                DynamicObject outWh = entry.getDynamicObject("outwarehouse");
                if (outWh != null) {
                    whIds.add(outWh.getLong("id"));
                }
            }
        }

        // Each row pairs a warehouse with one of its location entries, so a warehouse with three
        // locations yields three rows. Rows whose location is 0 are skipped, so a warehouse
        // without locations is absent from the map.
        DataSet whDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_warehouse",
                "id,entryentity.location",
                new QFilter("id", "in", whIds).toArray(), "");
        try {
            while (whDs.hasNext()) {
                Row wh = whDs.next();
                Long whId = wh.getLong("id");
                Long locationId = wh.getLong("entryentity.location");
                if (locationId != 0L) {
                    Set<Long> locationIds = whIdToLocationIdsMap.computeIfAbsent(whId, key -> new HashSet<>());
                    locationIds.add(locationId);
                }
            }
        } finally {
            // Closing in finally releases the data set even when reading a row throws.
            whDs.close();
        }
    }


    /**
     * 校验导入的直接调拨单数据是否正确
     *
     * @param orgIds           需要校验的组织id
     * @param imptDataEntities 需要校验的数据
     * @param outOrgToDefDept  出库组织的默认部门
     */
    private void checkImptDataDetails(Set<Long> orgIds,
                                      List<ExtendedDataEntity> imptDataEntities, Map<Long, Long> outOrgToDefDept) {

        //组织的有效部门数据 <组织ID，部门ID>
        Map<Long, List<Long>> orgToDepts = ImptDataSourceHelper.getOrgToDepts(orgIds, outOrgToDefDept);

        //组织的有效仓库数据 <组织ID，仓库ID>
        Map<Long, Set<Long>> warehouseData = ImptDataSourceHelper.getOrgToWarehouses(orgIds);

        //组织的货主管理单据列表  <组织ID, 货主管理单据列表>
        Map<Long, List<Object>> orgToAccountOwners = ImptDataSourceHelper.getOrgToAccountOwners(orgIds);

        // The bill type name comes from the first entity of the whole batch and is used for every
        // bill's owner check.
        String billType = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();

        String transDirOutLocation = "outlocation.id";

        for (ExtendedDataEntity dataEntity : imptDataEntities) {
            //数据库获取和校验一些基本数据
            DynamicObject billObj = dataEntity.getDataEntity();

            DynamicObject outOrg = billObj.getDynamicObject("outorg");
            DynamicObject inOrg = billObj.getDynamicObject("org");

            if (outOrg == null) {
                String errMsg = ResManager.loadKDString("请录入调出组织","TransDirImptValidator_0",
                        "scmc-im-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errMsg);
                continue;
            }

            //校验调出部门是否正确
            Long outOrgId = outOrg.getLong("id");
            // deptIds is null for an org without department data, and checkDept then accepts any
            // department.
            List<Long> deptIds = orgToDepts.get(outOrgId);
            DynamicObject outDept = billObj.getDynamicObject("outdept");
            GeneralValResultInfo ckDeptResult = checkDept(deptIds, outOrg, outDept);
            boolean isCkSuccess = ckDeptResult.getIsVaild();
            if (!isCkSuccess) {
                String errMsg = ckDeptResult.getValResult();
                addErrorMessage(dataEntity, errMsg);
                continue;
            }

            //校验调入部门是否正确
            if (inOrg != null) {
                // The in-department check runs only when an in organization is set; otherwise the
                // bill goes straight to the entry checks.
                List<Long> inDeptIds = orgToDepts.get(inOrg.getPkValue());
                DynamicObject inDept = billObj.getDynamicObject("dept");
                GeneralValResultInfo inDeptResult = checkDept(inDeptIds, inOrg, inDept);
                isCkSuccess = inDeptResult.getIsVaild();
                if (!isCkSuccess) {
                    String errMsg = inDeptResult.getValResult();
                    addErrorMessage(dataEntity, errMsg);
                    continue;
                }
            }

            //获取本组织下的仓库数据
            Set<Long> warehouseIds = warehouseData.get(outOrgId);

            //获取货主管理单据，货主与组织关系列表
            List<Object> accountOwnerOrgHisRelations = orgToAccountOwners.get(outOrgId);

            boolean isNext = false;

            DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
            // Each entry is checked in the order owner, out-warehouse, out-location. The first
            // false result ends the scan of this bill, so later entries of a failing bill are not
            // checked.
            for (DynamicObject entryObj : billEntrys) {
                // 校验货主信息
                isCkSuccess = checkByInvData(dataEntity, entryObj, accountOwnerOrgHisRelations, billType);
                if (!isCkSuccess) {
                    isNext = true;
                    break;
                }

                //调出仓库
                DynamicObject outWarehouse = entryObj.getDynamicObject("outwarehouse");
                isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, outWarehouse, outOrg);
                if (!isCkSuccess) {
                    isNext = true;
                    break;
                }

                // The location check reads the map built in cacheData and uses the outlocation.id
                // key to get the entry's location.
                isCkSuccess = checkLocationOfWh(dataEntity, entryObj,
                        outWarehouse, transDirOutLocation, whIdToLocationIdsMap);
                if (!isCkSuccess) {
                    isNext = true;
                    break;
                }
            }

        }
    }


    /**
     * Passes the entry's out owner type and owner, its entryinorg, the bill's out organization and
     * the org's owner data to ImptValidateHelper.checkOwner. On failure it adds the helper's
     * message as a bill error and returns false.
     */
    private boolean checkByInvData(ExtendedDataEntity dataEntity, DynamicObject entryObj,
                                   List<Object> accountOwners, String billType) {
        DynamicObject billObj = dataEntity.getDataEntity();
        //货主类型
        String outOwnerType = entryObj.getString("outownertype");
        DynamicObject outOwner = entryObj.getDynamicObject("outowner");
        DynamicObject outOrg = billObj.getDynamicObject("outorg");
        DynamicObject reqOrg = entryObj.getDynamicObject("entryinorg");
        Boolean isCkSuccess = true;
        //校验调出货主是否正确
        GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg, outOrg, accountOwners, billType);
        isCkSuccess = ckOutOwnerRes.getIsVaild();
        if (!isCkSuccess) {
            String errMsg = ckOutOwnerRes.getValResult();
            addErrorMessage(dataEntity, errMsg);
            return false;
        }
        return true;
    }

    /**
     * Returns a map holding isSuccess and, on failure, errMsg. The checks run in order (null out
     * org, out-org permission, then the transtype rule), and the first failure is returned. For
     * example, transtype "A" with out org 100 and no in org gives in id 0; since 100 differs from
     * 0, it fails. Any other transtype fails when both ids are 100.
     */
    private Map<String, Object> checkOrg(DynamicObject outOrg, DynamicObject org, String transType) {
        Map<String, Object> checkResult = new HashMap<>(16);
        if (outOrg == null) {
            // 调出组织不能为空
            String errMsg = ResManager.loadKDString("请录入调出组织。",
                    "TransDirImptValidator_1", "scmc-im-opplugin", new Object[0]);
            checkResult.put("isSuccess", Boolean.FALSE);
            checkResult.put("errMsg", errMsg);
            return checkResult;
        }
        Long outOrgId = outOrg.getLong("id");
        String outOrgNum = outOrg.getString("number");
        Long inOrgId = org == null ? 0L : org.getLong("id");
        String inOrgNum = org == null ? "" : org.getString("number");

        // The permitted list is copied into a set on each call for the contains lookup.
        Set<Long> perOrgIdSet = new HashSet<>(this.hasPermissionOrgs);
        if (!perOrgIdSet.contains(outOrgId)) {
            // 出库组织【%s】输入有误，请输入有权限的库存组织。
            String errMsg = String.format(ResManager.loadKDString("出库组织【%s】输入有误，请输入有权限的库存组织。",
                    "TransDirImptValidator_2", "scmc-im-opplugin", new Object[0]), outOrgNum);
            checkResult.put("isSuccess", Boolean.FALSE);
            checkResult.put("errMsg", errMsg);
            return checkResult;
        }

        if ("A".equals(transType)) {
            if (!outOrgId.equals(inOrgId)) {
                // 组织内调拨的出库组织【%1s】必须与入库组织【%2s】保持一致。
                String errMsg = String.format(ResManager.loadKDString("组织内调拨的出库组织【%1s】必须与入库组织【%2s】保持一致。",
                        "TransDirImptValidator_3", "scmc-im-opplugin", new Object[0]),
                        outOrgNum, inOrgNum);
                checkResult.put("isSuccess", Boolean.FALSE);
                checkResult.put("errMsg", errMsg);
                return checkResult;
            }
        } else {
            if (outOrgId.equals(inOrgId)) {
                // 组织内调拨的出库组织【%1s】与入库组织【%2s】不能相同。
                String errMsg = String.format(ResManager.loadKDString("组织内调拨的出库组织【%1s】与入库组织【%2s】不能相同。",
                        "TransDirImptValidator_4", "scmc-im-opplugin", new Object[0]), outOrgNum, inOrgNum);
                checkResult.put("isSuccess", Boolean.FALSE);
                checkResult.put("errMsg", errMsg);
                return checkResult;
            }
        }
        checkResult.put("isSuccess", Boolean.TRUE);
        return checkResult;
    }

    /**
     * 获取当前用户有权限且已启用的库存组织
     */
    public static Map<String, List<Long>> getHasPermissionOrgs(String formId, String appId) {
        // Builds a map with at most one key, the current user id, listing the ids returned by
        // NewInvOrgHelper.getHasPermissionAndStartedInvOrg. A null or empty result gives an empty
        // map. Each id is parsed from its string form with Long.valueOf, which throws on a
        // non-numeric value.
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        Map<String, List<Long>> userToPermissOrgs = new HashMap<>();
        List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId, appId);
        if (hasPermissionOrgs != null && !hasPermissionOrgs.isEmpty()) {
            for (Map<String, String> orgData : hasPermissionOrgs) {
                // The list is created on the first org, so the key exists only when at least one
                // org was returned.
                if (!userToPermissOrgs.containsKey(currUserId)) {
                    userToPermissOrgs.put(currUserId, new ArrayList<>(10));
                }
                Long pOrgId = Long.valueOf(orgData.get("id"));
                userToPermissOrgs.get(currUserId).add(pOrgId);
            }
            return userToPermissOrgs;
        }
        return new HashMap<>();
    }

    /**
     * Sets an error only when a department is given, the org's department list is known, and the
     * list lacks that department. For example, with deptIds [10, 20] a department with id 30
     * fails, while a null department or a null list passes.
     */
    private GeneralValResultInfo checkDept(List<Long> deptIds, DynamicObject org, DynamicObject dept) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        // A missing org leaves an empty number in the message.
        String orgNum = org == null ? "" : org.getString("number");
        Long deptId = dept == null ? 0L : dept.getLong("id");
        if (dept != null && deptIds != null && !deptIds.contains(deptId)) {
            String deptNum = dept.getString("number");
            // 编码为%1$s的库存组织下不存在库管部门%2$s。
            String errMsg = String.format(
                    ResManager.loadKDString("编码为%1$s的库存组织下不存在库管部门%2$s。",
                            "TransDirImptValidator_5", "scmc-im-opplugin", new Object[0]), orgNum, deptNum);

            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

}
