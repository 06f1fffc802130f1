// Stand-in for the platform's join builder: join/leftJoin(...).on(a, b).select(...).finish() on rows in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.MemRow;

public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final boolean leftJoin;
	private final List<String[]> on = new ArrayList<>();
	private String[] fields;
	private String[] leftFields;
	private String[] rightFields;

	public JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
		this.left = left;
		this.right = right;
		this.leftJoin = leftJoin;
	}

	public JoinDataSet on(String leftField, String rightField) {
		on.add(new String[] {leftField, rightField});
		return this;
	}

	/** Fields of the result: each taken from the left side if it has it, else from the right. */
	public JoinDataSet select(String[] fields) {
		this.fields = fields;
		return this;
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	public DataSet finish() {
		RowMeta lm = left.getRowMeta();
		RowMeta rm = right.getRowMeta();
		List<String> names = new ArrayList<>();
		List<int[]> from = new ArrayList<>(); // {0 left / 1 right, index}
		if (fields != null) {
			for (String f : fields) {
				int i = lm.indexOf(f);
				from.add(i >= 0 ? new int[] {0, i} : new int[] {1, rm.getFieldIndex(f)});
				names.add(f);
			}
		} else {
			for (String f : leftFields == null ? lm.getFieldNames() : leftFields) {
				from.add(new int[] {0, lm.getFieldIndex(f)});
				names.add(f);
			}
			for (String f : rightFields == null ? rm.getFieldNames() : rightFields) {
				from.add(new int[] {1, rm.getFieldIndex(f)});
				names.add(f);
			}
		}
		int[] lk = new int[on.size()];
		int[] rk = new int[on.size()];
		for (int i = 0; i < lk.length; i++) {
			lk[i] = lm.getFieldIndex(on.get(i)[0]);
			rk[i] = rm.getFieldIndex(on.get(i)[1]);
		}
		Map<List<String>, List<Object[]>> byKey = new HashMap<>();
		for (Object[] r : MemDataSet.read(right)) {
			List<String> key = key(r, rk);
			if (key != null) {
				byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
			}
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] l : MemDataSet.read(left)) {
			List<String> key = key(l, lk);
			List<Object[]> matches = key == null ? null : byKey.get(key);
			if (matches == null) {
				if (leftJoin) {
					out.add(row(l, null, from));
				}
				continue;
			}
			for (Object[] r : matches) {
				out.add(row(l, r, from));
			}
		}
		return new MemDataSet(names.toArray(new String[0]), out);
	}

	private static List<String> key(Object[] row, int[] idx) {
		String[] key = new String[idx.length];
		for (int i = 0; i < idx.length; i++) {
			key[i] = MemRow.key(row[idx[i]]);
			if (key[i] == null) {
				return null;
			}
		}
		return Arrays.asList(key);
	}

	private static Object[] row(Object[] l, Object[] r, List<int[]> from) {
		Object[] v = new Object[from.size()];
		for (int i = 0; i < v.length; i++) {
			int[] f = from.get(i);
			Object[] src = f[0] == 0 ? l : r;
			v[i] = src == null ? null : src[f[1]];
		}
		return v;
	}
}
