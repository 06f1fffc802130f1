// Stand-in for the host platform's push (conversion) plug-in base: the push's rule, option, types and events.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

	private ConvertRuleElement rule;
	private OperateOption option;
	private MainEntityType tgtMainType;

	/** Host: set before the push fires its events. */
	public void initialize(ConvertRuleElement rule, OperateOption option, MainEntityType tgtMainType) {
		this.rule = rule;
		this.option = option;
		this.tgtMainType = tgtMainType;
	}

	public ConvertRuleElement getRule() {
		return rule;
	}

	public OperateOption getOption() {
		return option;
	}

	public MainEntityType getTgtMainType() {
		return tgtMainType;
	}

	/** Fired when the target bills hold the mapped values. */
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
	}

	/** Fired last, when the target bills are complete. */
	public void afterConvert(AfterConvertEventArgs e) {
	}
}
