/*
 * Fills the department, operator and operator group on each bill after a conversion, using the
 * bill's organisation and the current user. For each bill with an org, the department is resolved
 * from the org's administrative relations. Next come the enabled inventory-type operator groups
 * usable by that org, then the current user's valid operator record within those groups, and
 * finally that operator's own group. A single cache map lives for one afterConvert call and is
 * shared across all bills, so repeated orgs and group sets are queried once. Bills with no org are
 * left unchanged.
 */
package kd.scmc.im.formplugin.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.im.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.enums.InvalidEnum;

public class WarehouseMgDataInitBotpPlugin extends AbstractConvertPlugIn {


    /**
     * 自定义转单扩展
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 用于缓存数据
        Map cacheMap = new HashMap<>(16);

        // 获取单据的entity实体
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only the main entity objects of the target are processed.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        // 自定义转单扩展，补齐下推的字段的值
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // 业务字段赋值
            initBizDataByOrg(bill, cacheMap);
        }
    }

    /**
     * 根据单据组织初始化业务相关数据
     *
     * @param billEntry 单据
     * @param cacheMap  缓存集合
     */
    private void initBizDataByOrg(DynamicObject billEntry, Map cacheMap) {
        // 获取单据组织
        DynamicObject org = billEntry.getDynamicObject("org");
        // With no org, nothing is set, not even the department.
        if (org != null) {
            // 单据组织ID
            Long orgId = (Long) org.getPkValue();
            // 初始化部门
            initDept(orgId, billEntry);
            // 当前用户
            long userId = UserServiceHelper.getCurrentUserId();
            // 执行业务组类型
            String operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue();
            // The key joins org id and group type, so each org keeps its own cached group list.
            String operatorGroupCacheKey = orgId + operatorGrpType + "_getOperatorGroupData";
            // 根据组织+类型获取 执行业务组
            Map<Object, DynamicObject> map = getOperatorGroupData(cacheMap, orgId, operatorGrpType, operatorGroupCacheKey);
            // 按 用户Id + 执行业务组 获取 操作员
            String operatorCacheKey = userId + JSONObject.toJSONString(map.keySet()) + "_getOperator";
            // The operator key built above holds the group ids as JSON, so the same user with an
            // identical group set reuses the cached operator. An empty group map skips the
            // operator lookup and leaves the operator fields as mapped.
            if (map.size() != 0) {
                DynamicObject operator = getOperator(cacheMap, userId, map, operatorCacheKey);
                // 获取到操作员后 按操作员 获取执行业务组
                if (operator != null) {
                    // 操作员
                    billEntry.set("operator_id", operator.getPkValue());
                    // 操作员所属执行业务组
                    DynamicObject operatorGroup = getOperatorGroup(operator);
                    // A group id of null is written when no group record comes back for the
                    // operator's group id.
                    Object operatorGroupId = operatorGroup == null ? null : operatorGroup.getPkValue();
                    billEntry.set("operatorgroup_id", operatorGroupId);
                }
            }
        }
    }

    /**
     * 按 用户Id + 执行业务组 从缓存中获取操作员
     *
     * @param cacheMap    缓存集合
     * @param userId      用户ID
     * @param map         执行业务组集合
     * @param operatorKey 缓存键值 用户ID+执行业务组
     * @return DynamicObject 操作员
     */
    private DynamicObject getOperator(Map cacheMap, long userId, Map<Object, DynamicObject> map,
                                      String operatorKey) {
        DynamicObject operator;
        // containsKey is used instead of a null check on get, so a null result (no operator found)
        // is cached too and not queried again.
        if (cacheMap.containsKey(operatorKey)) {
            // 从缓存中获取操作员
            operator = (DynamicObject) cacheMap.get(operatorKey);
        } else {
            // 缓存中没有从数据库获取操作员
            operator = getOperatorDb(userId, map);
            // The stored value may be null, meaning no operator matched this user and group set.
            cacheMap.put(operatorKey, operator);
        }

        return operator;
    }

