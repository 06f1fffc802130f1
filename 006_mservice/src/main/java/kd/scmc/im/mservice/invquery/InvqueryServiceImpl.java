/*
 * Routes inventory query extension calls through a plugin proxy that wraps DefaultInvQueryExpand
 * together with the extensions registered under SCMC_IM_INVQUERY_FILTERANDRETURN. Each public
 * method builds a fresh proxy and hands the view, entry key, row indexes and operation key to the
 * IInvQueryExpand implementations. Results are gathered in a local holder: a map for the filter, a
 * list for the update fields, or the returnData object itself. No state is kept between calls.
 */
package kd.scmc.im.mservice.invquery;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.invquery.DefaultInvQueryExpand;
import kd.scmc.im.mservice.api.invquery.InvqueryService;
import kd.sdk.scmc.im.extpoint.IInvQueryExpand;

public class InvqueryServiceImpl implements InvqueryService {

    /**
     * A new proxy is created on each call, so no proxy is shared between requests.
     */
    private PluginProxy<IInvQueryExpand> getPluginProxy() {

        PluginProxy<IInvQueryExpand> pluginProxy = PluginProxy.create(new DefaultInvQueryExpand(), IInvQueryExpand.class,
            "SCMC_IM_INVQUERY_FILTERANDRETURN");
        return pluginProxy;
    }

    @Override
    public QFilter getExpandFilter(IFormView view, String entrykey, int row, String operatekey) {
        PluginProxy<IInvQueryExpand> pluginProxy = getPluginProxy();

        // Extensions report their filter by putting it under the key "filter". If none does, null
        // is returned, and a later put replaces an earlier one.
        Map<String, QFilter> filterMap = new HashMap<>(1);
        pluginProxy.callAfter(expand -> {
            expand.getExpandFilter(view, entrykey, row, operatekey, filterMap);
            return null;
        });

        QFilter expandQFilter = filterMap.get("filter");
        return expandQFilter;
    }

    @Override
    public List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row, String operatekey) {
        PluginProxy<IInvQueryExpand> pluginProxy = getPluginProxy();

        // Lists from the extensions are appended in call order, so duplicates across extensions
        // are kept.
        List<Map<String, String>> allUpdateFields = new ArrayList<>();

        pluginProxy.callAfter(expand -> {
            List<Map<String, String>> expandUpdateFields = expand.getExpandUpdateFields(view, entrykey, row, operatekey);
            allUpdateFields.addAll(expandUpdateFields);
            return expandUpdateFields;
        });

        return allUpdateFields;
    }

    @Override
    public void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {
        PluginProxy<IInvQueryExpand> pluginProxy = getPluginProxy();
        pluginProxy.callAfter(expand -> {
            expand.beforeCreateRow(view, entrykey, chooseRow, currentRow, operatekey);
            return null;
        });
    }

    @Override
    public void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {
        PluginProxy<IInvQueryExpand> pluginProxy = getPluginProxy();
        pluginProxy.callAfter(expand -> {
            expand.afterReturnRow(view, entrykey, chooseRow, currentRow, operatekey);
            return null;
        });
    }

    @Override
    public JSONObject dealReturnData(IFormView view, JSONObject returnData) {
        PluginProxy<IInvQueryExpand> pluginProxy = getPluginProxy();
        // This method uses callReplace where the others use callAfter. Extensions change
        // returnData in place, and the same object is returned to the caller.
        pluginProxy.callReplace(expand -> {
            expand.dealReturnData(view, returnData);
            return null;
        });
        return returnData;
    }

}
