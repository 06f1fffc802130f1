// Stand-in for the platform's conversion-rule condition: an expression kept as JSON on a rule or mapping.
package kd.bos.entity.botp;

public class CRCondition {

	private String expression;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
