/*
 * Fills a new bill's billentity field with the name of its own entity type, so the stored value
 * follows whichever bill form was created.
 */
package kd.scmc.im.formplugin.mdc.cmplinbill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * desc: 完工入库单编辑插件
 */
public class CmplInBillEditPlugin  extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
        this.getModel().setValue("billentity", billEntityName);

    }
}
