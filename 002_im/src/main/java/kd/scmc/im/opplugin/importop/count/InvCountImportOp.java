/*
 * Imports inventory count bills in update mode: it checks the bill and its second-count checker,
 * then turns the warehouse keeper, counter and second-count checker codes of each row into base
 * data ids before the batch import save runs. Codes from all rows are resolved once per
 * organisation into the shared bizOperatorMap, keyed both by the bare operator code and by the
 * operator code joined to the group code. The per-field passes then read that map. Rows whose
 * codes match nothing are logged as failures and dropped from the list, so caching must run before
 * the passes, and the save only sees the rows that remain.
 */
package kd.scmc.im.opplugin.importop.count;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description 盘点表-引入插件
 */
public class InvCountImportOp extends BatchImportPlugin {

    /**
     * [key]: 操作员编码 或 操作员编码_操作员组编码
     * [value]:<[key]:操作员ID, [value]:库管组ID>
     */
    private Map<String, Map<Object, Object>> bizOperatorMap = new HashMap<String, Map<Object, Object>>();

    /**
     * The steps run in a fixed order. The checker check and the cache fill come before
     * beforeImportBill, which reads bizOperatorMap and may remove rows from rowdatas. When every
     * row has been removed, null is returned instead of calling the parent save.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 获取引入方式
        Map<String, Object> option = ctx.getOption();
        String importType = (String) option.get("importtype"); // override:覆盖
        // Any other import type, including a missing option, stops the whole import with an
        // exception before any row is touched.
        if (!"override".equals(importType)) {
            throw new KDBizException(ResManager.loadKDString("盘点表只允许更新引入", "InvCountImportOp_0", "scmc-im-opplugin"));
        }

        // 预校验复盘：复盘人录入校验
        checkChecker2nd(rowdatas, logger);
        // 缓存基础资料
        cacheBaseData(rowdatas, logger);
        // 预加工单据数据
        beforeImportBill(rowdatas, logger);
        if (rowdatas.isEmpty()) {
            return null; // 已全部失败，中断执行
        }
        // 继续保存
        return super.save(rowdatas, logger);
    }

    /**
     * 预校验复盘：复盘人录入校验
     * @param rowdatas
     * @param logger
     */
    private void checkChecker2nd(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Only the first row's bill number and checker2nd are examined here; the other rows are
        // not looked at.
        Object billnoObj = rowdatas.get(0).getData().get("billno");
        if (null == billnoObj) {
            throw new KDBizException(ResManager.loadKDString("请输入单据编码", "InvCountImportOp_1", "scmc-im-opplugin"));
        }
        String billno = (String) rowdatas.get(0).getData().get("billno");
        QFilter filter = new QFilter("billno", "=", billno);
        // Only the enablecheck field of the bill with this number is fetched; no match throws for
        // the whole import rather than failing a single row.
        DynamicObject invcountBill = BusinessDataServiceHelper.loadSingleFromCache(
            "im_invcountbill", "enablecheck", filter.toArray());
        if (null == invcountBill) {
            throw new KDBizException(ResManager.loadKDString("单据编码不存在", "InvCountImportOp_2", "scmc-im-opplugin"));
        }
        Boolean enableCheck = (Boolean) invcountBill.get("enablecheck");
        Object checker2nd = rowdatas.get(0).getData().get("checker2nd");
        // The import is rejected only when second counting is enabled and the first row has no
        // checker2nd value at all; a checker2nd map whose code is empty still passes this check.
        if (enableCheck && checker2nd == null) {
            throw new KDBizException(ResManager.loadKDString("盘点表已开启复盘，请输入复盘人", "InvCountImportOp_3", "scmc-im-opplugin"));
        }
    }

    /**
     * 缓存基础资料
     * @param datas
     * @param logger
     */
    protected void cacheBaseData(List<ImportBillData> datas, ImportLogger logger) {
        // 业务操作员: 操作员,复盘人,盘点人,库管员
        cacheOperator(datas);
    }

