/*
 * Validates imported production inbound bills by filling caches once for the whole batch and then
 * running header and entry checks against them. cacheData runs the parent caching, builds the
 * organization-to-warehouse map and loads the locations of every referenced warehouse in one
 * query. Per-bill header hooks and per-entry hooks add organizations, business types, inventory
 * schemes, auxiliary-property materials and base units. The check hooks then validate F7
 * references, dates and numbers, with header date and numeric checks switched off and header text
 * reduced to the comment check. checkLocation reads whIdToLocationIdsMap, so cacheData must run
 * before the entry F7 checks.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.pojo.ValidateResultCollection;

/**
 * 描述：生产入库单导入的数据校验类
 */
public class ProInImptValidator extends InvInTplImptValidator {

	// 批量缓存仓库下的所有库位
	private Map<Long, Set<Long>> whIdToLocationIdsMap = new HashMap<>(64);

	@Override
	protected void cacheData(ExtendedDataEntity[] dataEntities) {
		// Parent caching runs first, and the extra maps are built after it.
		super.cacheData(dataEntities);
		List<DynamicObject> bills = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity()).collect(Collectors.toList());
		this.cacheOrgWarehouseMap(bills, "warehouse");
		this.cacheWhIdToLocationIds(dataEntities);
	}

	@Override
	protected void cacheHeadData(DynamicObject billObj) {
		// Replaces the parent's header caching instead of extending it, so only these four caches
		// are filled per header.
		cacheOrgIds(billObj);
		this.cachePurOrgIds(billObj, "bizorg");
		this.cacheBillBizTypeKeys(billObj);
		this.cacheInvSchemeMapping(billObj);
	}

	private void cacheWhIdToLocationIds(ExtendedDataEntity[] dataEntities) {
		// Warehouse ids from all entries of all bills are merged into one set so a single query
		// serves the whole batch; duplicate ids collapse.
		Set<Long> whIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			DynamicObjectCollection entries = billObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entries) {
				DynamicObject wh = entry.getDynamicObject("warehouse");
				if (wh != null) {
					whIds.add(wh.getLong("id"));
				}
			}
		}
		// Each returned row pairs a warehouse with one location entry, so a warehouse with three
		// locations yields three rows.
		DataSet whDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse", "id,entryentity.location", new QFilter("id", "in", whIds).toArray(), "");
		try {
			while (whDs.hasNext()) {
				Row wh = whDs.next();
				Long whId = wh.getLong("id");
				Long locationId = wh.getLong("entryentity.location");
				// Rows whose location reads 0 are skipped; a warehouse whose rows all read 0 never
				// enters the map.
				if (locationId != 0) {
					Set<Long> locationIds = whIdToLocationIdsMap.computeIfAbsent(whId, key -> new HashSet<>());
					locationIds.add(locationId);
				}
			}
		} finally {
			// Closing in finally releases the data set even if reading a row throws.
			whDs.close();
		}
	}

	@Override
	protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
		super.cacheEntryData(billObj, entryObj);
		this.cacheAuxtyMaterials(entryObj);
		this.cacheMlToBaseUnit(entryObj);
	}

	@Override
	public void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
		super.checkF7(billObj, validateResults);
		this.checkInvschemes(billObj, validateResults);
		this.checkDept(billObj, validateResults);
		this.checkBizDept(billObj, validateResults);
		// The operator check receives the code KCZ as its first argument.
		this.checkOperator("KCZ", billObj, validateResults);
		this.checkBizorg(billObj, validateResults);
	}

	@Override
	public void checkDate(DynamicObject billObj, ValidateResultCollection validateResults) {
		// 单据头不校验日期
	}

	@Override
	public void checkText(DynamicObject billObj, ValidateResultCollection validateResults) {
		// The bill id here comes from the primary key, while the entry checks use the long id
		// field.
		String billId = String.valueOf(billObj.getPkValue());
		this.checkComment(billObj, billId, validateResults);
	}

	@Override
	public void checkNumeric(DynamicObject billObj, ValidateResultCollection validateResults) {
		// 单据头不校验数字
	}

	@Override
	protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
		super.checkEntryF7(billObj, entryObj, validateResults);

		// The same bill id string is passed to every entry check, so their results are grouped
		// under that bill.
		String billId = String.valueOf(billObj.getLong("id"));

		// 物料、辅助属性、基本单位、仓库、库位
		this.checkMaterialInfo(entryObj, billId, validateResults);
		this.checkAuxpty(entryObj, billId, validateResults);
		this.checkUnit(entryObj, billId, validateResults);
		this.checkWarehouse(billObj, entryObj, validateResults, "warehouse");
		this.checkLocation(entryObj, billId, validateResults, "warehouse", "location", whIdToLocationIdsMap);
		this.checkInvTypeOwner(billObj, entryObj, validateResults);
		this.checkProject(entryObj, billId, validateResults);
	}

	@Override
	protected void checkEntryText(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
		// 分录暂不校验文本
	}

	@Override
	protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
		String billId = String.valueOf(billObj.getLong("id"));
		this.checkProduceDateAndExpiryDate(entryObj, billId, validateResults);
	}

	@Override
	protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
		// Quantity is checked before price, so results for one entry are added in that order.
		String billId = String.valueOf(billObj.getLong("id"));

		// 数量
		this.checkQty(entryObj, billId, validateResults);

		// 价格
		this.checkPrice(entryObj, billId, validateResults);
	}
}
