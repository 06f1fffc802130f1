// Stand-in for the host platform's field mapping of a conversion rule: a target field and where its value comes from.
package kd.bos.entity.botp;

public class FieldMapItem {

	private final String targetFieldKey;
	private final FieldConvertType fieldConvertType;
	private final String sourceFieldKey;
	private final CRFormula formula;
	private final CRFormula constant;
	private final CRValByConditions valByConditions;

	public FieldMapItem(String targetFieldKey, FieldConvertType fieldConvertType, String sourceFieldKey,
			CRFormula formula, CRFormula constant, CRValByConditions valByConditions) {
		this.targetFieldKey = targetFieldKey;
		this.fieldConvertType = fieldConvertType;
		this.sourceFieldKey = sourceFieldKey;
		this.formula = formula;
		this.constant = constant;
		this.valByConditions = valByConditions;
	}

	public String getTargetFieldKey() {
		return targetFieldKey;
	}

	public FieldConvertType getFieldConvertType() {
		return fieldConvertType;
	}

	public String getSourceFieldKey() {
		return sourceFieldKey;
	}

	public CRFormula getFormula() {
		return formula;
	}

	public CRFormula getConstant() {
		return constant;
	}

	public CRValByConditions getValByConditions() {
		return valByConditions;
	}
}
