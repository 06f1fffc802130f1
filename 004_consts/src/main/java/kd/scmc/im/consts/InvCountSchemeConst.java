/*
 * Provides the field keys of the inventory count scheme form and works out, from entity metadata,
 * which balance fields serve as count dimensions. getDymaccModelDimension scans the balance entity
 * named by InvAccConst.getBalTb(), filters and renames its fields, returns a new key set and
 * replaces the static display-name map as a side effect. getDymaccModelDimensionExcludeQty and
 * getDymaccModelDimensionMapExcludeQty call it first and then drop the quantity keys; the second
 * relies on the map that call has just rebuilt. getDymaccModelDimensionExcludeLotNum works on its
 * own, from the balance update rules of im_otherinbill and im_otheroutbill.
 */
package kd.scmc.im.consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The only mutable state is MAP_DYMACC_MODEL_DIMENSION. It is null until getDymaccModelDimension
 * first runs, and each run assigns a brand-new map, so a caller holding the old map does not see
 * later runs.
 */
public class InvCountSchemeConst {

    /**
     * ====================排除账面数量按账取数逻辑自定义维度=========================
     */
    // 维度字段与显示名称的对应关系
    private static Map<String, LocaleString> MAP_DYMACC_MODEL_DIMENSION = null;
    // 排除数量字段
    private static final String[] DYMACC_EXCLUDEFIELD = { "lockbaseqty", "lockqty", "lockqty2nd", "lockqty3rd",
            "avbbaseqty", "avbqty", "avbqty2nd", "avbqty3rd", "qty3rd", "unit3rd", "lot", "materialname", "keycol" };
    // 排除快照的字段
    private static final String[] BALRECANDSENDFIELD = new String[] { "0 as outqty", "0 as outbaseqty", "0 as outqty2nd",
            "0 as inqty", "0 as inbaseqty", "0 as inqty2nd", "bgnqty", "bgnbaseqty", "bgnqty2nd" };
    // 收发数量字段
    private static final String[] RECANDSENDFIELD = new String[] { "outqty", "outbaseqty", "outqty2nd", "inqty",
            "inbaseqty", "inqty2nd" };

    /**
     * Quantity keys in the form getDymaccModelDimension emits: qty and baseqty keep their names
     * and qty2nd becomes qtyunit2nd, so removing these three strips those quantities from its
     * output.
     */
    private static final String[] QTYFILEDS = { "qty", "baseqty", "qtyunit2nd" };

    public static final String ORG = "org";
    public static final String QUERYCOUNTBILL = "querycountbill";// 引入盘点计划
    public static final String DEFAULTVALUE = "defaultvalue";// 盘点数量默认取值
    public static final String DEFAULTVALUE_ZERO = "B";// 零
    public static final String DEFAULTVALUE_QTY = "A";// 账面数量

    public static final String SCHEMENAME = "schemename";// 方案名称
    public static final String COUNTZEROINV = "countzeroinv";// 盘点零库存
    public static final String COUNTTYPE = "counttype";// 生成方式
    public static final String DIMENSIONENTITY = "dimensionentity";
    public static final String DIMENSION = "dimension";
    public static final String WAREHOUSE = "warehouse";// 仓库
    public static final String LOCATION = "location";// 货位
    public static final String MATERIAL = "material";// 物料
    public static final String BACKUPCONDITION = "backupcondition";// 快照方式
    public static final String BACKUPCONDITION_ENDDATEINVACC = "enddateinvacc";// 结帐日期账面快照方式
    public static final String BACKUPCONDITION_INVACC = "invacc";// 实时账面快照方式
    public static final String ENDDATE = "enddate";
    public static final String EXCLUDEENDDATE = "excludeenddate";
    public static final String ACCESSNODE = "accessnode";// 抽盘点时点
    public static final String ACCESSNODE_START = "start";// 开始盘点时
    public static final String ACCESSNODE_END = "end";// 结束盘点时
    public static final String FILTERSTRINGTAG = "filterstring_tag";
    public static final String FILTERGRIDAP = "filtergridap";
    /**
     * Its codes A and B are the same letters DEFAULTVALUE uses, so a bare A or B means something
     * only together with the field it was read from.
     */
    public static final String COMPLETESTATUS = "completestatus"; // 盘点完成后
    public static final String FINISHED = "B";// 盘点已完成
    public static final String UNFINISHED = "A"; // 继续盘点
    public static final String FREEZEOUTIN = "freezeoutin";// 盘点过程中冻结出入库
    public static final String ENABLECHECK = "enablecheck";// 允许确认
    public static final String NOGENOTHERINOUT = "nogenotherinout";// 生成盘盈盘亏单
    public static final String MULORG = "mulorg";
    public static final String GENCOUNTSTATUS = "gencountstatus";// 状态

