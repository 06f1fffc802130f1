// Stand-in for the platform's expression parameter: an expression with the row and function library it runs on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {

	private final String expression;
	private final RowDataModel dataModel;
	private FunctionManage funcLib;

	public ExpressionParameter(String expression, RowDataModel dataModel) {
		this.expression = expression;
		this.dataModel = dataModel;
	}

	public void setFcunLib(FunctionManage funcLib) {
		this.funcLib = funcLib;
	}

	/** The row the expression reads; it also becomes the data model's row. */
	public void setActiveRow(DynamicObject activeRow) {
		dataModel.setRowContext(activeRow);
	}

	public String getExpression() {
		return expression;
	}

	public RowDataModel getDataModel() {
		return dataModel;
	}

	public FunctionManage getFcunLib() {
		return funcLib;
	}
}
