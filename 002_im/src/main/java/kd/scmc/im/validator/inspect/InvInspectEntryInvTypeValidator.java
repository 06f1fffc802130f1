/*
 * Checks each entry row of an inspection bill against its inventory scheme and, on submit, against
 * the row's own quantities. Bills with no invscheme or no entry rows are skipped entirely. When
 * the scheme updates both inbound and outbound stock, a row whose invtype and outinvtype numbers
 * differ gets an error. On submit, a row whose qualifiedqty plus unqualifiedqty exceeds qty gets
 * another. Errors are added per row, numbered from 1.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;

/**
 * 检验单更新库存时出入库库存类型不一致，报错误
 * 提交时物料明细的合格数量+不合格数量不能大于数量
 *
 */
public class InvInspectEntryInvTypeValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities)
		{
			this.checkInvType(dataEntity);
		}

	}
	
	private void checkInvType(ExtendedDataEntity dataEntity)
	{
		
		DynamicObject targetObj = (DynamicObject) dataEntity.getDataEntity();
		//获取入库和出库库存状态设置
		DynamicObject invScheme = targetObj.getDynamicObject("invscheme");
		if (invScheme==null) {//未选择出库状态设置，不校验
			return;
		}
		
		// Both flags must be true for the type comparison; when only one side updates stock,
		// differing types are allowed.
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		
		DynamicObjectCollection entryList = targetObj
				.getDynamicObjectCollection("billentry");
		if (CollectionUtils.isEmpty(entryList)) {//明细为空，不校验
			return;
		}
		
        for (int i = 0; i < entryList.size(); i++)
        {
        	DynamicObject entry = (DynamicObject) entryList.get(i);
        	DynamicObject invType = entry.getDynamicObject("invtype");//入库库存类型
			DynamicObject outInvType = entry.getDynamicObject("outinvtype");//出库库存类型
        	
        	//更新库存时出入库库存类型不一致，报错误
        	if (isInUpdate && isOutUpdate && invType != null && outInvType != null 
        			&& !invType.getString("number").equals(outInvType.getString("number"))) {
                String msg= ResManager.loadKDString("物料明细第{0}行：【出库库存类型】和【入库库存类型】需一致。",
                		"InvInspectEntryInvTypeValidator_0",
                		"scmc-im-opplugin", new Object[]{(i + 1)}
                		);
                this.addErrorMessage(dataEntity, msg);
			}
        	
        	//合格基本数量+不合格基本数量不能大于基本数量
        	if ("submit".equals(this.getOperateKey())) {
        		BigDecimal qty = entry.getBigDecimal("qty");
        		BigDecimal qualifiedQty = entry.getBigDecimal("qualifiedqty");
        		BigDecimal unqualifiedQty = entry.getBigDecimal("unqualifiedqty");
        		// Equality is allowed: with qty 10, values of 6 and 4 pass, while 6 and 5 give 11
        		// and fail.
        		if (qualifiedQty.add(unqualifiedQty).compareTo(qty) > 0) {
        			String msg= ResManager.loadKDString("物料明细第{0}行：合格基本数量+不合格基本数量不能大于基本数量。",
        	                		"InvInspectEntryInvTypeValidator_1",
        	                		"scmc-im-opplugin", new Object[]{(i + 1)}
        	                		);
                    this.addErrorMessage(dataEntity, msg);
				}
        	}
        	
        }
	}

}
