/*
 * Static helpers that compare auxiliary properties and read two settings from the
 * im_mdc_diffshare_setdata record whose source is systemparameter. matchAuxStockGreaterOrder
 * rebuilds an entry's auxiliary properties as quoted key-value text and tests that every one of
 * them appears in an available-stock property string. The two check methods each return one
 * setting as a boolean.
 */
package kd.scmc.im.opplugin.mdc.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BackDiffShareAuxMatchUtil {

    /**
     * 判断可用量的辅助属性是否包含多领退条目的全部辅助属性
     *
     * @param auxStockObject - 辅助属性可用量数据
     * @param auxOrderId - 多领退条目辅助属性
     * @return true - 满足（可用量>=多领退条目）false - 不满足
     *
     */
    public static boolean matchAuxStockGreaterOrder(DynamicObject auxStockObject, String auxOrderId) {
        Set<String> orderAuxptys = new HashSet<>();
        // "0" means the entry has no auxiliary property, which matches any stock row, even a null
        // one.
        if (!"0".equals(auxOrderId)) {
            QFilter[] auxPropQF = {new QFilter("hg", "=", Long.valueOf(auxOrderId))};
            //text类型
            DataSet txtDataSet = QueryServiceHelper.queryDataSet("query_auxptydata", "bd_flexauxprop_txt",
                    "auxproptype, auxpropval", auxPropQF, null);
            //bd类型
            DataSet bdDataSet = QueryServiceHelper.queryDataSet("query_auxptydata", "bd_flexauxprop_bd",
                    "auxproptype, auxpropval", auxPropQF, null);

            txtDataSet.forEach(row -> {
                // {"BaseProperty.CPSXNum" : "0128"}
                // 转存格式需要与可用量一致，text的，类型加双引号，值加双引号
                orderAuxptys.add('"' +  row.getString("auxproptype") + "\":\"" + row.getString("auxpropval") + '"');
            });

            bdDataSet.forEach(row -> {
                // 转存格式需要与可用量一致，bd的，类型加双引号，值无双引号
                orderAuxptys.add('"' + row.getString("auxproptype") + "\":" + row.getString("auxpropval"));
            });
            // Both data sets are closed only after both have been fully read.
            txtDataSet.close();
            bdDataSet.close();
        } else {
            // 多领退条目没有辅助属性
            return true;
        }

        Set<String> stockAuxptys = new HashSet<>();
        if (auxStockObject != null) {
            // 可用量辅助属性，去掉首尾的{}后按逗号拆分
            String auxpty = (String) auxStockObject.get(1);
            if (auxpty.length() > 1) {
                String[] auxValue = (auxpty.substring(1, auxpty.length() - 1)).split(",");
                stockAuxptys.addAll(Arrays.asList(auxValue));
            }
        }

        // Extra stock properties are allowed; only the entry's own pairs must all be present.
        return stockAuxptys.containsAll(orderAuxptys);
    }

    /**
     *
     * @return boolean true为勾选；false为未勾选
     */
    public static boolean checkUserAuxSet() {
        QFilter qFilter = new QFilter("source", "=", "systemparameter");
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata",
                "pfauxpty", qFilter.toArray());
        // A missing settings record counts as unticked.
        if (scmParam == null) {
            return false;
        } else {
            return scmParam.getBoolean("pfauxpty");
        }
    }


    /**
     *
     * @return boolean true为有勾选；false为未勾选
     */
    public static boolean checkUserReceived() {
        QFilter qFilter = new QFilter("source", "=", "systemparameter");
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata",
                "allocationway", qFilter.toArray());
        // True only when the record exists and allocationway is exactly received.
        return scmParam != null && "received".equals(scmParam.getString("allocationway"));
    }

}
