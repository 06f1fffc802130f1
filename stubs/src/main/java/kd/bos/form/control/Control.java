// Stand-in for the host's control on a form: its key, its view and the click listeners of a person's clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

	protected String key;
	protected IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	/** Host: records what a person sees of this control, on its form's record. */
	protected void record(java.util.Map<String, Object> entry) {
		if (view instanceof kd.bos.mvc.form.FormView) {
			((kd.bos.mvc.form.FormView) view).add(entry);
		} else {
			kd.bos.host.Recorder.add("view", entry);
		}
	}

	/** Host: who hears a click on this control. */
	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	/** Host: who hears a click on an item of this toolbar. */
	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}
}
