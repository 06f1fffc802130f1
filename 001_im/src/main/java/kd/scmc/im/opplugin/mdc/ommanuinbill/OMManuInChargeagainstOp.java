/*
 * This plugin prepares the charge-against operation. It widens the loaded field set with bill,
 * source-bill, main-bill and entry fields, including billentry.backflushstatus. It then registers
 * two validators that check the bills in the batch.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplinChargeagainstValidator;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmManuInChargeagainstValidator;

/**
 * 冲销操作插件
 */
public class OMManuInChargeagainstOp extends AbstractOperationServicePlugIn {

    /**
     * onPreparePropertys
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validators work on the same loaded data entities, so the fields they read must be
        // listed here. Entry-level keys carry the billentry. prefix.
        List<String> fc = e.getFieldKeys();
        fc.add("billno");
        fc.add("ischargeoff");
        fc.add("ischargeoffed");
        fc.add("biztype");
        fc.add("invscheme");
        fc.add("manubill");
        fc.add("manubillid");
        fc.add("manuentry");
        fc.add("manuentryid");
        fc.add("producttype");
        fc.add("qualitystatus");
        fc.add("material");
        fc.add("receivalqty");
        fc.add("receivedqty");
        fc.add("qty");
        fc.add("baseqty");
        fc.add("warehouse");
        fc.add("location");
        fc.add("srcbillnumber");
        fc.add("srcbillentity");
        fc.add("srcbillid");
        fc.add("srcbillentryseq");
        fc.add("srcbillentryid");
        fc.add("mainbillnumber");
        fc.add("mainbillentity");
        fc.add("mainbillid");
        fc.add("mainbillentryseq");
        fc.add("mainbillentryid");
        fc.add("productionorg");
        fc.add("billentry");
        fc.add("billentry.manuentryid");
        fc.add("billentry.manubillid");
        fc.add("billentry.backflushstatus");
    }

    /**
     * onAddValidators
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are registered without any condition, so they apply to every bill this
        // operation handles.
        e.addValidator(new OmCmplinChargeagainstValidator());

        e.addValidator(new OmManuInChargeagainstValidator());
    }

}
