// Stand-in for the host's batch of entry rows: named columns and rows of values in column order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

	private final List<String> fields = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		this.fields.addAll(Arrays.asList(fields));
	}

	/** Adds a column; values given here fill the column of the rows added so far, or start new rows. */
	public void addField(String field, Object... values) {
		fields.add(field);
		for (int i = 0; i < values.length; i++) {
			if (i >= rows.size()) {
				rows.add(new Object[0]);
			}
			Object[] row = Arrays.copyOf(rows.get(i), fields.size());
			row[fields.size() - 1] = values[i];
			rows.set(i, row);
		}
	}

	public void addRow(Object... values) {
		rows.add(values);
	}

	public List<String> getFields() {
		return fields;
	}

	public int getCount() {
		return rows.size();
	}

	public Object getValue(String field, int row) {
		int col = fields.indexOf(field);
		Object[] values = rows.get(row);
		return col < 0 || col >= values.length ? null : values[col];
	}
}
