package kd.scmc.im.consts;

/**
 * Business types, by the id of the bd_biztype record. Callers compare them with equals against a
 * biztype primary key, so they are Long objects.
 */
public class BizTypeConsts {

	/** 采购入库（VMI） */
	public static final Long BIZTYPE_PURIN_VMI = 1201L;
	/** 采购退库（VMI） */
	public static final Long BIZTYPE_PURINRETURN_VMI = 1202L;
	/** 其他出库（VMI） */
	public static final Long BIZTYPE_MOUT_VMI = 1203L;
	/** 其他出库退库（VMI） */
	public static final Long BIZTYPE_MOUTRETURN_VMI = 1204L;
	/** 采购入库（资产） */
	public static final Long BIZTYPE_PURIN_ASSET = 1211L;
	/** 采购退库（资产） */
	public static final Long BIZTYPE_PURINRETURN_ASSET = 1212L;
	/** 固定资产报废出库 */
	public static final Long BIZTYPE_MROUT_ASSET = 1213L;
}
