/*
 * Sets a sales outbound bill's settlement currency field from its customer, after the parent
 * handle has run. The customer's primary key selects a record from the customer cache in the base
 * class. That record's settlement currency is used, or the org currency cached for orgId when it
 * has none. A bill with no customer, or a customer missing from the cache, only records an error
 * message.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class SaleOutIntegrationHandle extends EASIntegrationHandle {

    @Override
    public void settlecurrencyHandle(DynamicObject data, Long orgId, String settleCurrency) {
        super.settlecurrencyHandle(data, orgId, settleCurrency);

        DynamicObject customer = (DynamicObject) data.get("customer");
        if (customer == null) {
            this.setErrorMsg(String.format(ResManager.loadKDString(
                    "[%1$s]类型编号为[%2$s]的单据没有客户信息。", "EASIntegrationHandle_3",
                    "scmc-im-opplugin", new Object[0]), new Object[] {data.getDataEntityType().getName(), data.getString("billno")}));
            return;
        }
        // The cache is keyed by the customer's primary key, so that key is cast to Long.
        Long customerId = (Long) customer.getPkValue();
        if (this.getCustomerInfo().containsKey(customerId)) {
            DynamicObject customerCache = (DynamicObject) this.getCustomerInfo().get(customerId);
            DynamicObject settlementCy = customerCache.getDynamicObject("settlementcyid");
            if (settlementCy != null) {
                // Only the currency's primary key is stored here, not the currency object.
                data.set(settleCurrency, settlementCy.getPkValue());
            } else {
                data.set(settleCurrency, this.getOrgCurrencyInfo().get(orgId));
            }
        } else {
            this.setErrorMsg(String.format(ResManager.loadKDString(
                    "[%1$s]类型编号为[%2$s]的单据没有查询到客户的信息。",
                    "EASIntegrationHandle_4", "scmc-im-opplugin", new Object[0]),
                    new Object[] {data.getDataEntityType().getName(), data.getString("billno")}));
        }
    }
}
