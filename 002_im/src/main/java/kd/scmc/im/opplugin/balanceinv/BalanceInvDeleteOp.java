/*
 * On deletion of balance inventory advice bills, registers a delete validator and, within the
 * transaction, releases the reservations those bills hold. Each bill is reloaded by primary key
 * with the full advice entity type, and the whole list is passed to InvAdviceReserveRelease. No
 * field is changed here.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.opplugin.balanceinv.validator.BalanceAdviseDeleteValidator;
import kd.scmc.im.utils.InvAdviceReserveRelease;

public class BalanceInvDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BalanceAdviseDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] invAdviceBill = e.getDataEntities();
        Long[] ids = new Long[invAdviceBill.length];
        for (int i = 0; i < invAdviceBill.length; i++) {
            // Primary keys are cast to Long, so this step requires the entity's key to be a long
            // value.
            ids[i] = (Long) invAdviceBill[i].getPkValue();
        }
        // 加载出数据
        DynamicObject[] selectedBill = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("im_balanceinv_advice"));

        // 释放预占
        InvAdviceReserveRelease.releaseReservation(Arrays.stream(selectedBill).collect(Collectors.toList()));
    }

}
