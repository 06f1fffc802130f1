/*
 * Before the operation's transaction starts, this plugin asks the AP application to reverse the
 * automatic write-off for the selected bills, leaving out bills whose modeltype is B.
 * onPreparePropertys loads modeltype together with the quantity fields so that bulidVerifyPar can
 * filter on it. beforeExecuteOperationTransaction passes the bills to apAutoVerify. That method
 * checks that AP exists, collects keys and bill numbers, makes one batched unAutoVerify call to
 * the fi/ap apautoverify service, and logs the result.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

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

public class OmCmplInBillUnWriteOffOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(OmCmplInBillUnWriteOffOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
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
        // modeltype has to be loaded, because bulidVerifyPar decides for each bill on this value
        // whether it is included.
        fieldCollection.add("modeltype");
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
        logger.info("OmCmplInBillUnAuditOp:判断是否启用AP应用，是否调用反核销接口");
        //不存在AP应用的不反核销
        if(!MetaDataHelper.isBizAppExistAp()) {
            return;
        }
        StringBuilder needVerifyBillSb = new StringBuilder();
        List<Object> needVerifyBillpks = new ArrayList<>(bills.length);
        bulidVerifyPar(bills, needVerifyBillSb, needVerifyBillpks);
        // The list can be empty even for a non-empty batch, namely when every bill is of modeltype
        // B. In that case only a log line is written and the AP service is not called.
        if (needVerifyBillpks.isEmpty()) {
            logger.info("OmCmplInBillUnAuditOp:无需要核销的数据");
            return;
        }

        //AP反核销 fi ap apautoverify unAutoVerify
        DispatchServiceHelper.invokeBizService("fi", "ap", "apautoverify", "unAutoVerify",
                new Object[] {needVerifyBillpks.toArray(new Object[0]), Boolean.TRUE});
        // The %s slot lists only the included bills; for example, bill X1 of modeltype B and bill
        // X2 of another type give "[X2]".
        String billNosInfo = String.format(ResManager.loadKDString("OmCmplInBillUnAuditOp:调用AP，%s unAutoVerify接口完毕。",
                "OmCmplInBillUnWriteOffOp_01", "scmc-mm-mdc", new Object[0]), needVerifyBillSb);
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
        // Example: in a batch of three bills where one is of modeltype B, two keys and two
        // bracketed numbers are added, in batch order.
        for(DynamicObject bill : bills) {
            String modeltype = bill.getString("modeltype");
            // 建模类型 B 的单据不做 AP 反核销
            if (!"B".equals(modeltype)) {
                // Key and bill number are appended together, so the key list and the log text stay
                // aligned bill by bill.
                pkValue = bill.getPkValue();
                billNo =bill.getString("billno");
                needVerifyBillpks.add(pkValue);
                needVerifyBillSb.append('[');
                needVerifyBillSb.append(billNo);
                needVerifyBillSb.append(']');
            }
        }
    }
}
