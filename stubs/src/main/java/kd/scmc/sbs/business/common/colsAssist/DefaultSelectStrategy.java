// Stand-in for the supply-chain base service's field selection strategy: which entries and fields of a bill a field picker offers.
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

/** By default every entry and every field is offered; subclasses narrow the choice. */
public class DefaultSelectStrategy {

	public boolean filterEntryPro(EntryType pro) {
		return true;
	}

	public boolean filterPro(IDataEntityProperty pro) {
		return true;
	}
}
