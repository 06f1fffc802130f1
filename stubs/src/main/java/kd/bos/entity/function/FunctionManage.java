// Stand-in for the platform's function library: the shared set of business formula functions by name.
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionManage {

	private static final FunctionManage SHARED = new FunctionManage();

	private final Map<String, BOSUDFunction> funcMap = new LinkedHashMap<>();

	public static FunctionManage get() {
		return SHARED;
	}

	/** Registers the function under the name; a later registration replaces an earlier one. */
	public synchronized void addFunc(String name, BOSUDFunction func) {
		funcMap.put(name, func);
	}

	public synchronized Map<String, BOSUDFunction> getFuncMap() {
		return new LinkedHashMap<>(funcMap);
	}
}
