/*
 * Checks imported transfer-apply bills row by row, comparing each entry's out and in organizations
 * against the header transfer type. It adds one validation message for each row that does not
 * match. validate hands every data entity to checkOrg, which reads only billcretype, transtype and
 * the billentry collection.
 */
package kd.scmc.im.validator.improt.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 调拨申请单导入单据体特殊校验-调拨类型
 */
public class TransApplyImptValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			checkOrg(entity);
		}
	}

	/**
	 * 出入库组织校验。
	 * 跨组织调拨申请单，出入库组织必须不同；组织内调拨申请单，出入库组织必须相同。
	 */
	private void checkOrg(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		String billCreType = bill.getString("billcretype");
		// 单据创建类型不为1的单据不用校验
		if (!"1".equals(billCreType)) {
			return;
		}

		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		// 头上调拨类型
		String transType = bill.getString("transtype");
		// Each row is judged on its own, so one bill can collect several messages, one per
		// offending row.
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject outOrg = entry.get(i).getDynamicObject("outorg");
			DynamicObject inOrg = entry.get(i).getDynamicObject("inorg");
            // Rows missing either organization are skipped rather than reported.
            if(inOrg!=null && outOrg!=null){
                // Type B rejects equal primary keys: out id 100 and in id 100 gives a message.
                // Type A rejects differing keys. Any other transtype value, including null,
                // matches neither branch.
                if ("B".equals(transType) && inOrg.getPkValue().equals(outOrg.getPkValue())) {
                    String errMsg = String.format(
                            ResManager.loadKDString("组织内调拨的出库组织【%1s】与入库组织【%2s】不能相同。", "TransApplyImptValidator_0",
                                    "scmc-im-opplugin", new Object[0]),
                            outOrg.getString("number"), inOrg.getString("number"));
                    addMessage(entity, errMsg);
                } else if ("A".equals(transType) && !inOrg.getPkValue().equals(outOrg.getPkValue())) {
                    String errMsg = String.format(
                            ResManager.loadKDString("组织内调拨的出库组织【%1s】必须与入库组织【%2s】保持一致。", "TransApplyImptValidator_1",
                                    "scmc-im-opplugin", new Object[0]),
                            outOrg.getString("number"), inOrg.getString("number"));
                    addMessage(entity, errMsg);
                }
            }

		}
	}
}
