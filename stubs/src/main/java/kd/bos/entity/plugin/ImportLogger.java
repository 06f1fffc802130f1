// Stand-in for the host platform's import log: messages by spreadsheet row and the count of failed bills.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

	private final List<Map<String, Object>> logs = new ArrayList<>();
	private int failed;

	/** Records a message for the row at rowIndex (the bill's first row in the file). */
	public ImportLogger log(int rowIndex, String message) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("row", rowIndex);
		entry.put("message", message);
		logs.add(entry);
		return this;
	}

	/** Counts one more bill that failed to import. */
	public ImportLogger fail() {
		failed++;
		return this;
	}

	public List<Map<String, Object>> getLogs() {
		return logs;
	}

	public int getFailed() {
		return failed;
	}
}