    /**
     * 缓存业务操作员数据
     * @param datas
     */
    private void cacheOperator(List<ImportBillData> datas) {
        // 获取操作员/操作员组编码
        Set<Object> bizOperatorNums = new HashSet<Object>(16);
        // Operator, counter and second checker codes share one set because all three are looked up
        // as members of operator groups in the same way; group and org codes are kept apart.
        Set<Object> bizOpergrpnumbers = new HashSet<Object>(16);
        Set<Object> orgNumbers = new HashSet<>(16);
        Iterator<ImportBillData> iterator = datas.iterator();
        while (iterator.hasNext()) {
            ImportBillData importData = iterator.next();
            JSONObject jO = importData.getData();
            // 操作员
            Map<String, Object> operator = (Map<String, Object>) jO.get("operator");
            // Each field map names, in importprop, the key that holds the code, defaulting to
            // "number". For example, {importprop:"number", number:"E01"} adds "E01", while a map
            // without that key adds nothing.
            if (operator != null && operator.get(operator.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(operator.get(operator.getOrDefault("importprop", "number")));
            }
            // 操作员组
            Map<String, Object> operatorGroup = (Map<String, Object>) jO.get("operatorgroup");
            if (operatorGroup != null && operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")) != null) {
                bizOpergrpnumbers.add(operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")));
            }
            // 盘点人
            Map<String, Object> checker = (Map<String, Object>) jO.get("checker");
            if (checker != null && checker.get(checker.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(checker.get(checker.getOrDefault("importprop", "number")));
            }
            // 复盘人
            Map<String, Object> checker2nd = (Map<String, Object>) jO.get("checker2nd");
            if (checker2nd != null && checker2nd.get(checker2nd.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(checker2nd.get(checker2nd.getOrDefault("importprop", "number")));
            }
            //业务操作员是关联组织的
            Map<String, Object> orgMap = (Map<String, Object>) jO.get("org");
            // Org codes only decide which organisations' base data filters the operator lookup
            // runs under.
            if (orgMap != null && orgMap.get(orgMap.getOrDefault("importprop", "number")) != null) {
                orgNumbers.add(orgMap.get(orgMap.getOrDefault("importprop", "number")));
            }
        }

        // Every org named by the rows is loaded, and operators are cached under each org's base
        // data filter. With no matching org nothing is cached, so every row with an operator code
        // later fails as unmatched.
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter("number", "in", orgNumbers).toArray());
        for (DynamicObject org : orgs.values()) {
            cache4BizOperator(bizOperatorNums, bizOpergrpnumbers, org.getLong("id"));
        }
    }

    /**
     * All three passes share the "operatorgroup" field and run in this order, so later passes see
     * the group as earlier ones left it. The operator pass removes the group from a row without an
     * operator code, and fills it with only an id when the row had none. An id-only group adds no
     * group code to the lookup key.
     */
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 业务操作员处理: 操作员,复盘人,盘点人,库管员
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger);
        // The counter pass also removes the group from any row without a counter code; the
        // second-checker pass never removes it.
        update4BizOperator(rowdatas, "checker", "operatorgroup", logger);
        update4BizOperator(rowdatas, "checker2nd", "operatorgroup", logger);

        // 引入单据待绑定数据
        for (ImportBillData rowdata : rowdatas) {
            // Runs only on rows that survived the operator passes.
            this.importCountBindData(rowdata);
            // 头赋值
            this.initHeadData(rowdata.getData());
        }
    }

    /**
     * Overwrites any billstatus and billcretype values the import template supplied, on every
     * remaining row.
     */
    protected void initHeadData(JSONObject data) {
        // 单据状态
        data.put("billstatus", "A");
        // 单据来源
        data.put("billcretype", "1");
    }

    /**
     * 引入单据待绑定数据：将分录记录重新写回单据
     * @param rowdata
     */
    private void importCountBindData(ImportBillData rowdata) {
        JSONObject data = rowdata.getData();
        // 获取模板映射完成的分录记录
        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        data.put("billentry", listData);
    }

    /**
     * 业务操作员处理：
     * 1、操作员在组织是否存在，不存在导入失败
     * 2、操作员与操作员组不在同一条分录中导入失败
     *
     * @param rowdatas
     * @param logger
     */
    protected void update4BizOperator(List<ImportBillData> rowdatas, String bizOperatorKey, String bizOperatorGroupKey, ImportLogger logger) {
        // 生成错误提示头：操作员/操作员组
        String operatorName = "";
        // The labels only feed the error messages; an unknown key leaves the label empty instead
        // of failing.
        switch (bizOperatorKey) {
            case "operator": operatorName = ResManager.loadKDString("库管员", "InvCountImportOp_4", "scmc-im-opplugin"); break;
            case "checker": operatorName = ResManager.loadKDString("盘点人", "InvCountImportOp_5", "scmc-im-opplugin"); break;
            case "checker2nd": operatorName = ResManager.loadKDString("复盘人", "InvCountImportOp_6", "scmc-im-opplugin"); break;
            default: break;
        }
        String operatorGroupName = "";
        switch (bizOperatorGroupKey) {
            case "operatorgroup": operatorGroupName = ResManager.loadKDString("库管组", "InvCountImportOp_7", "scmc-im-opplugin"); break;
            default: break;
        }

        // 设置操作员参数
        Iterator<ImportBillData> rowIterator = rowdatas.iterator();
        while (rowIterator.hasNext()) {
            ImportBillData rowdata = rowIterator.next();
            JSONObject data = rowdata.getData();
            // 行号
            int startIndex = rowdata.getStartIndex();
            //单据编号
            String billNo = (String) data.get("billno");
            // 操作员/操作员组
            Map<String, Object> bizOperator = (Map<String, Object>) data.get(bizOperatorKey);
            Map<String, Object> bizOperatorgroup = (Map<String, Object>) data.get(bizOperatorGroupKey);
            // 操作员为空时结束处理
            if (bizOperator == null || bizOperator.get(bizOperator.getOrDefault("importprop", "number")) == null) {
                // 非复盘人时移除操作员组
                if (bizOperatorgroup != null && !"checker2nd".equals(bizOperatorKey)) {
                    // A row without a code for this field is kept, not failed; dropping the group
                    // here makes later passes build their key from the bare code.
                    data.remove(bizOperatorGroupKey);
                }
                // Skips only this row when it has no code for this operator field.
                continue;
            }
            // Example: code "E01" with group code "G1" gives key "E01_G1", which matches only a
            // valid entry of group G1. Without a group code the key is "E01", which matches
            // whatever entry was cached last for that code across all loaded groups and orgs.
            String key = (String) bizOperator.get(bizOperator.getOrDefault("importprop", "number"));

            // 操作员，操作员组是组合校验
            Map<String, Object> bizOpergrp = (Map<String, Object>) data.get(bizOperatorGroupKey);
            // A missing group becomes an empty map, so the code lookup below yields null and the
            // key stays the bare code. That empty map is also what later lets the operator pass
            // fill in the group.
            bizOpergrp = (bizOpergrp == null) ? new HashMap<String, Object>(1) : bizOpergrp;
            String bizOperGrpNum = (String) bizOpergrp.get(bizOpergrp.getOrDefault("importprop", "number"));
            if (bizOperGrpNum != null) {
                key += "_" + bizOperGrpNum;
            }
            Map<Object, Object> pkValueMap = bizOperatorMap.get(key);
            // 未找到对应的操作员组与操作员
            if (pkValueMap == null) {
                String erroInfo = "";
                // Counters and second checkers get a message that the person is invalid or not in
                // an inventory-type group; the keeper gets a keeper/group mismatch message
                // instead.
                if ("checker".equals(bizOperatorKey) || "checker2nd".equals(bizOperatorKey)) {
                    erroInfo = String.format(ResManager.loadKDString("单据:【%1s】:%2s %3s 失效或者所属业务组类型不是库管组", "InvCountImportOp_8", "scmc-im-opplugin"),
                        billNo, operatorName, key);
                } else {
                    erroInfo = String.format(ResManager.loadKDString("单据:【%1s】:%2s和%3s不匹配", "InvCountImportOp_9", "scmc-im-opplugin"),
                        billNo, operatorName, operatorGroupName);
                }
                // The failed row is logged against its start index and removed through the
                // iterator, so it reaches neither the later passes nor the save.
                logger.log(startIndex, erroInfo).fail();
                rowIterator.remove();
                continue;
            }
            // Each cached value holds exactly one pair, the group entry's key mapped to the
            // group's key, so only the first entry is read.
            Iterator<Map.Entry<Object, Object>> iterator = pkValueMap.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<Object, Object> next = iterator.next();
                // The id written is the primary key of the matching entry row inside the operator
                // group.
                bizOperator.put("id", next.getKey());
                // 库管员：为空则携带上
                if (bizOpergrp.isEmpty() && "operator".equals(bizOperatorKey)) {
                    bizOpergrp.put("id", next.getValue());
                    data.put(bizOperatorGroupKey, bizOpergrp);
                }
            }
        }
    }

