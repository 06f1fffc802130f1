// Stand-in for the platform's group builder: groupBy(fields).sum(f)...finish() on rows in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.MemRow;

public class GroupbyDataSet {

	private final DataSet src;
	private final String[] groups;
	private final List<String> sums = new ArrayList<>();

	public GroupbyDataSet(DataSet src, String[] groups) {
		this.src = src;
		this.groups = groups;
	}

	public GroupbyDataSet sum(String field) {
		sums.add(field);
		return this;
	}

	/** One row per group, in the order the groups first appear: the group fields, then each sum. */
	public DataSet finish() {
		RowMeta meta = src.getRowMeta();
		int[] g = new int[groups.length];
		for (int i = 0; i < g.length; i++) {
			g[i] = meta.getFieldIndex(groups[i]);
		}
		int[] s = new int[sums.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = meta.getFieldIndex(sums.get(i));
		}
		Map<List<String>, Object[]> out = new LinkedHashMap<>();
		for (Object[] r : MemDataSet.read(src)) {
			String[] key = new String[g.length];
			for (int i = 0; i < g.length; i++) {
				key[i] = MemRow.key(r[g[i]]);
			}
			Object[] acc = out.get(Arrays.asList(key));
			if (acc == null) {
				acc = new Object[g.length + s.length];
				for (int i = 0; i < g.length; i++) {
					acc[i] = r[g[i]];
				}
				out.put(Arrays.asList(key), acc);
			}
			for (int i = 0; i < s.length; i++) {
				BigDecimal v = MemRow.toBigDecimal(r[s[i]]);
				if (v != null) {
					BigDecimal sum = (BigDecimal) acc[g.length + i];
					acc[g.length + i] = sum == null ? v : sum.add(v);
				}
			}
		}
		String[] names = new String[g.length + s.length];
		System.arraycopy(groups, 0, names, 0, g.length);
		for (int i = 0; i < s.length; i++) {
			names[g.length + i] = sums.get(i);
		}
		return new MemDataSet(names, new ArrayList<>(out.values()));
	}
}
