/*
 * Rejects cancelling a transfer advice whose stored billstatus is D or E. validate collects the
 * ids in the operation and reloads those bills as im_balanceinv_advice to read their status. For
 * each bill that matches, addErrorMeg maps the id back to its data entity and attaches the error.
 * Both statuses produce the same message.
 */
package kd.scmc.im.opplugin.balanceinv.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>调拨取消校验器
 *
 * */
public class BalanceInvCancelValidator extends AbstractValidator {
	
	private static final String CLOSED = "D";
	private static final String REPEAL = "E";

	@Override
	public Set<String> preparePropertys() {
		
		// Only billstatus is requested here, because validate reads the status from the reloaded
		// bills.
		Set<String> selectors = new HashSet<String>();
		selectors.add("billstatus");
		return selectors;
	}

	@Override
	public void validate() {

		//进行遍历数据包做加载
		DynamicObject[] dynamicObjects = null;
		// 调拨通知单id
		Set<Long> ids = new HashSet<Long>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			ids.add(dataEntity.getDataEntity().getLong("id"));
		}
		// An empty batch skips the load, so no query is issued.
		if (!ids.isEmpty()) {
			dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
					EntityMetadataCache.getDataEntityType("im_balanceinv_advice"));
			//不判断为空
				for (DynamicObject dynamicObject : dynamicObjects) {
					String status = dynamicObject.getString("billstatus");
					if (CLOSED.equals(status) || REPEAL.equals(status)) {
						this.addErrorMeg(dynamicObject.getLong("id"));
					}
				}
		}
	}
	
	/**
	 * 给指定id的单据添加错误信息
	 */
	private void addErrorMeg(Long id) {
		// Scans every data entity rather than stopping at the first match, so a bill that occurs
		// twice in the batch gets the error on each occurrence.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			Long curId = dataEntity.getDataEntity().getLong("id");
			if (id.equals(curId)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已经关闭，不允许取消调拨。", "BalanceInvCancelValidator_0", "scmc-im-opplugin",new Object[0]));
			}
		}
	}
}
