/*
 * Picks a field mapping and a handler class from the form of the first bill, runs the whole batch
 * through that handler and returns its error messages. Purchase-in and sales-out bills get the
 * base currency, settlement currency, exchange-rate table, line type and both inventory defaults.
 * Material-requisition-out bills get the org's base currency written into settlecurrency, plus the
 * line type and the outbound defaults. Any other form gets only line types, and inventory
 * initialization bills are left untouched.
 */
package kd.scmc.im.validator.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EASIntegrationUnit {

    public static List<String> handle(List<DynamicObject> datas) {
        // Needs at least one bill, because the form id is read from the first one, and the chosen
        // handler is used for every bill in the list.
        String formId = datas.get(0).getDataEntityType().getName();
        List<String> result = new ArrayList<String>();
        EASIntegrationHandle easIntegrationHandle = null;
        // 需要额外处理的字段
        Map<String, String> param = new HashMap<String, String>();
        switch (formId) {

            // No handler runs here, so the method returns the empty list created above.
            case "im_initbill":// 库存初始化单
                break;

            case "im_purinbill":
                param.put("currency", "currency");
                param.put("settleCurrency", "settlecurrency");
                param.put("exRateTable", "exratetable");
                param.put("lineType", "lineType");
                param.put("inv", "inv");
                param.put("outInv", "outInv");
                easIntegrationHandle = new PurInBillIntegrationHandle();
                result = easIntegrationHandle.handleIntegrationData(datas, param);
                break;

            case "im_saloutbill":
                param.put("currency", "currency");
                param.put("settleCurrency", "settlecurrency");
                param.put("exRateTable", "exratetable");
                param.put("lineType", "lineType");
                param.put("inv", "inv");
                param.put("outInv", "outInv");
                easIntegrationHandle = new SaleOutIntegrationHandle();
                result = easIntegrationHandle.handleIntegrationData(datas, param);
                break;

            case "im_materialreqoutbill":
                param.put("currency", "settlecurrency");
                param.put("lineType", "lineType");
                param.put("outInv", "outInv");
                easIntegrationHandle = new MaterialReqOutIntegrationHandle();
                result = easIntegrationHandle.handleIntegrationData(datas, param);
                break;

            default:
                // 默认走公共的处理方法
                param.put("lineType", "lineType");
                easIntegrationHandle = new EASIntegrationHandle();
                result = easIntegrationHandle.handleIntegrationData(datas, param);
                break;

        }
        return result;
    }
}
