/*
 * Column-selection strategy that limits selection to the fields of one named bill entry. An entry
 * is accepted only if its name equals billEntry, it is not exactly a LinkEntryType, and it is not
 * "snentity". Header fields are rejected; any other property is accepted only when its class
 * equals that of one of the sample properties.
 */
package kd.scmc.im.business.helper.calcost.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;

public class EntryFieldStrategy extends DefaultSelectStrategy{//单据分录
	private IDataEntityProperty[] propertys;
	// 单据分录
	private String billEntry;
	public EntryFieldStrategy(String billEntry,IDataEntityProperty...properties){
		this.propertys=properties;
		this.billEntry = billEntry;
	}
	@Override
	public boolean filterEntryPro(EntryType pro) {
		String entryName = pro.getName();
		// The class check is exact, so a subclass of LinkEntryType is not excluded.
		if (!pro.getClass().equals(LinkEntryType.class)&&!"snentity".equals(entryName)&&entryName.equals(billEntry)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		if(pro.getParent() instanceof MainEntityType)//过滤表头
			return false;
		for(IDataEntityProperty property : propertys){//过滤属性
			// Uses class equality, not instanceof, so subclasses of a sample's type do not match.
			if(pro.getClass().equals(property.getClass()))
				return true;
		}
		return false;
	}

}
