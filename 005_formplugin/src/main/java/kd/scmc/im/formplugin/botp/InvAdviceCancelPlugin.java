/*
 * After field mapping, each target bill of the main entity gets its supplyorg cleared. Each
 * entryentity row is then passed to BalanceInvExecuteHelper.handlePurAdvice, together with the
 * header org id and two maps that this plugin instance holds.
 */
package kd.scmc.im.formplugin.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;

public class InvAdviceCancelPlugin extends AbstractConvertPlugIn {
	
	/**
	 * Both maps are passed unchanged for every row of every bill, so anything stored in them lasts
	 * for the life of this plugin instance.
	 */
	private Map<Long,Long> purOrg2AccountOrgCache = new HashMap<Long,Long>();
	private Map<Long,Long> purOrg2InvOrgCache = new HashMap<Long,Long>();
	
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) 
	{
		super.afterFieldMapping(e);
		ExtendedDataEntitySet entitySet =  e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entity = entitySet.FindByEntityKey(tgtMainType);
		for(ExtendedDataEntity dataEntity : entity)
		{
			DynamicObject bill = dataEntity.getDataEntity();
			bill.set("supplyorg", 0);
			//以表头组织为依据，逐行处理分录
			Long balanceOrgId = bill.getDynamicObject("org").getLong("id");
			DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryCol) {
				BalanceInvExecuteHelper.handlePurAdvice(entry, balanceOrgId, purOrg2AccountOrgCache, purOrg2InvOrgCache);
			}
		}
		
		// The entity set was changed in place and is handed back to the event.
		e.setTargetExtDataEntitySet(entitySet);
	}

}
