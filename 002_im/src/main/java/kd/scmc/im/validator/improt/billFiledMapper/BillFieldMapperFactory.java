/*
 * Maps a bill key to one of two shared, immutable BillFieldMapper instances. Bills in
 * SUB_ENTRY_BILLS get the one with an afterentity sub-entry; every other key, null included, gets
 * the default.
 */
package kd.scmc.im.validator.improt.billFiledMapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 按单据标识取字段映射：库存单据的分录为 billentry、库存组织为 org、物料为 material；
 * 组装单、拆卸单、形态转换单另有子分录 afterentity，子分录字段名为分录字段名加后缀 1（如 material1）。
 */
public class BillFieldMapperFactory {

	private static final Set<String> SUB_ENTRY_BILLS = new HashSet<>(
			Arrays.asList("im_assembbill", "im_disassemblebill", "im_adjustbill"));

	private static final BillFieldMapper DEFAULT_MAPPER = new BillFieldMapper("billentry", "org", "material", null);

	private static final BillFieldMapper SUB_ENTRY_MAPPER = new BillFieldMapper("billentry", "org", "material",
			new BillFieldMapper("afterentity", "org", "material1", null));

	private BillFieldMapperFactory() {
	}

	public static BillFieldMapper getBillFieldMapper(String billKey) {
		// Lookup is by exact key; an unknown key falls back to the default mapper, which has no
		// sub-entry.
		return SUB_ENTRY_BILLS.contains(billKey) ? SUB_ENTRY_MAPPER : DEFAULT_MAPPER;
	}
}
