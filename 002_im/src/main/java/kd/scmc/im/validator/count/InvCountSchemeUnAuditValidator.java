/*
 * Blocks unaudit of a count scheme while any count bill linked to it through schemenumber has left
 * the saved state. For each scheme, the count bills whose schemenumber equals the scheme's bill
 * number are loaded with only billstatus. The first status other than "A" sets the flag and ends
 * the scan, and one error message is then added for that scheme.
 */
package kd.scmc.im.validator.count;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 盘点方案反审核时校验
 * 存在已提交或者已审核的盘点表，不允许反审核。
 */
public class InvCountSchemeUnAuditValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		
		ExtendedDataEntity[] dataEntityArray = dataEntities;
		
		for(ExtendedDataEntity data : dataEntityArray) {
			
			String billNo = data.getBillNo();
			QFilter filter = new QFilter("schemenumber", "=", billNo);
			DynamicObject[] load = BusinessDataServiceHelper.load("im_invcountbill", "billstatus", new QFilter[]{filter});
			
			//默认不存在非保存状态的盘点表
			boolean hasUnSaveCountBill = false;
			
			//存在盘点表时逐个检查单据状态
			if(load!=null && load.length>0) {
				
				for(int i=0; i<load.length; i++) {
					
					//获取盘点表的单据状态：
					//A：已保存
					//B：已提交 	字段值：B
					//C：已审核	字段值：C
					DynamicObject invcountbill = load[i];
					String countbillstatus = invcountbill.getString("billstatus");
					
					//如果盘点表状态不是已保存的，不允许反审方案
					if(!("A".equals(countbillstatus))) {
						
						hasUnSaveCountBill = true;
						break;
					}
				}
			}
			
			if(hasUnSaveCountBill) {
				
				this.addMessage(data, ResManager.loadKDString(" 盘点方案存在已提交或者已审核的盘点表，不允许反审核。", "InvCountSchemeUnAuditValidator_0",
		                "scmc-im-opplugin", new Object[0]), ErrorLevel.Error);
			}		
		}
		
	}
	
}
