// Stand-in for the supply-chain extension's entry row operation plug-in (such as split row): it shares the quantities out over the rows.
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

public interface IEntryRowOpFormPlugin {

	/** Called after the new rows were made: sets the quantity fields of the source and new rows. */
	void calQtyTypeFields(EntryRowOpArgs args);
}
