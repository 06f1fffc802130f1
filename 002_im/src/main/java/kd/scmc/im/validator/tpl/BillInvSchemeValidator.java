/*
 * Checks every entry of each bill against the inventory scheme its invscheme field refers to. The
 * distinct scheme keys are gathered first and loaded from cache in one call. If the scheme enables
 * inbound or outbound update, that direction's required entry fields must be non-null. The entry's
 * inventory type, status, owner type and keeper type must also lie within the scheme's settings
 * for that direction. Null-field errors are always added per row. Range errors are added only when
 * the bill has a business type whose number is not one of four excluded ones. Location transfer
 * bills are skipped as a whole.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.lang3.StringUtils;

public class BillInvSchemeValidator extends AbstractValidator {

	// 入库更新时需校验非空的字段；物料请领出库单且保管者类型为组织时不校验保管者
	private static String[] inCheckFieldsNonOrg = { "owner", "keeper", "ownertype", "keepertype", "invstatus",
			"invtype" };
	/**
	 * This list drops keeper and keepertype and is used only through getInCheckFields.
	 */
	private static String[] inCheckFieldsOrg = { "owner", "ownertype", "invstatus", "invtype" };

	private static String[] outCheckFields = { "outowner", "outkeeper", "outownertype", "outkeepertype",
			"outinvstatus", "outinvtype" };

	@Override
	public void validate() {
		// The bill type is read from the first entity only, so the whole batch is treated as one
		// type.
		try (TraceSpan span = Tracer.create("BillInvSchemeValidator", "validate")) {
			// 库位转移单不做此校验
			String entityType = dataEntities[0].getDataEntity().getDataEntityType().getName();
			if ("im_locationtransfer".equals(entityType)) {
				return;
			}
			// The set removes duplicate keys, so each scheme is requested from the cache once.
			Set<Object> invSchemes = new HashSet<>(16);
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject bill = entity.getDataEntity();
				DynamicObject scheme = bill.getDynamicObject("invscheme");
				if (scheme != null) {
					invSchemes.add(scheme.getPkValue());
				}
			}
			Map<Object, DynamicObject> incSchemeMap = BusinessDataServiceHelper.loadFromCache(invSchemes.toArray(),
					"im_invscheme");
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject bill = entity.getDataEntity();
				DynamicObject scheme = bill.getDynamicObject("invscheme");
				if (scheme != null) {
					DynamicObject invScheme = scheme;
					// A scheme reference with no primary key is used as it is, instead of the
					// cached copy.
					if (scheme.getPkValue() != null) {
						invScheme = incSchemeMap.get(scheme.getPkValue());
					}
					String entityName = bill.getDataEntityType().getName();
					String keeperType = invScheme.getString("keepertype");
					// The scheme's keeper type, not the entry's, decides which inbound field list
					// is required.
					String[] inCheckFields = getInCheckFields(entityName, keeperType);
					boolean isInUpdate = invScheme.getBoolean("isinupdate");
					boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
					DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
					for (int i = 0; i < entries.size(); i++) {
						DynamicObject entry = (DynamicObject) entries.get(i);
						// The builders are new for each row, so one row's text never leaks into
						// another row's message.
						StringBuilder entryMsg = new StringBuilder();
						StringBuilder entryRangeCheck = new StringBuilder();
						StringBuilder msg = new StringBuilder();
						StringBuilder rangeCheckMsg = new StringBuilder();
						if (isInUpdate) {
							String checkMsg = this.checkValueNull(entry, inCheckFields);
							if (StringUtils.isNotEmpty(checkMsg)) {
								entryMsg.append(ResManager.loadKDString("库存事务开启入库更新：", "BillInvSchemeValidator_0",
										"scmc-im-opplugin")).append(checkMsg);
							}
							String checkValueRangeMsg = checkValueRange(invScheme, entry, "inUpdate");
							if (StringUtils.isNotEmpty(checkValueRangeMsg)) {
								entryRangeCheck.append(checkValueRangeMsg);
							}
						}
						if (isOutUpdate) {
							String checkMsg = this.checkValueNull(entry, outCheckFields);
							if (StringUtils.isNotEmpty(checkMsg)) {
								entryMsg.append(ResManager.loadKDString("库存事务开启出库更新：", "BillInvSchemeValidator_1",
										"scmc-im-opplugin")).append(checkMsg);
							}
							String checkValueRangeMsg = checkValueRange(invScheme, entry, "outUpdate");
							if (StringUtils.isNotEmpty(checkValueRangeMsg)) {
								// A separator is added only when inbound range text is already
								// present.
								if (StringUtils.isNotEmpty(entryRangeCheck)) {
									entryRangeCheck.append("，");
								}
								entryRangeCheck.append(checkValueRangeMsg);
							}
						}
						if (StringUtils.isNotEmpty(entryMsg)) {
							// The row number is the 1-based position in the collection, not the
							// entry's seq field.
							msg.append(String.format(ResManager.loadKDString("物料明细第%1s行，%2s",
									"BillInvSchemeValidator_7", "scmc-im-opplugin"), (i + 1), entryMsg));
							this.addErrorMessage(entity, msg.toString());
						}
						// The number is read only when biztype is set. An empty bizType also
						// suppresses range errors.
						String bizType = (bill.get("biztype") == null) ? "" : bill.getString("biztype.number");
						if (StringUtils.isNotEmpty(entryRangeCheck) && !bizType.isEmpty() && !"370".equals(bizType)
								&& !"380".equals(bizType) && !"350".equals(bizType) && !"351".equals(bizType)) {
							rangeCheckMsg.append(String.format(ResManager.loadKDString("物料明细第%1s行，%2s与库存事务不一致。",
									"BillInvSchemeValidator_8", "scmc-im-opplugin"), (i + 1), entryRangeCheck));
							this.addErrorMessage(entity, rangeCheckMsg.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * 校验取值范围，是否在库存事务中已设
	 */
	private String checkValueRange(DynamicObject invScheme, DynamicObject entry, String updateDirection) {
		StringBuilder msg = new StringBuilder();
		// 定义出入库不同标识符对象
		String invTypeEntryKey;
		String invStatusEntryKey;
		String ownerTypeKey;
		String keeperTypeKey;
		String entryInvTypeKey;
		String entryInvStatusKey;
		String entryOwnerTypeKey;
		String entryKeeperTypeKey;
		// Any direction other than "inUpdate" selects the outbound field and scheme-entry keys.
		if ("inUpdate".equals(updateDirection)) {
			invTypeEntryKey = "invtypeentry";
			invStatusEntryKey = "invstatusentry";
			ownerTypeKey = "ownertype1";
			keeperTypeKey = "keepertype1";
			entryInvTypeKey = "invtype";
			entryInvStatusKey = "invstatus";
			entryOwnerTypeKey = "ownertype";
			entryKeeperTypeKey = "keepertype";
		} else {
			invTypeEntryKey = "outinvtypeentry";
			invStatusEntryKey = "outinvstatusentry";
			ownerTypeKey = "outownertype1";
			keeperTypeKey = "outkeepertype1";
			entryInvTypeKey = "outinvtype";
			entryInvStatusKey = "outinvstatus";
			entryOwnerTypeKey = "outownertype";
			entryKeeperTypeKey = "outkeepertype";
		}

		// Scheme entry rows hold base data under the same key as the bill entry field, so
		// entryInvTypeKey doubles as the key inside each scheme row.
		DynamicObjectCollection invTypeList = invScheme.getDynamicObjectCollection(invTypeEntryKey);
		DynamicObjectCollection invStatusList = invScheme.getDynamicObjectCollection(invStatusEntryKey);
		DynamicObject invType = entry.getDynamicObject(entryInvTypeKey);
		DynamicObject invStatus = entry.getDynamicObject(entryInvStatusKey);
		String ownerType = entry.getString(entryOwnerTypeKey);
		String keeperType = entry.getString(entryKeeperTypeKey);

		// 校验库存类型、库存状态取值是否在库存事务设置范围内
		boolean checkInvType = checkDynamicObjectCollection(invTypeList, invType, entryInvTypeKey);
		if (checkInvType) {
			msg.append(getDisplayName(entry, entryInvTypeKey)).append("，");
		}
		boolean checkInvInvStatus = checkDynamicObjectCollection(invStatusList, invStatus, entryInvStatusKey);
		if (checkInvInvStatus) {
			msg.append(getDisplayName(entry, entryInvStatusKey)).append("，");
		}

		// 库存类型与库存状态均在范围内时，再校验货主类型与保管者类型
		if (StringUtils.isEmpty(msg)) {
			boolean checkOwnerType = checkEntryOwnerKeeper(invTypeList, ownerType, ownerTypeKey, invType, entryInvTypeKey);
			if (!checkOwnerType) {
				msg.append(getDisplayName(entry, entryOwnerTypeKey)).append("，");
			}
			boolean checkKeeperType = checkEntryOwnerKeeper(invTypeList, keeperType, keeperTypeKey, invType, entryInvTypeKey);
			if (!checkKeeperType) {
				msg.append(getDisplayName(entry, entryKeeperTypeKey)).append("，");
			}
		}
		// Each name is followed by a comma, so the last one is dropped. Example: "type，status，"
		// becomes "type，status".
		if (StringUtils.isNotEmpty(msg)) {
			msg.deleteCharAt(msg.length() - 1);
		}
		return msg.toString();
	}

	/**
	 * 判断基础资料取值是否不在库存事务的分录集合中，不在时返回true
	 */
	private boolean checkDynamicObjectCollection(DynamicObjectCollection invTypeList, DynamicObject invType,
			String baseDataKey) {
		// A null value counts as in range, because emptiness is reported by checkValueNull.
		if (invType == null) {
			return false;
		}
		Object invTypePk = invType.getPkValue();
		// Only scheme rows that hold a value are collected, so a scheme with no rows marks any
		// non-null value as out of range.
		List<Object> pks = new ArrayList<>(invTypeList.size());
		for (DynamicObject invSchemeInvType : invTypeList) {
			DynamicObject invBaseData = invSchemeInvType.getDynamicObject(baseDataKey);
			if (invBaseData != null) {
				Object pk = invBaseData.getPkValue();
				pks.add(pk);
			}
		}
		return !pks.contains(invTypePk);
	}

	/**
	 * 校验货主/保管者类型是否与库存事务中对应库存类型行的设置一致
	 */
	private boolean checkEntryOwnerKeeper(DynamicObjectCollection invTypeList, String ownerKeeperType,
			String ownerKeeperTypeKey, DynamicObject invType, String invTypeKey) {
		// With no inventory type there is no scheme row to match, so owner and keeper type are
		// accepted.
		if (invType == null) {
			return true;
		}
		Object invTypePkValue = invType.getPkValue();
		for (DynamicObject invTypeEntry : invTypeList) {
			DynamicObject schemeInvType = invTypeEntry.getDynamicObject(invTypeKey);
			if (schemeInvType != null) {
				Object schemeInvTypePkValue = schemeInvType.getPkValue();
				// Several rows may hold the same inventory type, and any one of them with a
				// matching owner/keeper type is enough.
				if (schemeInvTypePkValue.equals(invTypePkValue)) {
					String schemeOwnerKeeperType = invTypeEntry.getString(ownerKeeperTypeKey);
					// A missing owner/keeper type is compared as empty text once a scheme row
					// matches the inventory type. An empty list or no matching row returns false.
					if (StringUtils.defaultString(ownerKeeperType).equals(schemeOwnerKeeperType)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Each null field adds its display name and the "cannot be empty" text, and the result is an
	 * empty string when all fields are set.
	 */
	private String checkValueNull(DynamicObject entry, String... args) {
		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			Object value = entry.get(args[i]);
			if (value == null) {
				msg.append(getDisplayName(entry, args[i]))
						.append(ResManager.loadKDString("字段不能为空。", "BillInvSchemeValidator_4", "scmc-im-opplugin"));
			}
		}
		return msg.toString();
	}

	private String getDisplayName(DynamicObject entry, String key) {
		// The key must be a property of the entry's own type, or the lookup does not yield a
		// property.
		return ((IDataEntityProperty) entry.getDataEntityType().getProperties().get(key)).getDisplayName().toString();
	}

	/**
	 * 获取入库更新时需校验非空的字段
	 */
	private String[] getInCheckFields(String entityName, String keepErType) {
		// Only the material requisition outbound bill with an org keeper type uses the shorter
		// list, and every other case requires keeper fields too.
		if ("im_materialreqoutbill".equals(entityName)) {// 物料请领出库单
			if ("bos_org".equals(keepErType)) {
				return BillInvSchemeValidator.inCheckFieldsOrg;
			}
		}
		return BillInvSchemeValidator.inCheckFieldsNonOrg;
	}

}
