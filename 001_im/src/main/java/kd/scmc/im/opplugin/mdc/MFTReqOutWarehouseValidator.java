/*
 * Checks each row's warehouse and location for every operation except delete. It first gathers org
 * ids and warehouse ids from rows that have a warehouse on bills that have an org. For each org it
 * then builds the permitted warehouse ids: the user's isolated warehouses when isolation applies,
 * otherwise the enabled warehouse setups among the selected warehouses. Next it loads the location
 * ids of each warehouse. Finally each row with a warehouse is tested for permission and then for a
 * location that fits the warehouse's location setting. Every failing row gets one error showing
 * its one-based row position.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.utils.ArrayUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 
 * 生产领退料单： 仓库与仓位校验。
 *
 */
public class MFTReqOutWarehouseValidator extends AbstractValidator {

	private final static Log logger = LogFactory.getLog(MFTReqOutWarehouseValidator.class);

	@Override
	public void validate() {
		TraceSpan span = Tracer.create("MFTReqOutWarehouseValidator", "validate");
		try {
			String op = this.getOperateKey();
			if ("delete".equals(op)) {
				return;
			}
			Set<Long> orgIds = new HashSet<>(16);
			Set<Long> warehouseIds = new HashSet<>(16);
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				DynamicObject org = obj.getDynamicObject("org");
				if (org != null) {
					for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
						DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
						DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
						if (warehouse != null) {
							// An org id is recorded only when one of its rows has a warehouse, so
							// bills without warehouses trigger no permission lookups.
							orgIds.add(org.getLong("id"));
							warehouseIds.add(warehouse.getLong("id"));
						}
					}
				}
			}
			Map<Long, Long[]> warehouseMap = new HashMap<>(16);
			// With no org ids the map stays empty. No row then has both an org and a warehouse to
			// check.
			if (!orgIds.isEmpty()) {
				warehouseMap = getWarehouse(entityKey, orgIds, warehouseIds);
			}
			Set<Object> warehousePkvalues = new HashSet<>();
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
					if (warehouse != null)
						warehousePkvalues.add(warehouse.getPkValue());
				}
			}
			// Location ids are keyed by warehouse primary key and are read only for warehouses
			// with isopenlocation set.
			Map<Object, List<Long>> warehouseAndLocationIds = WarehouseHelper
					.getWarehouseAndLocationIds(warehousePkvalues);
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				DynamicObject org = obj.getDynamicObject("org");
				// A bill without an org gets null here, so every row with a warehouse fails the
				// permission check.
				Long[] longs = org == null ? null : warehouseMap.get(org.getLong("id"));
				Set<Long> warehouseIDSet = new HashSet<>(16);
				if (longs != null && longs.length > 0)
					warehouseIDSet = new HashSet<>(Arrays.asList(longs));
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
					DynamicObject location = entryObj.getDynamicObject("location");
					// The branches are tried in order: no permitted warehouses, warehouse not
					// permitted, location-enabled warehouse with a foreign location, and plain
					// warehouse with a location set. The row number j + 1 is the row's position in
					// the collection, not its seq.
					if (warehouse != null)
						if (longs == null || longs.length == 0) {
							String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。",
									"MFTReqOutWarehouseValidator_3", "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1),
									OperateEnum.getValue(op));
							addErrorMessage(dataEntities[i], format);
						} else if (!warehouseIDSet.contains(warehouse.getLong("id"))) {
							String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。",
									"MFTReqOutWarehouseValidator_3", "scmc-mm-mdc", new Object[0]), Integer.valueOf(j + 1),
									OperateEnum.getValue(op));
							addErrorMessage(dataEntities[i], format);
						} else if (warehouse.getBoolean("isopenlocation")) {
							List<Long> locationIds = warehouseAndLocationIds.get(warehouse.getPkValue());
							// A row with no location passes even when the warehouse has locations
							// enabled.
							if (location != null && !locationIds.contains(location.getLong("id"))) {
								String format = String.format(ResManager.loadKDString(
										"%1$s：第%2$d行分录的仓库启用仓位但是仓位与仓库不符，%3$s失败。",
										"MFTReqOutWarehouseValidator_4", "scmc-mm-mdc", new Object[0]),
										BillTypeEnum.getValue(entityKey), Integer.valueOf(j + 1),
										OperateEnum.getValue(op));
								addErrorMessage(dataEntities[i], format);
							}
						} else if (location != null) {
							String format = String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库未启用仓位但是仓位有值，%3$s失败。",
									"MFTReqOutWarehouseValidator_5", "scmc-mm-mdc", new Object[0]),
									BillTypeEnum.getValue(entityKey), Integer.valueOf(j + 1),
									OperateEnum.getValue(op));
							addErrorMessage(dataEntities[i], format);
						}
				}
			}
		} finally {
			if (span != null)
				span.close();
		}
	}

	/**
	 * 获取当前用户所有权限下的仓库
	 */
	private Map<Long, Long[]> getWarehouse(String formId, Set<Long> orgIDs, Set<Long> warehouseIDs) {
		// Each org gets the isolated list when setWareHouseIsolate returns one. Otherwise it gets
		// enabled setups limited to the warehouse ids gathered from all bills.
		Map<Long, Long[]> resultMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(orgIDs))
			return resultMap;
		for (Long orgId : orgIDs) {
			List<Long> result = setWareHouseIsolate(formId, orgId);
			if (result == null) {
				Long[] allWarehouseIDs = getAllWarehouseIDs(orgId, warehouseIDs);
				resultMap.put(orgId, allWarehouseIDs);
				continue;
			}
			resultMap.put(orgId, result.toArray(new Long[result.size()]));
		}
		return resultMap;
	}

	private Long[] getAllWarehouseIDs(Long orgId, Set<Long> warehouseIDs) {
		// The filter keeps setup records of this org whose warehouse is among the given ids and
		// whose startstatus is "B". If none match, an empty array is returned, which the caller
		// treats as no permission.
		QFilter orgf = new QFilter("org", "=", orgId);
		orgf.and(new QFilter("warehouse.id", "in", warehouseIDs));
		orgf.and(new QFilter("startstatus", "=", "B"));
		List<Long> result = new ArrayList<>(warehouseIDs.size());
		String selects = "warehouse.id";
		Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", selects,
				new QFilter[] { orgf });
		if (warehouseDycs == null || warehouseDycs.isEmpty())
			return result.toArray(new Long[0]);
		// Keying by warehouse.id merges duplicate setups, and the keys become the permitted ids.
		Map<Object, DynamicObject> warehouseMap = ArrayUtils.getDynamicObjectMap(selects, warehouseDycs.values().toArray(new DynamicObject[0]));
		result = new ArrayList(warehouseMap.keySet());
		return result.toArray(new Long[] {});
	}

	/* 按仓库隔离参数取当前用户在该组织下可用的仓库，未开启隔离或无结果时返回 null */
	private List<Long> setWareHouseIsolate(String formId, Long id) {
		long userId = UserServiceHelper.getCurrentUserId();
		Object wareHouseIsolate = AppParameterHelper.getAppParameterByFormId(formId, id, "fwarehouseisolate");
		// Only an explicit Boolean false turns isolation off. A null or non-Boolean value still
		// goes on to the per-user lookup.
		if (wareHouseIsolate instanceof Boolean && !(Boolean) wareHouseIsolate)
			return null;
		List<DynamicObject> wareHouses = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(id));
		// An empty isolated list also returns null, which sends the caller to the enabled-setup
		// fallback rather than denying every warehouse.
		if (CollectionUtils.isEmpty(wareHouses))
			return null;
		List<Long> wareHouseIds = new ArrayList<>(wareHouses.size());
		for (DynamicObject wareHose : wareHouses) {
			// Each warehouse primary key is cast to Long, so the list holds the ids the validator
			// compares against row warehouse ids.
			Long wareHosePkValue = (Long) wareHose.getPkValue();
			wareHouseIds.add(wareHosePkValue);
		}
		return wareHouseIds;
	}

}
