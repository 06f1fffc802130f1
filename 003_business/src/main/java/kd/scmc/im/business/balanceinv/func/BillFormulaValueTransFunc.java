/*
 * Turns each dataset row into an output row by evaluating Excel-style formulas and writing each
 * result into its target field. Columns whose names end in "_XX" become the formula variables,
 * with that suffix removed. Each formula is then run against those variables, together with every
 * function registered in the shared FunctionManage, including GetSupplyOrg. The output keeps the
 * input RowMeta, so every target field must already be a column of it.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;

/**
 * 按公式计算字段取值的转换函数
 */
public class BillFormulaValueTransFunc extends MapFunction {

	private RowMeta rowMeta;
	private Map<String, String> fieldExpressionMap;
	private FunctionManage functionManage;

	public BillFormulaValueTransFunc(RowMeta rowMeta, Map<String, String> fieldExpressionMap) {
		this.fieldExpressionMap = fieldExpressionMap;
		this.rowMeta = rowMeta;
		// 初始化自定义函数
		functionManage = FunctionManage.get();
		// The function is registered once, here, so that map can pass it to every formula it
		// evaluates.
		functionManage.addFunc("GetSupplyOrg", new GetSupplyOrg());
	}

	@Override
	public Object[] map(Row row) {
		Map<String, Object> rowMap = RowUtil.toMap(row);
		Map<String, Object> param = new HashMap<>();
		rowMap.forEach((field, value) -> {
			if (field.endsWith("_XX")) {
				// The replace removes every occurrence of "_XX", so a column "qty_XX" becomes the
				// variable "qty".
				param.put(field.replace("_XX", ""), value);
			}
		});
		Object[] objArr = RowUtil.toArray(row);
		// 执行公式取值规则
		BOSUDFunction[] bosUdFunctions = functionManage.getFuncMap().values().toArray(new BOSUDFunction[0]);
		for (Map.Entry<String, String> fieldExpression : fieldExpressionMap.entrySet()) {
			Object result = FormulaEngine.execExcelFormula(fieldExpression.getValue(), param,
					(UDFunction[]) bosUdFunctions);
			// The formula result overwrites whatever value the query put into the target column.
			objArr[rowMeta.getFieldIndex(fieldExpression.getKey())] = result;
		}
		return objArr;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

}
