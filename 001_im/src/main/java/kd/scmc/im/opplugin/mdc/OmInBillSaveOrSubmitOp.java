/*
 * A save and submit operation plugin for backflush outsourcing inbound bills. It declares the
 * entry collection and the header and entry fields to load, then registers
 * OmInBillSaveOrSubmitOpValidator, which runs on the loaded bills.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 倒冲委外入库单 保存，提交
 */
public class OmInBillSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    private static final String KEY_BILLENTRY = "billentry";

    /**
     * Fields left out of this list are not requested for the operation, so they cannot be relied
     * on when the checks run.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(KEY_BILLENTRY);
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("ispresent");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("outwarehouse");
        e.getFieldKeys().add("outlocation");
        
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A new validator instance is registered each time the operation adds validators.
        e.addValidator(new OmInBillSaveOrSubmitOpValidator());
    }

}
