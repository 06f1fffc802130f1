/*
 * Base class for assembly-bill operation plugins. Its onPreparePropertys adds the head and entry
 * fields those operations read, so the operation loads them with the bills. Subclasses that
 * override it must call super to keep this list.
 */
package kd.scmc.im.opplugin.assembbill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 组装单操作插件基类：加载组装单各操作共用的字段，即单据来源、币别、组套分录（billentry）与子件分录（afterentity）的
 * 物料、单位、数量和加工费。
 */
public abstract class AbstractAssembBillOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keeps any field keys the framework or a parent class already added.
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billcretype");
		fieldKeys.add("currency");
		fieldKeys.add("billentry.material");
		fieldKeys.add("billentry.baseunit");
		fieldKeys.add("billentry.qty");
		fieldKeys.add("billentry.processingfee");
		// Sub-entry fields are given as paths through billentry, because afterentity sits under
		// it.
		fieldKeys.add("billentry.afterentity.material1");
		fieldKeys.add("billentry.afterentity.qty1");
	}
}
