// Stand-in for the host's after-import event of one imported bill: the source row.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {

	private Map<String, Object> sourceData;

	public Map<String, Object> getSourceData() {
		return sourceData;
	}
}
