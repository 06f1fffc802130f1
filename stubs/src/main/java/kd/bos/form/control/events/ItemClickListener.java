// Stand-in for the host's listener of clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {

	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	default void itemClick(ItemClickEvent evt) {
	}
}
