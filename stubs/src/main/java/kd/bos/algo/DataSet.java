// Stand-in for the platform's data set: rows with named fields, read once, with join, group and filter.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean hasNext();

	Row next();

	/** A new data set over the rows not read yet; this one is left as it is. */
	DataSet copy();

	/** Rows for which the expression holds (a field equal to a literal). */
	DataSet where(String expr);

	JoinDataSet join(DataSet right);

	JoinDataSet leftJoin(DataSet right);

	GroupbyDataSet groupBy(String[] fields);

	@Override
	void close();
}
