/*
 * Manually stops running balance inventory calculation logs. Every selected log must have running
 * status. Each log is then set to user-stopped, its calculation number is removed from the
 * distributed "balanceInventory" cache, and all logs are saved together. onPreparePropertys makes
 * sure the status and calculation number fields are loaded for this step.
 */
package kd.scmc.im.opplugin.balanceinv;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

public class BalanceInvStopOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys, the data entities passed to beginOperationTransaction might lack the
        // status and calculation number that are read there.
        e.getFieldKeys().add(BalanceInvLogConstants.STATUS);
        e.getFieldKeys().add(BalanceInvLogConstants.CAL_NUM);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String msg = ResManager.loadKDString("状态不为运行中，不能手工终止。", "BalanceInvStopOp_0", "scmc-im-opplugin", new Object[0]);
        for (DynamicObject balanceInvLogInfo : dataEntities) {
            String status = balanceInvLogInfo.getString(BalanceInvLogConstants.STATUS);
            // A single log that is not running throws and aborts the whole batch, so no log is
            // saved and no cache entry is removed, as all logs are checked before any is handled.
            if (!BalanceInvLogConstants.STATUS_RUNNING.equals(status)) {
                throw new KDBizException(msg);
            }
        }
        for (DynamicObject balanceInvLogInfo : dataEntities) {
            String calNum = balanceInvLogInfo.getString(BalanceInvLogConstants.CAL_NUM);
            // Status is changed in memory here. It is written only by the single save after the
            // loop.
            balanceInvLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STATUS_USER_STOP);
            setStatus(calNum);
        }
        // Cache entries are already removed in the loop before this save runs.
        SaveServiceHelper.save(dataEntities);
    }

    private static void setStatus(String calNum) {
        // The entry keyed by the log's calculation number is removed from the shared
        // "balanceInventory" cache. If no entry exists, remove is called anyway.
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("balanceInventory");
        sessionLessCache.remove(calNum);
    }
}
