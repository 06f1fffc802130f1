/*
 * Save-time checks on transfer apply bills. For each bill, validate runs in order: warehouse and
 * org checks, lot-number rules, shelf-life date rules and the supplier-owner check for
 * business-type domain "6". Each check adds its own messages without stopping the others.
 * preparePropertys lists the entry and header fields these checks read. lotNumValidator also
 * writes a trimmed lot number back to the row, so it changes the bill as well as checking it.
 */
package kd.scmc.im.validator.transbill;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class TransApplySaveValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Ensures these fields are loaded on the bill before the checks read them.
		Set<String> set = super.preparePropertys();
		set.add("lotnumber");
		set.add("producedate");
		set.add("expirydate");
		set.add("ownertype");
		set.add("inownertype");
		set.add("invtype");
		set.add("warehouse");
		set.add("inwarehouse");
		set.add("inowner");
		set.add("owner");
		set.add("transtype");
		set.add("outorg");
		set.add("inorg");
		set.add("material");
		return set;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			checkEntry(entity);
			lotNumValidator(entity);
			shelfLifeDateValidator(entity);
			checkSupplierOwnerType(entity);
		}

	}

	private void checkSupplierOwnerType(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObject bizType = billEntity.getDynamicObject("biztype");

		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject row : col) {
			// Applies only when the biztype's domain is "6"; a bill without a biztype skips every
			// row.
			if (bizType == null || !"6".equals(bizType.get("domain")))
				continue;
			String ownerType = row.getString("ownertype");
			String inOwnerType = row.getString("inownertype");
			DynamicObject invType = row.getDynamicObject("invtype");
			// Both owner types must match, and the message is added once per failing row, so a
			// bill with several such rows gets it several times.
			if (!"bd_supplier".equals(ownerType) || !"bos_org".equals(inOwnerType)) {
				String msg = ResManager.loadKDString(
						"VMI业务类型仅能调出货主为供应商及调入货主为核算组织的库存，请修改业务类型或货主类型。",
						"TransApplySaveValidator_2", "scmc-im-opplugin", new Object[0]);
				addMessage(dataEntity, msg, ErrorLevel.Error);
			}

			// Only inventory-type number "113" passes; a row with no invtype fails.
			if (invType != null && "113".equals(invType.getString("number"))) {
				continue;
			} else {
				String msg = ResManager.loadKDString("VMI业务类型仅能调出库存类型为VMI的库存，请修改业务类型或出库库存类型。",
						"TransApplySaveValidator_3", "scmc-im-opplugin", new Object[0]);
				addMessage(dataEntity, msg, ErrorLevel.Error);
			}
		}
	}

	private void lotNumValidator(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject row : col) {
			String lotNum = row.getString("lotnumber");
			if (row.getBoolean("material.enablelot")) {
				lotNum = lotNum.replaceAll("　", " ").trim();
				if (!StringUtils.isEmpty(lotNum)) {
					// The trimmed value is written back only when non-empty; a blank value is left
					// unchanged.
					row.set("lotnumber", lotNum);
				}
			} else {
				lotNum = lotNum.replaceAll("　", " ").trim();
				if (!StringUtils.isEmpty(lotNum)) {
					String msg = ResManager.loadKDString("第%s行物料未开启批号管理，批号不允许有值",
							"TransApplySaveValidator_0", "scmc-im-opplugin", new Object[0]);
					// The row number shown is the row's seq field, not the loop index.
					addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
				}
			}
		}
	}

	private void shelfLifeDateValidator(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		// Caps the messages: the 1000th error adds an extra notice and stops scanning the
		// remaining rows.
		int count = 0;
		for (DynamicObject row : col) {
			Date produceDate = row.getDate("producedate");
			Date expiryDate = row.getDate("expirydate");
			DynamicObject materialInvInfo = row.getDynamicObject("material");
			// Rows without a material are skipped.
			if (materialInvInfo != null) {
				if (!materialInvInfo.getBoolean("enableshelflifemgr")) {
					if (produceDate != null || expiryDate != null) {
						String msg = ResManager.loadKDString(
								"第%s行物料未开启保质期管理，生产日期和到期日期不允许有值",
								"TransApplySaveValidator_1", "scmc-im-opplugin", new Object[0]);
						addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
						count++;
						if (count >= 1000) {
							addMessage(dataEntity,
									ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。",
											"TransApplySaveValidator_4", "scmc-im-opplugin",
											new Object[0]));
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 校验调出调入仓库，组织等信息是否合理。
	 */
	private void checkEntry(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection adjCol = bill.getDynamicObjectCollection("billentry");
		// A bill with no entries gets neither the warehouse check nor the org check.
		if (CommonUtils.isNull(adjCol) || adjCol.size() == 0)
			return;

		checkWarehouse(entity);
		checkOrg(entity);
	}

	private void checkOrg(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		String transType = bill.getString("transtype");

		Set<Integer> errIndex = new HashSet<>();
		for (int i = 0; i < entry.size(); i++) {
			// Only transtype "B" is checked, and a row with either org missing passes.
			if ("B".equals(transType)) {
				DynamicObject outOrg = ((DynamicObject) entry.get(i)).getDynamicObject("outorg"); // 调出库存组织
				DynamicObject inOrg = ((DynamicObject) entry.get(i)).getDynamicObject("inorg"); // 调入库存组织
				if (!(inOrg == null || outOrg == null)) {
					if (inOrg.getPkValue().equals(outOrg.getPkValue())) {
						errIndex.add(i + 1);
					}
				}
			}
		}

		if (errIndex.size() > 0) {
			ErrorCode err = (new InvBillErrorCode()).getERROR_TRANSINOUT_ORG();
			// The set is formatted through its toString, so failures at rows 2 and 5 appear as a
			// bracketed list such as "[2, 5]".
			String msg = String.format(err.getMessage(), errIndex);
			addMessage(entity, msg);
		}
	}

	private void checkWarehouse(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		String transType = bill.getString("transtype");

		Set<Integer> errIndex = new HashSet<>();

		for (int i = 0; i < entry.size(); i++) {
			DynamicObject entryRow = (DynamicObject) entry.get(i);
			// Only transtype "A" is checked; a row fails when both warehouses and both owners are
			// present and equal, so a missing warehouse or owner passes.
			if ("A".equals(transType)) {
				DynamicObject outWh = entryRow.getDynamicObject("warehouse");// 调出仓库
				DynamicObject inWh = entryRow.getDynamicObject("inwarehouse"); // 调入仓库
				DynamicObject inOwner = entryRow.getDynamicObject("inowner"); // 调入货主
				DynamicObject outOwner = entryRow.getDynamicObject("owner"); // 调出货主

				if (!(CommonUtils.isNull(outWh) || CommonUtils.isNull(inWh))) {
					if (outWh.getPkValue().equals(inWh.getPkValue())) {
						if (!(CommonUtils.isNull(inOwner) || CommonUtils.isNull(outOwner))) {
							if (inOwner.getPkValue().equals(outOwner.getPkValue())) {
								errIndex.add(i + 1);
							}
						}
					}
				}
			}
		}

		if (errIndex.size() > 0) {
			ErrorCode errCode = (new InvBillErrorCode()).getERROR_TRANSAPPLY_WAREHOUSE();
			String msg = String.format(errCode.getMessage(), errIndex);
			addMessage(entity, msg);
		}
	}

}
