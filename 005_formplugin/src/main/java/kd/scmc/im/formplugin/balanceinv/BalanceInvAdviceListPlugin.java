/*
 * Drives the advice bill list: a license check runs before the list opens, and when the opener
 * passes an "orgid" custom parameter, the org filter is preset from it.
 */
package kd.scmc.im.formplugin.balanceinv;

import java.util.Arrays;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scmc.im.formplugin.balanceinv.helper.BalanceInvFormHelper;

public class BalanceInvAdviceListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BalanceInvFormHelper.checkLicense(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String orgStr = (String) getView().getFormShowParameter().getCustomParam("orgid");
        // A null or empty "orgid" leaves the filter alone. A value such as "101,102" is split into
        // two string defaults for the org.id filter column.
        if (!StringUtils.isEmpty(orgStr)) {
            FilterColumn orgFilter = args.getFilterColumn("org.id");
            orgFilter.setDefaultValues(Arrays.asList(orgStr.split(",")));
        }
    }
}
