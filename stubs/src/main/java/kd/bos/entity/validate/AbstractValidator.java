// Stand-in for the host platform's validator of an operation: the bills under check, the operation, and the messages added per bill.
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

	private static final Map<String, String> OPERATION_NAMES = new HashMap<>();

	static {
		OPERATION_NAMES.put("save", "保存");
		OPERATION_NAMES.put("submit", "提交");
		OPERATION_NAMES.put("unsubmit", "撤销");
		OPERATION_NAMES.put("audit", "审核");
		OPERATION_NAMES.put("unaudit", "反审核");
		OPERATION_NAMES.put("delete", "删除");
	}

	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	protected String entityKey;
	protected String operateKey;
	private OperateOption option = OperateOption.create();
	private ValidateContext validateContext;
	private ValidateResult validateResult = new ValidateResult();

	/** Checks {@link #dataEntities} and adds a message to each bill that fails. */
	public abstract void validate();

	/** The fields the validator needs loaded with the bills; subclasses add to this set. */
	public Set<String> preparePropertys() {
		return new HashSet<>();
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	/** The operation's name as shown to users: the plain name of the operation key. */
	public String getOperationName() {
		return operateKey == null ? null : OPERATION_NAMES.getOrDefault(operateKey, operateKey);
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	public void setValidateContext(ValidateContext validateContext) {
		this.validateContext = validateContext;
	}

	/** The result shared by all validators of the operation: it holds the messages of those that ran before. */
	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResult validateResult) {
		this.validateResult = validateResult;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Warning);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, dataEntity.getBillPkId());
		info.setTitle(dataEntity.getBillNo());
		info.setMessage(message);
		info.setDataEntityIndex(dataEntity.getDataEntityIndex());
		validateResult.getAllErrorInfo().add(info);
	}
}
