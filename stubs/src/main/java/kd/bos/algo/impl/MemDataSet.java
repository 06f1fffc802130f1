// Stand-in for the platform's data set: rows in memory, read once through hasNext/next or a for loop.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

public class MemDataSet implements DataSet {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int pos;
	private boolean closed;

	public MemDataSet(String[] fields, List<Object[]> rows) {
		this.meta = new RowMeta(fields);
		this.rows = new ArrayList<>(rows);
		AlgoContext.track(this);
	}

	/** Host extra: reads the rest of a data set as value arrays. */
	public static List<Object[]> read(DataSet ds) {
		List<Object[]> out = new ArrayList<>();
		while (ds.hasNext()) {
			out.add(RowUtil.toArray(ds.next()));
		}
		return out;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean hasNext() {
		if (closed) {
			throw new IllegalStateException("DataSet is closed");
		}
		return pos < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(meta, rows.get(pos++));
	}

	@Override
	public Iterator<Row> iterator() {
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return MemDataSet.this.hasNext();
			}

			@Override
			public Row next() {
				return MemDataSet.this.next();
			}
		};
	}

	@Override
	public DataSet copy() {
		hasNext();
		return new MemDataSet(meta.getFieldNames(), rows.subList(pos, rows.size()));
	}

	@Override
	public DataSet where(String expr) {
		// Only a single condition of the form field = number or field = 'text' is read in this
		// stub; anything else makes Expr.parse throw, whereas the platform's where accepts fuller
		// expressions.
		Expr cond = Expr.parse(expr);
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : read(this)) {
			if (cond.test(new MemRow(meta, r))) {
				out.add(r);
			}
		}
		return new MemDataSet(meta.getFieldNames(), out);
	}

	@Override
	public JoinDataSet join(DataSet right) {
		return new JoinDataSet(this, right, false);
	}

	@Override
	public JoinDataSet leftJoin(DataSet right) {
		return new JoinDataSet(this, right, true);
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}

	@Override
	public void close() {
		closed = true;
	}
}
