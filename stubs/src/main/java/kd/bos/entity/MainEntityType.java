// Stand-in for the host platform's main entity type: an entity's header with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends EntityType {

	public MainEntityType(String name) {
		super(name);
	}

	/** The fields of the header and of every entry, by key. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
		for (EntityType t : getAllEntities().values()) {
			for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
				map.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		return map;
	}

	/** This entity and its entries (and their sub-entries), by key. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> map = new LinkedHashMap<>();
		collect(this, map);
		return map;
	}

	private static void collect(EntityType t, Map<String, EntityType> map) {
		map.put(t.getName(), t);
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
				collect((EntityType) ((DynamicCollectionProperty) p).getItemType(), map);
			}
		}
	}

	/** The application of the entity: the prefix of its name ({@code im_purinbill} is of {@code im}). */
	public String getAppId() {
		int i = getName().indexOf('_');
		return i > 0 ? getName().substring(0, i) : getName();
	}

	/** The main organisation field: {@code org} when the entity has it, else its first reference to an org. */
	public String getMainOrg() {
		if (getProperties().containsKey("org")) {
			return "org";
		}
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof BasedataProp && "bos_org".equals(((BasedataProp) p).getBaseEntityId())) {
				return p.getName();
			}
		}
		return null;
	}
}
