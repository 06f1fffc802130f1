// Stand-in for the platform's service dispatcher: calls a service of this or another application by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Recorder;

/**
 * Services of this application (app "im") run in its own implementation,
 * kd.scmc.im.mservice.&lt;area&gt;.&lt;Service&gt;Impl. A call to another application's service is
 * recorded in the "services" channel and answered by the replacement
 * kd.bos.host.service.&lt;Service&gt;, when there is one with the method; otherwise it answers null.
 */
public class DispatchServiceHelper {

	/** This application's services by the area (package) of their interface and implementation. */
	private static final Map<String, String> OWN = new HashMap<>();

	static {
		OWN.put("InvBillPurInfoService", "bill");
		OWN.put("BizGroupRecordService", "bizgroup");
		OWN.put("PoToReceiveBotpService", "botp");
		OWN.put("CalCostService", "calcost");
		OWN.put("InvqueryService", "invquery");
		OWN.put("InvKitService", "kit");
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		Object[] args = paras == null ? new Object[0] : paras;
		String area = OWN.get(serviceName);
		if ("im".equals(appId) && area != null) {
			return call("kd.scmc.im.mservice." + area + "." + serviceName + "Impl", methodName, args, true);
		}
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("cloud", cloudId);
		entry.put("app", appId);
		entry.put("service", serviceName);
		entry.put("method", methodName);
		entry.put("args", Arrays.asList(args));
		Recorder.add("services", entry);
		return call("kd.bos.host.service." + serviceName, methodName, args, false);
	}

	private static Object call(String className, String methodName, Object[] args, boolean required) {
		Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			if (required) {
				throw new IllegalStateException("no service implementation " + className, e);
			}
			return null;
		}
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length && accepts(m, args)) {
				try {
					return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					throw new IllegalStateException(cause);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		if (required) {
			throw new IllegalStateException("no method " + methodName + " on " + className);
		}
		return null;
	}

	private static boolean accepts(Method m, Object[] args) {
		Class<?>[] types = m.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
