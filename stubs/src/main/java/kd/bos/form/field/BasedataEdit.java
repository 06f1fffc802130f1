// Stand-in for the host's reference field editor: its picker (F7) asks the listeners before it opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
	private String baseEntityId;

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		if (!f7Listeners.contains(listener)) {
			f7Listeners.add(listener);
		}
	}

	/** Host: who is asked before the picker opens. */
	public List<BeforeF7SelectListener> getF7Listeners() {
		return f7Listeners;
	}

	/** Host: the entity the field refers to. */
	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	@Override
	public IDataEntityProperty getProperty() {
		return new BasedataProp(key, baseEntityId);
	}
}
