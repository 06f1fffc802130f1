/*
 * Column-selection strategy for header fields that rejects every entry. It accepts a property only
 * when that property is a DateTimeProp and at least one sample property is too.
 */
package kd.scmc.im.business.helper.calcost.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DateTimeProp;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;

public class HeadFieldStrategy extends DefaultSelectStrategy{//单据表头
	private IDataEntityProperty[] propertys;
	public HeadFieldStrategy(IDataEntityProperty...properties){
		this.propertys=properties;
	}
	@Override
	public boolean filterEntryPro(EntryType pro) {
		return false;
	}

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		// If no sample is a DateTimeProp, no property is ever accepted.
		for(IDataEntityProperty property : propertys){//过滤日期字段
			if(property instanceof DateTimeProp && pro instanceof DateTimeProp)
				return true;
		}
		return false;
	}
}
