// Stand-in for the host platform's query service: flat rows of selected fields from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * A select list names fields by dotted paths ({@code a, b.c, entry.d as x, entry.e y}); a row's property is the
 * alias or the path as written. Selecting an entry's field gives one row per entry row (a header
 * without rows still gives one), and filters on that entry then apply to the row. References read
 * as their ids; an empty reference as 0.
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		String[][] fields = parse(selectFields);
		DynamicObjectType rowType = new DynamicObjectType(entityName);
		DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
		for (Object[] values : rows(entityName, fields, filters, orderBys, top)) {
			DynamicObject row = new DynamicObject(rowType);
			for (int i = 0; i < fields.length; i++) {
				row.set(fields[i][1], values[i]);
			}
			out.add(row);
		}
		return out;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Conditions on an entry's fields hold on one row of it together, as the query's join gives them. */
	public static boolean exists(String entityName, QFilter[] filters) {
		StringBuilder paths = new StringBuilder("id");
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f != null) {
				for (String p : f.properties()) {
					paths.append(',').append(p);
				}
			}
		}
		return !rows(entityName, parse(paths.toString()), filters, null, 1).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
		List<Object> ids = new ArrayList<>();
		for (Object[] r : rows(entityName, parse("id"), filters, orderBys, top)) {
			ids.add(r[0]);
		}
		return ids;
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		String[][] fields = parse(selectFields);
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i][1];
		}
		return new MemDataSet(names, rows(entityName, fields, filters, orderBys, top));
	}

	/** Each field as {path, name}. */
	private static String[][] parse(String selectFields) {
		List<String[]> list = new ArrayList<>();
		for (String f : selectFields.split(",")) {
			f = f.trim();
			if (f.isEmpty()) {
				continue;
			}
			String[] parts = f.split("(?i)\\s+as\\s+|\\s+");
			list.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
		}
		return list.toArray(new String[0][]);
	}

	private static List<Object[]> rows(String entityName, String[][] fields, QFilter[] filters, String orderBys, int top) {
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject obj : Store.list(entityName)) {
			for (DynamicObject view : expand(obj, fields, 0)) {
				if (!Store.passes(view, filters)) {
					continue;
				}
				Object[] r = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					List<Object> vs = QFilter.valuesAt(view, fields[i][0]);
					Object v = vs.isEmpty() ? null : vs.get(0);
					r[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof DynamicObjectCollection ? null : v;
					if (r[i] == null && isReference(entityName, fields[i][0])) {
						r[i] = 0L;
					}
				}
				rows.add(r);
			}
		}
		sort(rows, fields, orderBys);
		return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
	}

	/** Whether the path ends at a reference field (or its id): an empty reference reads as id 0, as the platform gives it. */
	private static boolean isReference(String entityName, String path) {
		IDataEntityProperty p = null;
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		for (String key : path.split("\\.")) {
			if ("id".equals(key) && p instanceof BasedataProp) {
				return true;
			}
			if (type == null) {
				return false;
			}
			p = type.getProperties().get(key);
			type = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
		}
		return p instanceof BasedataProp;
	}

	/**
	 * Views of the object, one per row of the entry that the fields select (at path depth {@code depth}):
	 * copies whose entry holds only that row. Sub-entries of that entry expand the same way. Host: also
	 * used by the store's load, where the paths are the filters' own.
	 */
	public static List<DynamicObject> expand(DynamicObject obj, String[][] fields, int depth) {
		String entry = null;
		for (String[] f : fields) {
			String[] p = f[0].split("\\.");
			if (p.length > depth + 1 && obj.getDynamicObjectType().getProperties().get(p[depth]) instanceof DynamicCollectionProperty) {
				entry = p[depth];
				break;
			}
		}
		if (entry == null) {
			return Collections.singletonList(obj);
		}
		List<DynamicObject> views = new ArrayList<>();
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
		for (DynamicObject row : rows) {
			for (DynamicObject rowView : expand(row, sub(fields, entry), 0)) {
				views.add(narrow(obj, entry, rows, rowView));
			}
		}
		if (views.isEmpty()) {
			views.add(narrow(obj, entry, rows, null));
		}
		return views;
	}

	/** The fields below {@code entry}, without the entry's key. */
	private static String[][] sub(String[][] fields, String entry) {
		List<String[]> list = new ArrayList<>();
		for (String[] f : fields) {
			if (f[0].startsWith(entry + ".")) {
				list.add(new String[] {f[0].substring(entry.length() + 1), f[1]});
			}
		}
		return list.toArray(new String[0][]);
	}

	private static DynamicObject narrow(DynamicObject obj, String entry, DynamicObjectCollection rows, DynamicObject row) {
		DynamicObject view = new DynamicObject(obj.getDynamicObjectType());
		view.values().putAll(obj.values());
		DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
		if (row != null) {
			one.add(row);
		}
		view.values().put(entry, one);
		return view;
	}

	private static void sort(List<Object[]> rows, String[][] fields, String orderBys) {
		if (orderBys == null || orderBys.trim().isEmpty()) {
			return;
		}
		final List<int[]> keys = new ArrayList<>();
		for (String o : orderBys.split(",")) {
			String[] p = o.trim().split("\\s+");
			for (int i = 0; i < fields.length; i++) {
				if (fields[i][0].equals(p[0]) || fields[i][1].equals(p[0])) {
					keys.add(new int[] {i, p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? -1 : 1});
					break;
				}
			}
		}
		rows.sort((a, b) -> {
			for (int[] k : keys) {
				int c = Values.compare(a[k[0]], b[k[0]]);
				if (c != 0) {
					return c * k[1];
				}
			}
			return 0;
		});
	}
}
