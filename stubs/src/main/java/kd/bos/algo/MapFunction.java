// Stand-in for the platform's row mapping function: turns one row into the values of a result row.
package kd.bos.algo;

public abstract class MapFunction {

	public abstract Object[] map(Row row);

	public abstract RowMeta getResultRowMeta();
}
