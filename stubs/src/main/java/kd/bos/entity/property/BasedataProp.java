// Stand-in for the host platform's base data field: a reference to an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** The field's own filter on the data it refers to: no field filter is configured in a run, so none. */
	public kd.bos.entity.filter.FilterBuilder buildCoreFilter(kd.bos.entity.datamodel.IDataModel model) {
		kd.bos.entity.filter.FilterBuilder builder = new kd.bos.entity.filter.FilterBuilder(
				kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId), null);
		builder.buildFilter();
		return builder;
	}
}
