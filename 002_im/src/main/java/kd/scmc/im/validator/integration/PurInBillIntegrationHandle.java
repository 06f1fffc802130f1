/*
 * Sets a purchase inbound bill's settlement currency field from its supplier, after the parent
 * handle's own processing has run. The supplier is looked up in the supplier cache kept by the
 * base class. If the cached supplier has no settlement currency, the org currency cached under
 * orgId is used instead. A bill with no supplier, or a supplier missing from the cache, only
 * records an error message and this method sets nothing.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 和EAS集成时采购入库的处理类。<br>
 * 
 *
 */
public class PurInBillIntegrationHandle extends EASIntegrationHandle {

    /**
     * 采购入库单的币别为供应商的结算币别.
     */
    @Override
    public void settlecurrencyHandle(DynamicObject data, Long orgId, String settlecurrency) {
        super.settlecurrencyHandle(data, orgId, settlecurrency);

        DynamicObject supplier = (DynamicObject) data.get("supplier");
        if (supplier == null) {
            this.setErrorMsg(String.format(ResManager.loadKDString(
                    "[%1$s]类型编号为[%2$s]的单据没有供应商信息。", "EASIntegrationHandle_1",
                    "scmc-im-opplugin", new Object[0]), new Object[] {data.getDataEntityType().getName(), data.getString("billno")}));
            return;
        }
        // The cache is keyed by the supplier's primary key, so that key is cast to Long.
        Long supplierId = (Long) supplier.getPkValue();
        if (this.getSupplierInfo().containsKey(supplierId)) {
            DynamicObject supplierCache = (DynamicObject) this.getSupplierInfo().get(supplierId);
            DynamicObject settlementCy = supplierCache.getDynamicObject("settlementcyid");
            if (settlementCy != null) {
                // The currency object itself is stored in the field, not its primary key.
                data.set(settlecurrency, settlementCy);
            } else {
                data.set(settlecurrency, this.getOrgCurrencyInfo().get(orgId));
            }
        } else {
            this.setErrorMsg(String.format(ResManager.loadKDString(
                    "[%1$s]类型编号为[%2$s]的单据没有查询到供应商的信息。",
                    "EASIntegrationHandle_2", "scmc-im-opplugin", new Object[0]),
                    new Object[] {data.getDataEntityType().getName(), data.getString("billno")}));
        }
    }
}
