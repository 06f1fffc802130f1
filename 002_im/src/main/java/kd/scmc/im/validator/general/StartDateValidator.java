/*
 * Checks that each entry warehouse is started in its inventory org, and that the bill's biztime is
 * not before that warehouse's start date. validate first calls cacheSetups, which gathers the org
 * ids of every bill and loads their warehouse setup rows in one query into the setups map.
 * checkStarted then only reads that map. It runs once for the outbound (or sole) side and, when
 * inWarehouseKey is set, once more for the inbound side, both under the same row number.
 */
package kd.scmc.im.validator.general;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 启用日期校验：分录的仓库须已在库存组织下启用（仓库设置 im_warehousesetup 的启用状态为 B），
 * 且单据的业务日期不早于该仓库的启用日期。<br>
 * orgKey、warehouseKey 是出方（或唯一一方）的组织和仓库字段；inOrgKey、inWarehouseKey 是入方的，
 * inWarehouseKey 为空时入方不校验；inOrgOnEntry 为 true 时入方组织取分录字段，否则取单据头字段。
 */
public class StartDateValidator extends AbstractValidator {

	/**
	 * startstatus value meaning started; any other value, or no setup row at all, counts as not
	 * started.
	 */
	private static final String STARTED = "B";

	private final String orgKey;
	private final String warehouseKey;
	private final String inOrgKey;
	private final String inWarehouseKey;
	private final boolean inOrgOnEntry;

	/** Warehouse setups of the orgs seen, keyed "orgId_warehouseId". */
	private final Map<String, DynamicObject> setups = new HashMap<>(16);

	public StartDateValidator(String orgKey, String warehouseKey, String inOrgKey, String inWarehouseKey,
			boolean inOrgOnEntry) {
		this.orgKey = orgKey;
		this.warehouseKey = warehouseKey;
		this.inOrgKey = inOrgKey;
		this.inWarehouseKey = inWarehouseKey;
		this.inOrgOnEntry = inOrgOnEntry;
	}

	@Override
	public void validate() {
		// Must run before the loop: checkStarted never queries, so a setup missing from the map is
		// reported as not started.
		cacheSetups();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Date bizTime = bill.getDate("biztime");
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				// Outbound side: the org comes from the bill head, the warehouse from the row.
				checkStarted(dataEntity, i + 1, bill.getDynamicObject(orgKey), entry.getDynamicObject(warehouseKey), bizTime);
				if (inWarehouseKey != null) {
					// The inbound org comes from the row when inOrgOnEntry is true, else from the
					// head; cacheSetups collects it from the same place, so the map holds its
					// setups.
					DynamicObject inOrg = inOrgOnEntry ? entry.getDynamicObject(inOrgKey) : bill.getDynamicObject(inOrgKey);
					checkStarted(dataEntity, i + 1, inOrg, entry.getDynamicObject(inWarehouseKey), bizTime);
				}
			}
		}
	}

	private void checkStarted(ExtendedDataEntity dataEntity, int row, DynamicObject org, DynamicObject warehouse, Date bizTime) {
		// Nothing to check until both the org and the warehouse are filled in.
		if (org == null || warehouse == null) {
			return;
		}
		// Key matches the one built in cacheSetups, e.g. org 100 and warehouse 200 give "100_200".
		DynamicObject setup = setups.get(org.getLong("id") + "_" + warehouse.getLong("id"));
		if (setup == null || !STARTED.equals(setup.getString("startstatus"))) {
			this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%1$s行：仓库%2$s在库存组织%3$s未启用。",
					"StartDateValidator_0", "scmc-im-opplugin"), row, warehouse.getString("name"), org.getString("name")));
			// Returning here skips the date check, so each side of a row yields at most one
			// message.
			return;
		}
		Date startDate = setup.getDate("startdate");
		// A missing start date or biztime skips the check; before is strict, so a biztime equal to
		// the start date passes.
		if (startDate != null && bizTime != null && bizTime.before(startDate)) {
			this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%1$s行：业务日期早于仓库%2$s的启用日期%3$s。",
					"StartDateValidator_1", "scmc-im-opplugin"), row, warehouse.getString("name"),
					new SimpleDateFormat("yyyy-MM-dd").format(startDate)));
		}
	}

	/** Loads in one query the setups of every org the bills name, on either side. */
	private void cacheSetups() {
		Set<Object> orgIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			addId(orgIds, bill.getDynamicObject(orgKey));
			if (inWarehouseKey != null) {
				if (inOrgOnEntry) {
					for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
						addId(orgIds, entry.getDynamicObject(inOrgKey));
					}
				} else {
					addId(orgIds, bill.getDynamicObject(inOrgKey));
				}
			}
		}
		// No org on any bill means nothing to load; checkStarted then returns early for every row
		// because its org is null.
		if (orgIds.isEmpty()) {
			return;
		}
		// Filtered by org only, so the setups of every warehouse in those orgs are loaded, not
		// just the warehouses on the rows.
		DynamicObject[] rows = BusinessDataServiceHelper.load("im_warehousesetup", "id,org,warehouse,startstatus,startdate",
				new QFilter[] { new QFilter("org", "in", orgIds) });
		for (DynamicObject row : rows) {
			// org_id and warehouse_id are the raw ids of the reference fields, matching the ids
			// checkStarted reads from org and warehouse.
			setups.put(row.getLong("org_id") + "_" + row.getLong("warehouse_id"), row);
		}
	}

	private static void addId(Set<Object> ids, DynamicObject obj) {
		if (obj != null) {
			ids.add(obj.getLong("id"));
		}
	}
}
