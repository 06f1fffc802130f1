/*
 * Maps the form identifiers of production and outsourcing issue, feed, return and completion bills
 * to display names, so that messages can show a localized bill name for a given identifier.
 */
package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 生产、委外领退料单及委外完工入库单据类型：name 为单据标识，value 为单据名称（用于提示）。
 */
public enum BillTypeEnum {

	/** 生产领料单 */
	PRO_ORDER("im_mdc_mftproorder", "生产领料单"),
	/** 生产补料单 */
	FEED_ORDER("im_mdc_mftfeedorder", "生产补料单"),
	/** 生产退料单 */
	RETURN_ORDER("im_mdc_mftreturnorder", "生产退料单"),
	/** 委外领料单 */
	PRO_BILL("im_mdc_omoutbill", "委外领料单"),
	/** 委外补料单 */
	FEED_BILL("im_mdc_omfeedbill", "委外补料单"),
	/** 委外退料单 */
	RETURN_BILL("im_mdc_omreturnbill", "委外退料单"),
	/** 委外完工入库单 */
	CMPLIN_BILL("im_mdc_omcmplinbill", "委外完工入库单");

	private final String name;
	private final String value;

	BillTypeEnum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * 单据标识对应的单据名称；不是这些单据时返回标识本身。
	 */
	public static String getValue(String name) {
		// A linear scan over the seven constants. The ordinal is part of the resource key, so
		// reordering the constants changes which translation each name loads. An unknown or null
		// identifier finds no match and is returned as given.
		for (BillTypeEnum type : values()) {
			if (type.name.equals(name)) {
				return ResManager.loadKDString(type.value, "BillTypeEnum_" + type.ordinal(), "scmc-mm-mdc");
			}
		}
		return name;
	}
}
