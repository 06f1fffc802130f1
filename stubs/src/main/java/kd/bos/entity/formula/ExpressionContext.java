// Stand-in for the platform's expression context: the data a formula is evaluated on.
package kd.bos.entity.formula;

public class ExpressionContext {

	private final RowDataModel dataModel;

	public ExpressionContext(RowDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/** The row the expression reads, or null when the formula runs on given values only. */
	public RowDataModel getDataModel() {
		return dataModel;
	}
}
