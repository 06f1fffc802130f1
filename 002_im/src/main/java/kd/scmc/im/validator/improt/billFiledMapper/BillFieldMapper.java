/*
 * Immutable holder of the field keys an import check needs for one bill type; a mapper may nest a
 * second mapper for a sub-entry, which in the instances BillFieldMapperFactory builds has no
 * further level.
 */
package kd.scmc.im.validator.improt.billFiledMapper;

/**
 * 单据字段映射：导入校验用到的单据字段标识（分录、库存组织、物料），有子分录的单据另带子分录的映射。
 */
public class BillFieldMapper {

	private final String billEntryKey;

	private final String invOrgKey;

	private final String materialKey;

	private final BillFieldMapper subEntryBillFiledMapper;

	public BillFieldMapper(String billEntryKey, String invOrgKey, String materialKey, BillFieldMapper subEntryBillFiledMapper) {
		this.billEntryKey = billEntryKey;
		this.invOrgKey = invOrgKey;
		this.materialKey = materialKey;
		this.subEntryBillFiledMapper = subEntryBillFiledMapper;
	}

	/** 分录标识 */
	public String getBillEntryKey() {
		return billEntryKey;
	}

	/** 库存组织字段（单据头） */
	public String getInvOrgKey() {
		return invOrgKey;
	}

	/** 物料字段（分录） */
	public String getMaterialKey() {
		return materialKey;
	}

	/**
	 * True only when a sub-entry mapper was given; test this before reading sub-entry keys.
	 */
	public boolean hasSubEntry() {
		return subEntryBillFiledMapper != null;
	}

	/** 子分录的字段映射，没有子分录时为 null */
	public BillFieldMapper getSubEntryBillFiledMapper() {
		return subEntryBillFiledMapper;
	}
}
