/*
 * Fills defaults on stock bills produced by push-down: header status and dates, each entry's owner
 * and keeper along with stock type and status from the inventory transaction, and entry units from
 * the material. Every setter only fills empty values, so existing data is kept. dealEntryScheme
 * first completes a partially loaded transaction, then resolves the org's default owner once
 * before looping over the entries.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 下推生成库存单据后的默认值
 */
public class ImBillBotpHelp {

	private static final String BOS_ORG = "bos_org";

	/**
	 * 表头：单据状态为空时暂存（A），业务日期为空时取当前日期，记账日期为空时取业务日期
	 */
	public static void setDefultVaule(String entityKey, DynamicObject bill) {
		if (bill.getString("billstatus").isEmpty()) {
			bill.set("billstatus", "A");
		}
		if (bill.getDate("biztime") == null) {
			bill.set("biztime", TimeServiceHelper.now());
		}
		// This runs after biztime is filled, so the book date picks up a defaulted business date.
		CloseDateHelper.initBookDate(entityKey, bill);
	}

	/**
	 * 按库存事务补分录的入库（isinupdate）、出库（isoutupdate）方信息：为空的货主类型、保管者类型取库存事务的，库存组织类型的
	 * 保管者取单据组织、货主取组织的默认货主，库存类型、库存状态取库存事务的默认值
	 */
	public static void dealEntryScheme(DynamicObject bill, DynamicObjectCollection entries, DynamicObject invScheme) {
		if (invScheme == null) {
			return;
		}
		// Ensures invtypeentry is loaded. The default lookups below call complete again for their
		// own entry keys.
		invScheme = InvSchemeHelper.complete(invScheme, "invtypeentry");
		DynamicObject org = bill.getDynamicObject("org");
		DynamicObject defaultOwner = null;
		if (org != null) {
			// The default owner is resolved once per bill and shared by all entries.
			Object ownerId = OwnerHelper.getOwnerDefValue((Long) org.getPkValue());
			defaultOwner = ownerId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(ownerId, BOS_ORG);
		}
		for (DynamicObject entry : entries) {
			// An inbound-updating transaction fills the unprefixed fields and an outbound one
			// fills the "out" fields. A transaction with both flags fills both sides.
			if (invScheme.getBoolean("isinupdate")) {
				setSide(entry, invScheme, "", org, defaultOwner);
				setIfNull(entry, "invtype", InvSchemeHelper.getDefaltInvtype(invScheme));
				setIfNull(entry, "invstatus", InvSchemeHelper.getDefaultInvStatus(invScheme));
			}
			if (invScheme.getBoolean("isoutupdate")) {
				setSide(entry, invScheme, "out", org, defaultOwner);
				setIfNull(entry, "outinvtype", InvSchemeHelper.getDefaltOutInvtype(invScheme));
				setIfNull(entry, "outinvstatus", InvSchemeHelper.getDefaultOutInvStatus(invScheme));
			}
		}
	}

	/**
	 * 分录的辅助单位、基本单位为空时取物料的辅助单位、基本单位
	 */
	public static void setEntryAuxptyUnit(DynamicObject entry) {
		// The entry's material may be business info, so it is mapped to the master material first.
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(entry.getDynamicObject("material"));
		if (material == null) {
			return;
		}
		setIfNull(entry, "unit2nd", material.getDynamicObject("auxptyunit"));
		setIfNull(entry, "baseunit", material.getDynamicObject("baseunit"));
	}

	private static void setSide(DynamicObject entry, DynamicObject invScheme, String prefix, DynamicObject org,
			DynamicObject defaultOwner) {
		// Field names are the prefix plus the base name, so "out" + "ownertype" reads
		// outownertype.
		if (entry.getString(prefix + "ownertype").isEmpty()) {
			entry.set(prefix + "ownertype", invScheme.getString(prefix + "ownertype"));
		}
		if (entry.getString(prefix + "keepertype").isEmpty()) {
			entry.set(prefix + "keepertype", invScheme.getString(prefix + "keepertype"));
		}
		// The bill org becomes the keeper only when the keeper type is an organization; other
		// keeper types are not filled.
		if (BOS_ORG.equals(entry.getString(prefix + "keepertype"))) {
			setIfNull(entry, prefix + "keeper", org);
		}
		// In the same way, an organization owner type takes the org's default owner.
		if (BOS_ORG.equals(entry.getString(prefix + "ownertype"))) {
			setIfNull(entry, prefix + "owner", defaultOwner);
		}
	}

	private static void setIfNull(DynamicObject entry, String key, Object value) {
		// Neither an existing value nor a null default is written.
		if (entry.get(key) == null && value != null) {
			entry.set(key, value);
		}
	}
}
