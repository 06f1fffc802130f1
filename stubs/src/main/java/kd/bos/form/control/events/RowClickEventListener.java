// Stand-in for the host's listener of entry row clicks (plug-ins implement it; none registers it).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
