// Stand-in for the platform's business formula function: a user function the engine instantiates per expression context.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

public interface BOSUDFunction extends UDFunction {

	BOSUDFunction getInstance(ExpressionContext expressionContext);
}
