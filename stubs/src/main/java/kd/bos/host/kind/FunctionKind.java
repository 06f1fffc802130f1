// Stand-in for the host platform's formula engine and data set mapping (runner kind "function"): a formula function called by the formula engine, or a map function run over a data set.
// Scenario: plugin (class), args (constructor arguments; a RowMeta parameter takes the data set's). A formula
// function (UDFunction): calls, one argument list per call; the engine evaluates NAME(arg, ...) on them. A map
// function (MapFunction): dataset {fields, rows}, mapped row by row. Prints result, one item per call or row
// (an exception as {error}).
package kd.bos.host.kind;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;

public class FunctionKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		Class<?> cls = Class.forName(json.getString("plugin"));
		JSONArray args = json.getJSONArray("args") == null ? new JSONArray() : json.getJSONArray("args");
		JSONArray result = new JSONArray();
		if (MapFunction.class.isAssignableFrom(cls)) {
			JSONObject ds = json.getJSONObject("dataset");
			List<Object[]> rows = new ArrayList<>();
			for (Object r : ds.getJSONArray("rows")) {
				rows.add(((List<?>) sc.value(r)).toArray());
			}
			MemDataSet data = new MemDataSet(ds.getJSONArray("fields").toArray(new String[0]), rows);
			MapFunction fn = (MapFunction) construct(sc, cls, args, data.getRowMeta());
			String[] fields = fn.getResultRowMeta().getFieldNames();
			for (Row row : data) {
				try {
					Object[] values = fn.map(row);
					Map<String, Object> out = new LinkedHashMap<>();
					for (int i = 0; i < fields.length; i++) {
						out.put(fields[i], values[i]);
					}
					result.add(Json.of(out));
				} catch (RuntimeException e) {
					result.add(error(e));
				}
			}
		} else {
			UDFunction fn = (UDFunction) construct(sc, cls, args, null);
			if (fn instanceof BOSUDFunction) {
				fn = ((BOSUDFunction) fn).getInstance(new ExpressionContext(null));
			}
			for (Object call : json.getJSONArray("calls")) {
				Map<String, Object> params = new LinkedHashMap<>();
				StringBuilder expr = new StringBuilder(fn.getName()).append('(');
				for (Object a : (JSONArray) call) {
					String name = "p" + params.size();
					expr.append(params.isEmpty() ? "" : ",").append(name);
					params.put(name, sc.value(a));
				}
				try {
					result.add(Json.of(FormulaEngine.execExcelFormula(expr.append(')').toString(), params, new UDFunction[] {fn})));
				} catch (RuntimeException e) {
					result.add(error(e));
				}
			}
		}
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("result", result);
		return out;
	}

	private static JSONObject error(RuntimeException e) {
		JSONObject err = new JSONObject(new LinkedHashMap<>());
		err.put("error", ServiceKind.error(e));
		return err;
	}

	/**
	 * A new instance by the constructor taking the arguments (a last array parameter takes the rest).
	 * A RowMeta parameter gets the given one; a property is written {"field": "entity.key"} (an entry's
	 * field "entity.entry.key"), an entry type {"entry": "entity.entry"} (a sub-entry "entity.entry.sub"),
	 * both read from the run's metadata.
	 */
	static Object construct(Scenario sc, Class<?> cls, JSONArray args, RowMeta rowMeta) throws Exception {
		for (Constructor<?> c : cls.getConstructors()) {
			int n = c.getParameterCount();
			boolean varargs = c.isVarArgs();
			if (varargs ? args.size() >= n - 1 : args.size() == n) {
				try {
					return c.newInstance(values(sc, c.getParameterTypes(), c.getGenericParameterTypes(), varargs, args, rowMeta));
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new IllegalArgumentException("no constructor of " + cls.getName() + " for " + args.size() + " arguments");
	}

	/** The JSON arguments as the parameter types ask; with varargs the remaining arguments fill the last array. */
	static Object[] values(Scenario sc, Class<?>[] types, Type[] generic, boolean varargs, JSONArray args, RowMeta rowMeta) {
		Object[] out = new Object[types.length];
		int fixed = varargs ? types.length - 1 : types.length;
		for (int i = 0; i < fixed; i++) {
			out[i] = value(sc, args.get(i), types[i], generic[i], rowMeta);
		}
		if (varargs) {
			Class<?> item = types[fixed].getComponentType();
			Object arr = java.lang.reflect.Array.newInstance(item, args.size() - fixed);
			for (int i = fixed; i < args.size(); i++) {
				java.lang.reflect.Array.set(arr, i - fixed, value(sc, args.get(i), item, item, rowMeta));
			}
			out[fixed] = arr;
		}
		return out;
	}

	static Object value(Scenario sc, Object arg, Class<?> type, Type generic, RowMeta rowMeta) {
		if (type == RowMeta.class) {
			return rowMeta;
		}
		if (IDataEntityProperty.class.isAssignableFrom(type)) {
			String path = ((JSONObject) arg).getString("field");
			int dot = path.indexOf('.');
			return EntityMetadataCache.getDataEntityType(path.substring(0, dot)).findProperty(path.substring(dot + 1));
		}
		if (EntryType.class.isAssignableFrom(type)) {
			String path = ((JSONObject) arg).getString("entry");
			int dot = path.indexOf('.');
			DynamicCollectionProperty p = (DynamicCollectionProperty) EntityMetadataCache
					.getDataEntityType(path.substring(0, dot)).findProperty(path.substring(dot + 1));
			return p.getItemType();
		}
		return ServiceKind.convert(sc, arg, generic);
	}
}
