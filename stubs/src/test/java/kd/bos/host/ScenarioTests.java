package kd.bos.host;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Runs every scenario of a module's test resources through the runner, one test each, and checks the
 * outcome against the scenario's {@code expect}: each expected object's keys match (recursively), an
 * expected array matches element by element with the same length, a string starting with {@code ~}
 * must be contained, numbers compare by value.
 */
public final class ScenarioTests {

	private ScenarioTests() {
	}

	public static Stream<DynamicTest> all(Class<?> owner) throws Exception {
		URL dir = owner.getClassLoader().getResource("scenarios");
		File[] files = dir == null ? new File[0] : new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
		Arrays.sort(files);
		return Arrays.stream(files).map(f -> DynamicTest.dynamicTest(f.getName(), () -> {
			JSONObject out = Runner.runResource("scenarios/" + f.getName());
			JSONObject scenario = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
			// nested maps and lists (recorded entries, key lists) as JSON, the way the runner prints them
			Object printed = JSON.parse(JSON.toJSONString(out, SerializerFeature.WriteMapNullValue,
					SerializerFeature.DisableCircularReferenceDetect));
			check("", scenario.get("expect"), printed, out);
		}));
	}

	private static void check(String path, Object expected, Object actual, JSONObject out) {
		if (expected instanceof JSONObject) {
			if (!(actual instanceof JSONObject)) {
				fail(path + ": expected an object, got " + actual + "\n" + out);
			}
			for (Map.Entry<String, Object> e : ((JSONObject) expected).entrySet()) {
				check(path + "." + e.getKey(), e.getValue(), ((JSONObject) actual).get(e.getKey()), out);
			}
		} else if (expected instanceof JSONArray) {
			JSONArray exp = (JSONArray) expected;
			if (!(actual instanceof JSONArray) || ((JSONArray) actual).size() != exp.size()) {
				fail(path + ": expected " + exp.size() + " items, got " + actual + "\n" + out);
			}
			for (int i = 0; i < exp.size(); i++) {
				check(path + "[" + i + "]", exp.get(i), ((JSONArray) actual).get(i), out);
			}
		} else if (expected instanceof String && ((String) expected).startsWith("~")) {
			if (actual == null || !actual.toString().contains(((String) expected).substring(1))) {
				fail(path + ": expected to contain " + expected + ", got " + actual + "\n" + out);
			}
		} else if (expected instanceof Number && actual instanceof Number) {
			if (new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())) != 0) {
				fail(path + ": expected " + expected + ", got " + actual + "\n" + out);
			}
		} else if (expected == null ? actual != null : !expected.equals(actual)) {
			fail(path + ": expected " + expected + ", got " + actual + "\n" + out);
		}
	}
}
