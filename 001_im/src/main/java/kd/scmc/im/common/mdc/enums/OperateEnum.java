/*
 * Maps operation keys such as save, submit, audit and charge-against to localized operation names
 * that are used in messages.
 */
package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据操作：name 为操作标识，value 为操作名称（用于提示）。
 */
public enum OperateEnum {

	SAVE("save", "保存"),
	SUBMIT("submit", "提交"),
	UN_SUBMIT("unsubmit", "撤销"),
	AUDIT("audit", "审核"),
	UN_AUDIT("unaudit", "反审核"),
	DELETE("delete", "删除"),
	CHARGE_AGAINST("chargeagainst", "冲销");

	private final String name;
	private final String value;

	OperateEnum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * 操作标识对应的操作名称；不是这些操作时返回标识本身。
	 */
	public static String getValue(String name) {
		// The resource key includes the ordinal, so inserting a constant shifts the keys of those
		// after it. An unknown key is returned unchanged, so messages about other operations still
		// show a readable key.
		for (OperateEnum op : values()) {
			if (op.name.equals(name)) {
				return ResManager.loadKDString(op.value, "OperateEnum_" + op.ordinal(), "scmc-mm-mdc");
			}
		}
		return name;
	}
}
