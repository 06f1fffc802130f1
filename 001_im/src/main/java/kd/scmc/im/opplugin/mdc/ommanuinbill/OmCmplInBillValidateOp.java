/*
 * This plugin attaches the checks for saving and submitting this report bill. It adds entry,
 * status, quantity, modeltype, techid, oprentryid and main-bill reference fields to the loaded
 * data. It then registers two validators that run against those bills.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplInBillGenerateReportValidator;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplInBillXOrderValidator;

/**
 * 日志生产汇报  提交、保存校验插件
 */
public class OmCmplInBillValidateOp extends AbstractOperationServicePlugIn {

    /*
     * (non-Javadoc)
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onPreparePropertys(kd.bos.entity.plugin.
     * PreparePropertysEventArgs)
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The listed keys are loaded onto the bills that the validators check. The main-bill
        // references are taken from the entries through the billentry. prefix.
        List<String> fc = e.getFieldKeys();
        fc.add("billentry");
        fc.add("billentry.manuentryid");
        fc.add("billentry.manubillid");
        fc.add("billstatus");
        fc.add("baseqty");
        fc.add("modeltype");
        fc.add("techid");
        fc.add("oprentryid");
        // 主单据信息
        fc.add("billentry.mainbillid");
        fc.add("billentry.mainbillentity");
        fc.add("billentry.mainbillentryid");
    }

    /*
     * (non-Javadoc)
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.args.
     * AddValidatorsEventArgs)
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are added without any condition, so every operation this plugin is bound
        // to goes through them.
        e.addValidator(new OmCmplInBillXOrderValidator());
        e.addValidator(new OmCmplInBillGenerateReportValidator());

    }
}
