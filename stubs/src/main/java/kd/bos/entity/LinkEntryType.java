// Stand-in for the host platform's link entry type: the rows that record an entry row's source (key ending _lk).
package kd.bos.entity;

public class LinkEntryType extends EntryType {

	public LinkEntryType(String name, EntityType owner) {
		super(name, owner);
	}
}
