/*
 * Before the operation's transaction starts, this plugin asks the AP application to reverse the
 * automatic write-off for every bill in the batch. onPreparePropertys adds scheme and quantity
 * fields to the data to be loaded. beforeExecuteOperationTransaction then passes the bills to
 * apAutoVerify. That method checks that the AP application exists and lets bulidVerifyPar collect
 * primary keys and bill numbers. It then makes one batched call to the remote fi/ap apautoverify
 * unAutoVerify service and logs the bill numbers.
 */
package kd.scmc.im.opplugin.mdc.old.ominbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OmInBillUnWriteOffOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(OmInBillUnWriteOffOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here join the set of fields the platform loads onto the data entities that
        // the later events receive.
        List<String> fieldCollection = e.getFieldKeys();
        fieldCollection.add("biztype");
        fieldCollection.add("org");
        fieldCollection.add("invscheme");
        fieldCollection.add("returnqty");
        fieldCollection.add("returnbaseqty");
        fieldCollection.add("remainreturnqty");
        fieldCollection.add("remainreturnbaseqty");
        fieldCollection.add("remainjoinpriceqty");
        fieldCollection.add("remainjoinpricebaseqty");
        fieldCollection.add("joinpriceqty");
        fieldCollection.add("joinpricebaseqty");
        fieldCollection.add("verifyqty");
        fieldCollection.add("verifybaseqty");
        fieldCollection.add("unverifyqty");
        fieldCollection.add("unverifybaseqty");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        //AP反核销
        apAutoVerify(bills);
    }

    /**
     * AP自动反核销
     * @param bills
     */
    private void apAutoVerify(DynamicObject[] bills) {
        logger.info("OmInBillUnWriteOffOp:判断是否启用AP应用，是否调用反核销接口");
        //不存在AP应用的不反核销
        if(!MetaDataHelper.isBizAppExistAp()) {
            return;
        }
        StringBuilder needVerifyBillSb = new StringBuilder();
        List<Object> needVerifyBillpks = new ArrayList<>(bills.length);
        // Both collections are filled in one pass. Every bill is included, so the key list is
        // empty only when the batch itself is empty.
        bulidVerifyPar(bills, needVerifyBillSb, needVerifyBillpks);
        if (needVerifyBillpks.isEmpty()) {
            logger.info("OmInBillUnWriteOffOp:无需要核销的数据");
            return;
        }

        //AP反核销 fi ap apautoverify unAutoVerify
        DispatchServiceHelper.invokeBizService("fi", "ap", "apautoverify", "unAutoVerify",
                new Object[] {needVerifyBillpks.toArray(new Object[0]), Boolean.TRUE});
        // The %s slot receives the bracketed bill numbers one after another; for example, bills A1
        // and A2 give "[A1][A2]" in the log line.
        String billNosInfo = String.format(ResManager.loadKDString("OmInBillUnWriteOffOp:调用AP，%s unAutoVerify接口完毕。",
                "OmInBillUnWriteOffOp_01", "scmc-mm-mdc", new Object[0]), needVerifyBillSb);
        logger.info(billNosInfo);
    }

    /**
     * 找出需要反核销的单据
     * @param bills
     * @param needVerifyBillSb
     * @param needVerifyBillpks
     */
    private void bulidVerifyPar(DynamicObject[] bills, StringBuilder needVerifyBillSb, List<Object> needVerifyBillpks) {
        Object pkValue;
        String billNo;
        // Keys and bracketed numbers are appended in the same order, so the n-th key belongs to
        // the n-th bracketed number.
        for(DynamicObject bill : bills) {
            pkValue = bill.getPkValue();
            billNo =bill.getString("billno");
            needVerifyBillpks.add(pkValue);
            needVerifyBillSb.append('[');
            needVerifyBillSb.append(billNo);
            needVerifyBillSb.append(']');
        }
    }
}
