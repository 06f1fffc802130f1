/*
 * Fills default values on integration bills and collects error strings instead of throwing.
 * handleIntegrationData first preloads supplier or customer records for the batch. For each bill
 * it then checks the org, business type and inventory scheme. It caches the base currency and
 * exchange-rate table per org, the default line type per business type, and the default in/out
 * inventory types and statuses per scheme. The keys of handleParam choose which handlers run, and
 * their values name the fields written. The caches and the error list live on the instance, so one
 * instance keeps them across calls.
 */
package kd.scmc.im.validator.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.LineTypeHelper;

/**
 * <p>
 * 数据集成-数据处理
 * </p>
 *
 */
public class EASIntegrationHandle {

    private static final Log log = LogFactory.getLog(EASIntegrationHandle.class);

    // 全局错误信息
    private List<String> errorMsg = new ArrayList<String>();

    // 组织的本位币信息 缓存
    private Map<Long, DynamicObject> orgCurrencyInfo = new HashMap<Long, DynamicObject>();

    // 组织的汇率表信息 缓存
    private Map<Long, DynamicObject> orgRateTableInfo = new HashMap<Long, DynamicObject>();

    // 业务类型对应的默认行类型 缓存
    private Map<Long, DynamicObject> bizTypeToLineTypeInfo = new HashMap<Long, DynamicObject>();

    // 库存事务类型对应的默认库存类型和库存状态 缓存
    private Map<Long, Map<String, DynamicObject>> invSchemeToStatusInfo = new HashMap<Long, Map<String, DynamicObject>>();

    // 供应商对应的结算币别缓存
    private Map<Object, DynamicObject> supplierInfo = new HashMap<>();

    // 客户对应的结算币别缓存
    private Map<Object, DynamicObject> customerInfo = new HashMap<>();

