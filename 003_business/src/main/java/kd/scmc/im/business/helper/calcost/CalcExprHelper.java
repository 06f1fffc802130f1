/*
 * Evaluates an expression against one data row. It pulls out the variable names, reads each from
 * the parameter's row model and turns base-data objects into their primary keys. It then builds
 * function instances from the parameter's function library, bound to the same row model, and runs
 * the formula engine with the values and functions.
 */
package kd.scmc.im.business.helper.calcost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;

/**
 * 表达式计算：按参数的当前行取变量值，用参数的函数库计算
 */
public class CalcExprHelper {

	/**
	 * 表达式的值；变量取当前行（及其单据头）的字段，基础资料取其主键
	 */
	public static Object getExpressionValue(ExpressionParameter param) {
		RowDataModel dataModel = param.getDataModel();
		Map<String, Object> values = new HashMap<>(16);
		for (String var : FormulaEngine.extractVariables(param.getExpression())) {
			Object value = dataModel.getValue(var);
			values.put(var, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		List<UDFunction> functions = new ArrayList<>(16);
		FunctionManage funcLib = param.getFcunLib();
		// Without a function library, the formula runs with no user functions.
		if (funcLib != null) {
			ExpressionContext context = new ExpressionContext(dataModel);
			for (BOSUDFunction func : funcLib.getFuncMap().values()) {
				functions.add(func.getInstance(context));
			}
		}
		return FormulaEngine.execExcelFormula(param.getExpression(), values, functions.toArray(new UDFunction[0]));
	}
}
