// Stand-in for the host's before-import event: the source rows about to be imported.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {

	private final List<Map<String, Object>> sourceDataList;

	public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
		this.sourceDataList = sourceDataList;
	}

	public List<Map<String, Object>> getSourceDataList() {
		return sourceDataList;
	}
}
