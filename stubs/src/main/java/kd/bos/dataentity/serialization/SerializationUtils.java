// Stand-in for the host platform's serialisation helpers: JSON text to objects and back (over fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static <T> T fromJsonString(String json, Class<T> cls) {
		return JSON.parseObject(json, cls);
	}

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}
}
