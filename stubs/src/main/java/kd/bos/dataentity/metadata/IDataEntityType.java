// Stand-in for the host platform's data entity type: the name and the properties of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	DataEntityPropertyCollection getProperties();

	String getDBRouteKey();
}
