// Stand-in for the host platform's conversion-rule expression: a formula or constant text of a field mapping.
package kd.bos.entity.botp;

public class CRFormula {

	private final String expression;

	public CRFormula(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}
}