    /**
     * 
     * 数据处理的方法入口
     * 
     * @param datas:需要处理的数据
     * @param handleParam:需要额外处理的字段
     * @return 错误信息
     */
    public List<String> handleIntegrationData(List<DynamicObject> datas, Map<String, String> handleParam) {
        // 初始化数据
        initData(datas, handleParam);
        // Bills are handled one at a time. A failed lookup adds a message naming the form and bill
        // number, then moves to the next bill and leaves this bill's fields unset.
        for (DynamicObject data : datas) {
            // 先获取公共的数据
            DynamicObject org = data.getDynamicObject("org");
            DynamicObject bizType = data.getDynamicObject("biztype");
            DynamicObject invScheme = data.getDynamicObject("invscheme");
            if (org == null) {
                this.errorMsg.add(String.format(
                    ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有库存组织信息。",
                        "EASIntegrationHandle_0", "scmc-im-opplugin", new Object[0]),
                    data.getDataEntityType().getName(), data.getString("billno")));
                // A bill without an org, business type or inventory scheme is skipped, and the
                // bills after it are still handled.
                continue;
            }
            // The org, business type and scheme ids are cache keys, so bills that share them
            // trigger each lookup only once per instance.
            Long orgId = (Long)data.getDynamicObject("org").getPkValue();
            if (bizType == null) {
                this.errorMsg.add(String.format(
                    ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有业务类型信息。",
                         "EASIntegrationHandle_8", "scmc-im-opplugin", new Object[0]), data.getDataEntityType().getName(), data.getString("billno")));
                continue;
            }
            Long bizTypeId = (Long)bizType.getPkValue();
            if (invScheme == null) {
                this.errorMsg.add(String.format(
                    ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有库存事务信息。",
                        "EASIntegrationHandle_9", "scmc-im-opplugin", new Object[0]),
                    data.getDataEntityType().getName(), data.getString("billno")));
                continue;
            }
            Long invSchemeId = (Long)invScheme.getPkValue();
            // 判断组织的本位币是否查询过 -- 本位币
            if (!this.orgCurrencyInfo.containsKey(orgId)) {
                // A null result from either currency lookup is not cached, so every later bill of
                // the same org repeats the query and gets the same error.
                Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
                if (map == null) {
                    this.errorMsg.add(String.format(
                        ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的币别信息。",
                            "EASIntegrationHandle_6", "scmc-im-opplugin", new Object[0]),
                        data.getDataEntityType().getName(), data.getString("billno")));
                    continue;
                }
                DynamicObject currency = CurrencyHelper.getCurrency(orgId);
                if (currency == null) {
                    this.errorMsg.add(String.format(
                        ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的币别信息。",
                            "EASIntegrationHandle_6", "scmc-im-opplugin", new Object[0]),
                        data.getDataEntityType().getName(), data.getString("billno")));
                    continue;
                }
                // The currency is cached before the rate table is checked. If the rate table then
                // turns out to be missing, the org still counts as queried. Later bills of that
                // org skip this block, and their error comes from exRateTableHandle instead.
                this.orgCurrencyInfo.put(orgId, currency);
                // 汇率表
                Long exchangeRateTableID = map.get("exchangeRateTableID");
                // 从缓存中获取基础资料
                DynamicObject rateTable = BusinessDataServiceHelper.loadSingleFromCache(exchangeRateTableID,
                    "bd_exratetable", "id,number");
                // 汇率表
                if (rateTable == null) {
                    this.errorMsg.add(String.format(
                        ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的汇率表信息。",
                            "EASIntegrationHandle_7", "scmc-im-opplugin", new Object[0]),
                        data.getDataEntityType().getName(), data.getString("billno")));
                    continue;
                }
                this.orgRateTableInfo.put(orgId, rateTable);
            }
            // 业务类型对应的默认行类型判断是否查询过
            if (!this.bizTypeToLineTypeInfo.containsKey(bizTypeId)) {
                // 行类型
                Long lineTypeId = LineTypeHelper.getDefaultLineType(bizTypeId);
                // A missing line type is not cached, so each bill of that business type repeats
                // the lookup; the message also carries the business type name.
                DynamicObject bdLineType =
                    BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype", "id,name");
                if (bdLineType == null) {
                    this.errorMsg.add(String.format(
                        ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到业务类型[%3$s]对应的行类型信息。",
                            "EASIntegrationHandle_10", "scmc-im-opplugin", new Object[0]),
                        data.getDataEntityType().getName(), data.getString("billno"), bizType.get("name")));
                    continue;
                }
                this.bizTypeToLineTypeInfo.put(bizTypeId, bdLineType);
            }
            // 库存事务类型对应的库存状态，判断是否查询过
            if (!this.invSchemeToStatusInfo.containsKey(invSchemeId)) {
                // Each of the four defaults is stored only when found, so the cached map holds
                // zero to four keys. An empty map is still cached, so the scheme is not queried
                // again and the row handlers leave those fields untouched.
                DynamicObject defaultInvStatus = InvSchemeHelper.getDefaultInvStatus(invScheme);
                DynamicObject defaultInvType = InvSchemeHelper.getDefaltInvtype(invScheme);
                DynamicObject defaultOutInvStatus = InvSchemeHelper.getDefaultOutInvStatus(invScheme);
                DynamicObject defaultOutInvType = InvSchemeHelper.getDefaltOutInvtype(invScheme);
                Map<String, DynamicObject> result = new HashMap<String, DynamicObject>(4);
                if (defaultInvStatus != null) {
                    result.put("invStatus", defaultInvStatus);
                }
                if (defaultInvType != null) {
                    result.put("invType", defaultInvType);
                }
                if (defaultOutInvType != null) {
                    result.put("outInvType", defaultOutInvType);
                }
                if (defaultOutInvStatus != null) {
                    result.put("outInvStatus", defaultOutInvStatus);
                }

                this.invSchemeToStatusInfo.put(invSchemeId, result);
            }

            // 本位币
            if (handleParam.containsKey("currency")) {
                currencyHandle(data, orgId, handleParam.get("currency"));
            }

            // 结算本币
            if (handleParam.containsKey("settleCurrency")) {
                // In this class the hook does nothing, so the key only has an effect in a subclass
                // that overrides it.
                settlecurrencyHandle(data, orgId, handleParam.get("settleCurrency"));
            }

            // 汇率表
            if (handleParam.containsKey("exRateTable")) {
                exRateTableHandle(data, orgId, handleParam.get("exRateTable"));
            }

            // 分录字段处理
            DynamicObjectCollection billentry = data.getDynamicObjectCollection("billentry");
            String billNo = data.getString("billno");
            for (DynamicObject entry : billentry) {
                // 行类型
                if (handleParam.containsKey("lineType")) {
                    lineTypeHandle(entry, bizTypeId, handleParam.get("lineType"), billNo);
                }
                // 入库库存类型、入库库存状态
                if (handleParam.containsKey("inv")) {
                    // The inv and outInv keys are independent, so one row can receive both the
                    // inbound and the outbound defaults.
                    invStatuAndTypeHandle(entry, invSchemeId, billNo);
                }

                // 出库库存类型、出库库存状态
                if (handleParam.containsKey("outInv")) {
                    outInvStatuAndTypeHandle(entry, invSchemeId, billNo);
                }

            }
        }
        // Returns the live error list itself. It is never cleared, so messages from earlier calls
        // on the same instance are included.
        return this.errorMsg;
    }

    /**
     * 提前加载共用的数据
     * 
     * @param datas 需要处理的数据
     */
    private void initData(List<DynamicObject> datas, Map<String, String> handleParam) {
        // Returning here on an empty batch keeps datas.get(0) from being read.
        if (datas.isEmpty()) {
            return;
        }

        List<Long> suppliers = new ArrayList<>();
        List<Long> customers = new ArrayList<>();

        // The form of the first bill decides for the whole batch whether suppliers or customers
        // are collected. Every bill is treated as that form, and any other form collects nothing.
        String formId = datas.get(0).getDataEntityType().getName();
        for (DynamicObject data : datas) {
            Long supplierId = null;
            Long customerId = null;
            switch (formId) {
                case "im_purinbill":
                    if (data.getDynamicObject("supplier") != null) {
                        supplierId = (Long)data.getDynamicObject("supplier").getPkValue();
                        if (supplierId != null) {
                            suppliers.add(supplierId);
                        }
                    }
                    break;
                case "im_saloutbill":
                    if (data.getDynamicObject("customer") != null) {
                        customerId = (Long)data.getDynamicObject("customer").getPkValue();
                        if (customerId != null) {
                            customers.add(customerId);
                        }
                    }
                    break;
            }
        }

        // All collected ids go into one in-filter query, and ids of bills that share a partner
        // appear more than once. The result, keyed by id, replaces the cache only when it is
        // non-empty, so an empty result keeps the previous map.
        if (!suppliers.isEmpty()) {
            Map<Object, DynamicObject> bdSupplierInfo = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                "id, settlementcyid", new QFilter[] {new QFilter("id", "in", suppliers)});
            if (!bdSupplierInfo.isEmpty()) {
                this.supplierInfo = bdSupplierInfo;
            }
        }

        if (!customers.isEmpty()) {
            // Same query for customers; the local named bdSupplierInfo holds customer records
            // here.
            Map<Object, DynamicObject> bdSupplierInfo = BusinessDataServiceHelper.loadFromCache("bd_customer",
                "id, settlementcyid", new QFilter[] {new QFilter("id", "in", customers)});
            if (!bdSupplierInfo.isEmpty()) {
                this.customerInfo = bdSupplierInfo;
            }
        }

    }

    /**
     * 
     * 出库库存类型、状态处理
     * 
     * @param data 需要处理的对象，行
     * @param invSchemeId 库存事务类型
     * @param billNo 单据编号
     */
    private void outInvStatuAndTypeHandle(DynamicObject data, Long invSchemeId, String billNo) {
        // A missing scheme entry yields one error for each row. Within handleIntegrationData the
        // entry is always stored before the rows are handled.
        if (!invSchemeToStatusInfo.containsKey(invSchemeId)) {
            setErrorMsg(String.format(
                ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到出/入库库存类型和状态信息。",
                    "EASIntegrationHandle_12", "scmc-im-opplugin", new Object[0]),
                data.getDataEntityType().getName(), billNo));
            return;
        }

        Map<String, DynamicObject> result = invSchemeToStatusInfo.get(invSchemeId);

        // 出库库存类型
        if (result.containsKey("outInvType")) {
            DynamicObject outInvType = result.get("outInvType");
            data.set("outInvType", outInvType);
        }

        // 出库库存状态
        if (result.containsKey("outInvStatus")) {
            DynamicObject outInvStatus = result.get("outInvStatus");
            data.set("outInvStatus", outInvStatus);
        }
    }

    /**
     * 
     * 入库库存类型、状态处理
     * 
     * @param data 需要处理的对象，行
     * @param invSchemeId 库存事务类型
     * @param billNo 单据编号
     */
    public void invStatuAndTypeHandle(DynamicObject data, Long invSchemeId, String billNo) {
        // Same steps as the outbound handler, but it writes invType and invStatus.
        if (!invSchemeToStatusInfo.containsKey(invSchemeId)) {
            setErrorMsg(String.format(
                ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到出/入库库存类型和状态信息。",
                    "EASIntegrationHandle_12", "scmc-im-opplugin", new Object[0]),
                data.getDataEntityType().getName(), billNo));
            return;
        }
        Map<String, DynamicObject> result = invSchemeToStatusInfo.get(invSchemeId);

        // 入库库存类型
        if (result.containsKey("invType")) {
            DynamicObject invType = result.get("invType");
            data.set("invType", invType);
        }

        // 入库库存状态
        if (result.containsKey("invStatus")) {
            DynamicObject invStatus = result.get("invStatus");
            data.set("invStatus", invStatus);
        }
    }

    /**
     * 
     * 行类型处理
     * 
     * @param data 需要处理的对象，行
     * @param bizTypeId 业务类型
     * @param lineType 行类型字段
     * @param billNo 单据编号
     */
    private void lineTypeHandle(DynamicObject data, Long bizTypeId, String lineType, String billNo) {
        // lineType names the row field to set, and every row of a bill gets the same default line
        // type of its business type.
        if (!bizTypeToLineTypeInfo.containsKey(bizTypeId)) {
            setErrorMsg(String.format(
                ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到行类型信息。",
                    "EASIntegrationHandle_11", "scmc-im-opplugin", new Object[0]),
                data.getDataEntityType().getName(), billNo));
            return;
        }
        data.set(lineType, bizTypeToLineTypeInfo.get(bizTypeId));
    }

    /**
     * 
     * 汇率表处理
     * 
     * @param data 需要处理的单据
     * @param orgId 组织
     * @param exRateTable 汇率表字段
     */
    private void exRateTableHandle(DynamicObject data, Long orgId, String exRateTable) {
        // This is the one lookup that handleIntegrationData can reach without a cache entry. An
        // org whose currency was found but whose rate table was missing arrives here, and each
        // later bill of that org gets this error.
        if (!orgRateTableInfo.containsKey(orgId)) {
            setErrorMsg(String.format(
                ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的汇率表信息。",
                    "EASIntegrationHandle_7", "scmc-im-opplugin", new Object[0]),
                data.getDataEntityType().getName(), data.getString("billno")));
            return;
        }
        data.set(exRateTable, orgRateTableInfo.get(orgId));
    }

    /**
     * 
     * 本位币处理
     * 
     * @param data 需要处理的单据
     * @param orgId 组织
     * @param currency 本位币字段
     */
    public void currencyHandle(DynamicObject data, Long orgId, String currency) {
        // 判断组织的本位币是否查询过 -- 本位币
        if (!orgCurrencyInfo.containsKey(orgId)) {
            // Within handleIntegrationData the org's currency is always cached before this runs,
            // so this branch is taken only when the method is called outside that flow.
            setErrorMsg(String.format(
                ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的币别信息。",
                    "EASIntegrationHandle_6", "scmc-im-opplugin", new Object[0]),
                data.getDataEntityType().getName(), data.getString("billno")));
            return;
        }
        DynamicObject currencyInfo = orgCurrencyInfo.get(orgId);
        data.set(currency, currencyInfo);
    }

    /**
     * 结算本币处理，此处为空实现，供子类重写
     * 
     * @param data 需要处理的单据
     * @param orgId 组织
     * @param settleCurrency 结算本币字段
     */
    public void settlecurrencyHandle(DynamicObject data, Long orgId, String settleCurrency) {

    }

    /**
     * Returns a copy, so changes to the returned list do not reach the collected messages, unlike
     * the list returned by handleIntegrationData.
     */
    public List<String> getErrorMsg() {
        return new ArrayList<String>(errorMsg);
    }

    /**
     * Appends to the same list that handleIntegrationData returns.
     */
    public void setErrorMsg(String msg) {
        errorMsg.add(msg);
    }

    /**
     * These accessors hand out and take the cache maps themselves, so changes made through them
     * are seen by later handling on this instance.
     */
    public Map<Long, DynamicObject> getOrgCurrencyInfo() {
        return orgCurrencyInfo;
    }

    public Map<Long, Map<String, DynamicObject>> getInvSchemeToStatusInfo() {
        return invSchemeToStatusInfo;
    }

    /**
     * Replacing this map drops the cached scheme defaults; handleIntegrationData then refills
     * entries for the schemes it meets.
     */
    public void setInvSchemeToStatusInfo(Map<Long, Map<String, DynamicObject>> invSchemeToStatusInfo) {
        this.invSchemeToStatusInfo = invSchemeToStatusInfo;
    }

    /**
     * initData fills the supplier and customer caches keyed by id, and in this class they are read
     * only through these accessors.
     */
    public Map<Object, DynamicObject> getSupplierInfo() {
        return supplierInfo;
    }

    public void setSupplierInfo(Map<Object, DynamicObject> supplierInfo) {
        this.supplierInfo = supplierInfo;
    }

    public Map<Object, DynamicObject> getCustomerInfo() {
        return customerInfo;
    }

    public void setCustomerInfo(Map<Object, DynamicObject> customerInfo) {
        this.customerInfo = customerInfo;
    }

}