    /**
     * 按 单据上维护的组织ID + 类型 从缓存中获取执行业务组
     *
     * @param cacheMap    缓存集合
     * @param orgId       组织ID
     * @param operatorGrpType   执行业务组类型
     * @param operatorGroupKey 缓存键值 组织ID+执行业务组类型
     * @return Map<Object, DynamicObject> 执行业务组集合(获取都是对象)
     */
    private Map<Object, DynamicObject> getOperatorGroupData(Map cacheMap, Long orgId, String operatorGrpType,
                                                            String operatorGroupKey) {
        // Same cache pattern as getOperator, keyed by org and group type.
        Map<Object, DynamicObject> map;
        // 按 组织ID+业务组 获取组织的业务组
        if (cacheMap.containsKey(operatorGroupKey)) {
            // 从缓存中获取执行业务组
            map = (Map<Object, DynamicObject>) cacheMap.get(operatorGroupKey);
        } else {
            // 缓存中没有从数据库获取执行业务组
            map = getOperatorGroupDbData(orgId, operatorGrpType);
            //组织下的业务组存入缓存。（最大可能复用）
            cacheMap.put(operatorGroupKey, map);
        }
        return map;
    }

    /**
     * 根据操作员 获取操作员所属执行业务组
     *
     * @param operator 操作员
     * @return DynamicObject 执行业务组
     */
    private DynamicObject getOperatorGroup(DynamicObject operator) {
        // 查询操作组信息
        QFilter qFilterOperatorId = new QFilter("id", QCP.equals, operator.getLong("operatorgrpid"));
        // Looks the group up by the operatorgrpid stored on the operator record.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_operatorgroup",
                " id,name,number,enable,operatorgrouptype,createorg",
                new QFilter[]{qFilterOperatorId});
    }

    /**
     * 从数据库中获取操作员
     *
     * @param userId 用户ID
     * @param map    执行业务组集合
     * @return DynamicObject 操作员
     */
    private DynamicObject getOperatorDb(long userId, Map<Object, DynamicObject> map) {
        // An operator matches only if it belongs to one of the org's groups, points to the given
        // user and is not invalid; the map keys are the group ids.
        QFilter qFilterOperatorGrp = new QFilter("operatorgrpid", QCP.in, map.keySet());
        QFilter qFilterUserId = new QFilter("operatorid", QCP.equals, userId);
        QFilter qFilterInvalid = new QFilter("invalid", QCP.equals, InvalidEnum.NO.getValue());
        return BusinessDataServiceHelper.loadSingleFromCache("bd_operator",
                "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
                new QFilter[]{qFilterOperatorGrp, qFilterUserId, qFilterInvalid});
    }

    /**
     * 从数据库获取执行业务组集合
     *
     * @param orgId     组织ID
     * @param operatorGrpType 业务组类型
     * @return Map<Object, DynamicObject> 执行业务组集合
     */
    private Map<Object, DynamicObject> getOperatorGroupDbData(Long orgId, String operatorGrpType) {
        // The base data filter limits groups to those the org is allowed to use for
        // bd_operatorgroup.
        QFilter qFilterBaseData = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);

        QFilter qFilterGrpType = new QFilter("operatorgrouptype", QCP.equals, operatorGrpType);
        // Only enabled groups of the requested type are kept.
        qFilterGrpType.and("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue());

        // The returned map is keyed by primary key, which is why its key set serves as the group
        // id set elsewhere.
        return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                new QFilter[]{qFilterBaseData,
                        qFilterGrpType});
    }

    /**
     * 初始化部门
     *
     * @param orgId     组织ID
     * @param billEntry 单据
     */
    private void initDept(Long orgId, DynamicObject billEntry) {
        // The first administrative org related to the org is taken as the department.
        List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        Long deptId = null;
        if (deptIds != null && deptIds.size() > 0) {
            // 设置该组织的第一个部门作为部门信息
            deptId = deptIds.get(0);
        } else {
            // Fallback: this lookup only decides whether the org id itself appears among the
            // results, in which case the org serves as its own department.
            deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
            if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
                deptId = orgId;

            }
        }
        // dept_id is written even when null, replacing any department the mapping carried.
        billEntry.set("dept_id", deptId);
    }
}
