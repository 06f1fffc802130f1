// Stand-in for the host platform's operation options: named text variables.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public String getVariableValue(String name) {
		String v = variables.get(name);
		if (v == null) {
			throw new IllegalArgumentException("no option variable " + name);
		}
		return v;
	}

	public String getVariableValue(String name, String defaultValue) {
		String v = variables.get(name);
		return v == null ? defaultValue : v;
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
