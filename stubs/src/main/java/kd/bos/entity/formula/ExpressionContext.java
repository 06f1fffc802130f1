// Stand-in for the platform's expression context: the data a formula is evaluated on (no function here reads it).
package kd.bos.entity.formula;

public class ExpressionContext {

	public ExpressionContext(RowDataModel dataModel) {
	}
}