    private static final String[] INVBALANCEDIMENSIONFIELD = { "owner", "warehouse", "location", "keepertype", "auxpty",
            "keeper", "invstatus", "baseunit", "unit", "unit2nd", "producedate", "expirydate", "invtype", "project",
            "lotnumber", "org", "material", "ownertype" };

    /**
     * Returns the shared static array, not a copy, so writing into the result changes what every
     * later caller gets; the three getters below work the same way.
     */
    public static String[] getInvbalanceDimensionField() {
        return INVBALANCEDIMENSIONFIELD;
    }

    /**
     * The entries are select expressions. The six receive and send quantities become the literal 0
     * under aliases that match the names in RECANDSENDFIELD, and the three bgn quantities are
     * selected as they are.
     */
    public static String[] getBalrecAndSendfield() {
        return BALRECANDSENDFIELD;
    }

    public static String[] getRecandsendfield() {
        return RECANDSENDFIELD;
    }

    public static String[] getQtyfileds() {
        return QTYFILEDS;
    }

    /**
     * Takes the fresh set from getDymaccModelDimension and removes qty, baseqty and qtyunit2nd.
     * The order of the returned array follows HashSet iteration, and the static map refreshed by
     * that call still holds the removed keys.
     */
    public static String[] getDymaccModelDimensionExcludeQty() {
        Set<String> setFileds = getDymaccModelDimension();
        // 排除数量字段
        for (String removeFiled : QTYFILEDS) {
            setFileds.remove(removeFiled);
        }
        return setFileds.toArray(new String[0]);
    }

    /**
     * Builds a new map from bill entity number to column names, for im_otheroutbill and
     * im_otherinbill only. For each of these it walks the values of the rule's getTargetSrcColMap.
     * It keeps a value when its full source name contains billentry and it is neither a quantity
     * key nor lotnumber, producedate, expirydate or warehouse. An entity with no enabled rule gets
     * no entry.
     */
    public static Map<String, List<String>> getDymaccModelDimensionExcludeLotNum() {
        Map<String, List<String>> DYMACC_MODEL_DIMENSION_EXCLUDELOTNUM = new HashMap<String, List<String>>(16);
        List<String> qtyFields = Arrays.asList(QTYFILEDS);
        // 排除批号、生产日期、有效期、仓库（统一管理）
        List<String> excludeFields = Arrays.asList("lotnumber", "producedate", "expirydate", "warehouse");
        List<UpdateRule> rules = BalanceUpdateManager.loadUpdateRule(InvAccConst.getBalTb());
        for (UpdateRule rule : rules) {
            String entityNumber = rule.getEntityNumber();
            // Disabled rules are skipped, and once an entity has a list any later rule for it is
            // ignored, so the first enabled rule wins.
            if (!rule.isEnable() || DYMACC_MODEL_DIMENSION_EXCLUDELOTNUM.containsKey(entityNumber)) {
                continue;
            }
            if ("im_otheroutbill".equals(entityNumber)
                    || "im_otherinbill".equals(entityNumber)) {
                Map<String, String> targetSrcColMap = rule.getTargetSrcColMap();
                Map<String, String> srcColFullNameMap = rule.getSrcColFullNameMap();
                List<String> fieldList = new ArrayList<String>(16);

                for (Map.Entry<String, String> tarCol : targetSrcColMap.entrySet()) {
                    String tarColValue = tarCol.getValue();
                    String srcFullName = srcColFullNameMap.get(tarColValue);
                    // 跳过排除的字段
                    if (excludeFields.contains(tarColValue)) {
                        continue;
                    }
                    // qty is dropped even when it comes from billentry. A kept value is added once
                    // for each map entry, so a value mapped to two targets appears twice.
                    if (srcFullName.contains("billentry") && !qtyFields.contains(tarColValue)) {
                        fieldList.add(tarColValue);
                    }
                }
                // The list is put even when it is empty, so an entity whose rule yields no columns
                // still maps to an empty list.
                DYMACC_MODEL_DIMENSION_EXCLUDELOTNUM.put(entityNumber, fieldList);
            }
        }
        return DYMACC_MODEL_DIMENSION_EXCLUDELOTNUM;
    }

