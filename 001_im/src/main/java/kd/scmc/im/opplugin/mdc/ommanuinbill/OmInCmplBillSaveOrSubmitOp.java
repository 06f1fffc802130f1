/*
 * This plugin adds entry, order-link, location, warehouse and scheme fields to the data loaded for
 * save and submit. It then registers a single validator that checks the bills.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmInCmplBillSaveOrSubmitOpValidator;

/**
 * 保存提交操作插件
 */
public class OmInCmplBillSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    private static final String KEY_BILLENTRY = "billentry";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the entry, order, location and warehouse fields available on the bills
        // that the validator receives.
        List<String> fieldCollection = e.getFieldKeys();
        fieldCollection.add(KEY_BILLENTRY);
        fieldCollection.add("mainbillid");
        fieldCollection.add("manuentryid");
        fieldCollection.add("location");
        fieldCollection.add("invscheme");
        fieldCollection.add("manubill");
        fieldCollection.add("manubillid");
        fieldCollection.add("outwarehouse");
        fieldCollection.add("outlocation");
        fieldCollection.add("invscheme");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only this one validator is registered, and it applies to every bill in the operation.
        e.addValidator(new OmInCmplBillSaveOrSubmitOpValidator());
    }

}
