// Stand-in for the host's form operation (a button's operation): its key and its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

	private final String operateKey;
	private final OperateOption option = OperateOption.create();

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}
}