    public static Map<String, LocaleString> getDymaccModelDimensionMapExcludeQty() {
        // This call is made only to rebuild the static map, and its returned set is discarded;
        // without it the map read below could still be null. The result is a new map owned by the
        // caller.
        getDymaccModelDimension();
        Map<String, LocaleString> MAP_DYMACC_MODEL_DIMENSION_EXCLUDEQTY = new HashMap<String, LocaleString>(
                MAP_DYMACC_MODEL_DIMENSION.size());
        for (Map.Entry<String, LocaleString> entry : MAP_DYMACC_MODEL_DIMENSION.entrySet()) {
            Set<String> set = new HashSet<String>(Arrays.asList(QTYFILEDS));
            String key = entry.getKey();
            if (set.contains(key)) {// 排除数量字段
                continue;
            }
            MAP_DYMACC_MODEL_DIMENSION_EXCLUDEQTY.put(key, entry.getValue());
        }
        return MAP_DYMACC_MODEL_DIMENSION_EXCLUDEQTY;
    }

    /**
     * Returns a new set of dimension keys and replaces MAP_DYMACC_MODEL_DIMENSION with matching
     * key-to-display-name pairs; every add below is paired with a put, so the set and map hold the
     * same keys after a run.
     */
    public static Set<String> getDymaccModelDimension() {
        // 业务交易实体
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb());
        BalanceTB bal = BalanceTB.getBalanceTB(InvAccConst.getBalTb());
        Set<String> colsByDataType = bal.getColsByDataType(new BizDataType[] { BizDataType.MT });
        // 维度集合
        Map<String, IDataEntityProperty> allFileds = dataEntityType.getAllFields();
        Set<String> DYMACC_MODEL_DIMENSION = new HashSet<String>(allFileds.size());
        // 排除字段
        Set<String> setExcludeFileds = new HashSet<String>(Arrays.asList(DYMACC_EXCLUDEFIELD));
        // 显示维度
        MAP_DYMACC_MODEL_DIMENSION = new HashMap<String, LocaleString>(
                allFileds.size() - DYMACC_EXCLUDEFIELD.length);

        for (Map.Entry<String, IDataEntityProperty> entry : allFileds.entrySet()) {
            String key = entry.getKey();
            // Excluded names, and the columns the balance table reports for BizDataType.MT, are
            // removed before any other check.
            if (setExcludeFileds.contains(key) || colsByDataType.contains(key)) {
                continue;
            }
            // A field must also exist on im_invcountbill. The exceptions are lotnum, qty2nd and
            // updatetime, which are kept whether or not that entity has them.
            boolean existField = isExistField(EntityMetadataCache.getDataEntityType("im_invcountbill"),
                    key);
            if (!existField && !("lotnum".equals(key) || "qty2nd".equals(key) || "updatetime".equals(key))) {
                continue;
            }

            // The three exempt fields are stored renamed: lotnum as lotnumber, qty2nd as
            // qtyunit2nd and updatetime as biztime, each with the balance field's own display
            // name.
            if ("lotnum".equals(key)) {
                DYMACC_MODEL_DIMENSION.add("lotnumber");
                MAP_DYMACC_MODEL_DIMENSION.put("lotnumber", entry.getValue().getDisplayName());
            } else if ("qty2nd".equals(key)) {
                DYMACC_MODEL_DIMENSION.add("qtyunit2nd");
                MAP_DYMACC_MODEL_DIMENSION.put("qtyunit2nd", entry.getValue().getDisplayName());
            } else if ("updatetime".equals(key)) {
                DYMACC_MODEL_DIMENSION.add("biztime");
                MAP_DYMACC_MODEL_DIMENSION.put("biztime", entry.getValue().getDisplayName());
            } else {
                // Any other field keeps its key; for example, material is added as material if
                // both entities have it and it is not excluded.
                DYMACC_MODEL_DIMENSION.add(key);
                MAP_DYMACC_MODEL_DIMENSION.put(key, entry.getValue().getDisplayName());
            }
        }

        return DYMACC_MODEL_DIMENSION;
    }

    /**
     * Casts to EntityType, so the argument must be an EntityType. Returns true exactly when
     * findProperty finds a property of that name.
     */
    public static boolean isExistField(IDataEntityType entityType, String fieldName) {
        boolean isExist = false;
        IDataEntityProperty dataEntiryProperty = ((EntityType) entityType).findProperty(fieldName);
        if (dataEntiryProperty != null) {
            isExist = true;
        }
        return isExist;
    }
}
