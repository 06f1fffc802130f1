package kd.scmc.im.consts;

/**
 * Business types of the transform (adjust) bill, by the id of the bd_biztype record. Callers
 * compare them with equals against the bill's biztype primary key, so they are Long objects.
 */
public class AdjustBillConst {

	/** 物料转换 */
	public static final Long BIZTYPE_MATERIALADJUST = 1101L;
	/** 批次转换 */
	public static final Long BIZTYPE_LOTADJUST = 1102L;
	/** 序列号转换 */
	public static final Long BIZTYPE_SNADJUST = 1103L;
	/** 库存状态转换 */
	public static final Long BIZTYPE_STATUSADJUST = 1104L;
	/** 计量单位转换 */
	public static final Long BIZTYPE_UNITADJUST = 1105L;
	/** 其他转换 */
	public static final Long BIZTYPE_OTHERADJUST = 1106L;
	/** 质检转换 */
	public static final Long BIZTYPE_INSPECTADJUST = 1107L;
}
