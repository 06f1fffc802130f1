// Stand-in for the host platform's entry type: the row type of an entry, named by the entry key.
package kd.bos.entity;

import kd.bos.mvc.form.FormLayout;

public class EntryType extends EntityType {

	private final EntityType owner;

	public EntryType(String name, EntityType owner) {
		super(name);
		this.owner = owner;
	}

	/** The entry's table, as the shipped metadata of the entity that holds it names it; null when it names none. */
	@Override
	public String getAlias() {
		EntityType root = owner;
		while (root instanceof EntryType) {
			root = ((EntryType) root).owner;
		}
		return FormLayout.of(root.getName()).getTables().get(getName());
	}

	/** Host: the type that holds this entry. */
	public EntityType owner() {
		return owner;
	}
}