    /**
     * 获取业务操作员Map
     * @param bizOperatorNums
     * @param bizOpergrpnumbers
     */
    protected void cache4BizOperator(Set<Object> bizOperatorNums, Set<Object> bizOpergrpnumbers, Long orgId) {
        // With no operator codes no query is made; the set is the same for every org, so each call
        // returns here alike.
        if (bizOperatorNums.isEmpty()) {
            return;
        }
        // 构建查询条件
        String bizGroupType = OperatorGrpTypeEnum.INVENTORYGRP.getValue(); // 业务组类型:库存管理组
        Map<Object, DynamicObject> bizOperatorGrps = null;
        // The filters combine: operator code in the set, group number among the given group codes
        // when any exist, visible to this org by base data rules, inventory group type, and enable
        // equal to "1".
        QFilter operFilter = new QFilter("entryentity.operatornumber", "in", bizOperatorNums);
        QFilter bizGroupTypeF = new QFilter("operatorgrouptype", "=", bizGroupType);// 业务组类型
        QFilter enableFilter = new QFilter("enable", "=", "1");//数据状态

        // When no row gave a group code, groups of any number qualify.
        if (!bizOpergrpnumbers.isEmpty()) {
            operFilter.and("number", "in", bizOpergrpnumbers);
        }
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        // 查询操作员组信息
        bizOperatorGrps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
            "id,number,createorg,"
                + "entryentity.id,entryentity.operatornumber,entryentity.invalid",
            new QFilter[] {operFilter, qFilter,bizGroupTypeF,enableFilter});
        for (DynamicObject bizOperatorGrp : bizOperatorGrps.values()) {
            String grpNum = bizOperatorGrp.getString("number");
            DynamicObjectCollection entryentity = bizOperatorGrp.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                boolean invalid = entry.getBoolean("invalid");
                // Invalid entries produce no key, so a row naming that operator later fails as
                // unmatched.
                if (invalid) {
                    continue;// 跳过失效的操作员
                }
                String operatorNum = entry.getString("operatornumber");
                // Each valid entry is stored twice, as "E01_G1" and as "E01", sharing one map.
                // Because puts overwrite, the bare code ends up pointing at the last group
                // iterated, and a later org's call can replace keys set by an earlier one.
                String key = operatorNum + "_" + grpNum;
                Map<Object, Object> pkValueMap = new HashMap<>(1);
                pkValueMap.put(entry.getPkValue(), bizOperatorGrp.getPkValue());
                // 存入缓存中
                bizOperatorMap.put(key, pkValueMap);
                bizOperatorMap.put(operatorNum, pkValueMap);
            }
        }
    }
}
