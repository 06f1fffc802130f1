// Stand-in for the host's hook that fills the referenced objects of loaded data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

	void fillReferenceData(Object[] objs, IDataEntityType dType);
}
