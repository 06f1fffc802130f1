// Stand-in for the host platform's property of a data entity: name, display name, owning type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();
}
