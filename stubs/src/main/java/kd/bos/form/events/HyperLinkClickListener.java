// Stand-in for the host's listener of hyperlink clicks in an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

	default void hyperLinkClick(HyperLinkClickEvent evt) {
	}
}
