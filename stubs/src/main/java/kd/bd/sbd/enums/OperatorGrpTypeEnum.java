// Stand-in for the base-data application's operator group types (value as the inventory import compares it).
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {

	/** Inventory management group, "KCZ" as InvCountImptValidator writes it. */
	INVENTORYGRP("KCZ");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
