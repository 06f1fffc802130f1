// Stand-in for the host platform's event after a push mapped the fields: the target data and the source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {

	private ExtendedDataEntitySet targetExtDataEntitySet;
	private final Map<String, DynamicProperty> fldProperties;

	public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
			Map<String, DynamicProperty> fldProperties) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
		this.fldProperties = fldProperties;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}

	public void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
	}

	/** The properties of the source rows (a target row's "ConvertSource"), by field key ("entry.id" for a row's id). */
	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}
}
