// Stand-in for the host platform's entry type: the row type of an entry, named by the entry key.
package kd.bos.entity;

public class EntryType extends EntityType {

	private final EntityType owner;

	public EntryType(String name, EntityType owner) {
		super(name);
		this.owner = owner;
	}

	/**
	 * The entry's table: {@code t_<entity>entry} for the bill entry ({@code billentry}), else
	 * {@code t_<entity><entry key>}, where entity is the bill that holds the entry.
	 */
	@Override
	public String getAlias() {
		EntityType root = owner;
		while (root instanceof EntryType) {
			root = ((EntryType) root).owner;
		}
		return "t_" + root.getName() + ("billentry".equals(getName()) ? "entry" : getName());
	}

	/** Host: the type that holds this entry. */
	public EntityType owner() {
		return owner;
	}
}
