/*
 * Pushes the book date of business bills back onto the start book date of the upstream order
 * entries they reference. The constructor collects order and order entry ids from the bill
 * entries, tries a distributed lock per order entry, keeps only the entry ids whose lock was won,
 * and loads the orders into memory. updateOrderBookDateByBizBill then sets each matched entry's
 * beginbookdate to an earlier bill date, saves the orders, fills empty dates in split or change
 * logs, and always releases the locks at the end. It must be built with the five-argument
 * constructor and updated once, since the update frees the locks the constructor took.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OmOrderBookDateHelper {

	/**
	 * Order ids read from the bill entries, including orders whose entries were not locked.
	 */
	private Set<Long> orderids;
	/**
	 * Only the order entry ids whose distributed lock was acquired, parsed back from the lock
	 * keys.
	 */
	private Set<Long> orderEntryids;
	/**
	 * Loaded orders by id; the log updates later read the dates already changed in memory here.
	 */
	private Map<Long, DynamicObject> orderBills;
	/**
	 * Locks held from construction until the finally block of updateOrderBookDateByBizBill
	 * releases them.
	 */
	private Map<String, DLock> dLocks;

	public OmOrderBookDateHelper() {
	}

	/**
	 * The fields are assigned before querOrderBill because it reads them through the getters.
	 */
	public OmOrderBookDateHelper(DynamicObject[] bizBills, String orderEntity, String bizEntryName,
			String orderFiledName, String orderEntryFiledName) {
		this.bizBills = bizBills;
		this.orderEntity = orderEntity;
		this.bizEntryName = bizEntryName;
		this.orderFiledName = orderFiledName;
		this.orderEntryFiledName = orderEntryFiledName;

		this.orderids = new HashSet<>(16);
		this.orderEntryids = new HashSet<>(16);
		this.orderBills = new HashMap<>(16);
		querOrderBill();
	}

	/**
	 * 根据业务单据的入账日期更新上游订单分录的起始入账日期，完成后释放分录锁
	 */
	public void updateOrderBookDateByBizBill() {
		try {
			// Returning here still passes through the finally block, so locks taken in the
			// constructor are released.
			if (orderBills == null || orderBills.size() < 1 || bizBills == null || bizBills.length < 1) {
				return;
			}
			Set<DynamicObject> updateData = new HashSet<>(bizBills.length);
			Set<Long> updateEntryids = new HashSet<>(bizBills.length);
			Set<Long> updateOrderids = new HashSet<>(bizBills.length);
			Set<Long> updateSplitEntryids = new HashSet<>(bizBills.length);
			Set<Long> updateSplitOrderids = new HashSet<>(bizBills.length);
			for (DynamicObject bizBill : bizBills) {
				Date bookdate = bizBill.getDate("bookdate");
				DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
				for (DynamicObject bizEntry : bizEntrys) {
					Object o = bizEntry.get(orderFiledName);
					// The order field may hold a referenced object or a raw Long id; any other
					// value leaves 0 and the entry is skipped.
					Long orderid = 0L;
					if (o instanceof DynamicObject) {
						orderid = ((DynamicObject) o).getLong("id");
					} else if (o instanceof Long) {
						orderid = (Long) o;
					}
					if (orderid == null || orderid.equals(0L)) {
						continue;
					}
					DynamicObject orderBill = orderBills.get(orderid);
					if (orderBill == null) {
						continue;
					}
					DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
					for (DynamicObject treeentryentity : treeentryentitys) {
						Long entryid = treeentryentity.getLong("id");
						Long pid = treeentryentity.getLong("pid");
						// An entry matches when it or its parent is a locked entry, so children of
						// a locked entry follow it; with entry 10 locked, an entry with pid 10 is
						// also updated.
						if (!orderEntryids.contains(entryid) && !orderEntryids.contains(pid)) {
							continue;
						}
						Date beginbookdate = treeentryentity.getDate("beginbookdate");
						// Only a missing date or a later one is replaced: begin 5 March with bill
						// date 1 March becomes 1 March, while begin 1 March with bill date 5 March
						// is kept.
						if (beginbookdate != null && !beginbookdate.after(bookdate)) {
							continue;
						}
						treeentryentity.set("beginbookdate", bookdate);
						updateData.add(orderBill);
						updateEntryids.add(entryid);
						updateOrderids.add(orderid);
						// Entries whose parent is not locked also go to the split log sets; child
						// entries reach only the change log.
						if (!orderEntryids.contains(pid)) {
							updateSplitEntryids.add(entryid);
							updateSplitOrderids.add(orderid);
						}
					}
				}
			}
			// updateData is a set, so an order touched through several entries is saved once.
			if (updateData.size() > 0) {
				SaveServiceHelper.update(updateData.toArray(new DynamicObject[updateData.size()]));
			}
			if (updateEntryids.size() > 0) {
				// Only these two order entities have their logs filled; any other entity only gets
				// its orders saved.
				if (StringUtils.equals("pom_mftorder", getOrderEntity())) {
					updateSplitLog(updateSplitEntryids, updateSplitOrderids);
					updateChangeLog("pom_xmftorderlog", updateEntryids, updateOrderids);
				} else if (StringUtils.equals("om_mftorder", getOrderEntity())) {
					updateChangeLog("om_xmftorderlog", updateEntryids, updateOrderids);
				}
			}
		} finally {
			// dLocks stays null when the constructor returned before locking, so nothing is
			// released then.
			if (dLocks != null && !dLocks.isEmpty()) {
				List<DLock> unLocks = new ArrayList<>(dLocks.size());
				for (Map.Entry<String, DLock> stringDLockEntry : dLocks.entrySet()) {
					if (stringDLockEntry.getValue() != null) {
						unLocks.add(stringDLockEntry.getValue());
					}
				}
				ImLockHelper.unDLocks(unLocks);
			}
		}
	}

	/**
	 * 处理订单拆分日志分录中为空的起始入账日期
	 */
	private void updateSplitLog(Set<Long> updateEntryids, Set<Long> updateOrderids) {
		if (updateEntryids == null || updateOrderids == null || updateEntryids.size() < 1
				|| updateOrderids.size() < 1) {
			return;
		}
		// Fills empty start book dates in split log entries for the changed order entries, reading
		// each date from the in-memory order.
		Set<DynamicObject> splitlogUpdateData = new HashSet<>(updateOrderids.size());
		QFilter qf = new QFilter("orderid", "in", updateOrderids);
		qf.and(new QFilter("orderentryid", "in", updateEntryids));
		DynamicObject[] splitlogs = BusinessDataServiceHelper.load("pom_mftorder_splitlog",
				"orderid,orderentryid,billentry,billentry.beginbookdate", qf.toArray());
		for (DynamicObject splitlog : splitlogs) {
			long orderid = splitlog.getLong("orderid");
			DynamicObject orderBill = orderBills.get(orderid);
			if (orderBill == null) {
				continue;
			}
			Long odentryid = 0L;
			DynamicObject orderentryid = splitlog.getDynamicObject("orderentryid");
			if (orderentryid != null) {
				// The order entry reference is turned into a long through its primary key's string
				// form; without a reference the id stays 0 and no entry matches.
				odentryid = Long.parseLong(orderentryid.getPkValue().toString());
			}
			Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);
			if (beginbookdate == null) {
				continue;
			}
			DynamicObjectCollection billentrys = splitlog.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentrys) {
				Object beginbookdate1 = billentry.get("beginbookdate");
				// Existing dates in split log entries are kept; only null ones are filled, and
				// each split log is saved once.
				if (beginbookdate1 == null) {
					billentry.set("beginbookdate", beginbookdate);
					splitlogUpdateData.add(splitlog);
				}
			}
		}
		if (splitlogUpdateData.size() > 0) {
			SaveServiceHelper.update(splitlogUpdateData.toArray(new DynamicObject[splitlogUpdateData.size()]));
		}
	}

	/**
	 * 处理订单变更日志中为空的起始入账日期
	 */
	private void updateChangeLog(String changeLongEntity, Set<Long> updateEntryids, Set<Long> updateOrderids) {
		if (updateEntryids == null || updateOrderids == null || updateEntryids.size() < 1
				|| updateOrderids.size() < 1) {
			return;
		}
		// Fills the null start book date of each change log row that points at a changed order
		// entry, using the given log entity name.
		Set<DynamicObject> changelogUpdateData = new HashSet<>(updateOrderids.size());
		QFilter qf = new QFilter("srcbillid", "in", updateOrderids);
		qf.and(new QFilter("srcbillentryid", "in", updateEntryids));
		DynamicObject[] changelogs = BusinessDataServiceHelper.load(changeLongEntity,
				"srcbillid,srcbillentryid,beginbookdate", qf.toArray());
		for (DynamicObject changelog : changelogs) {
			long orderid = changelog.getLong("srcbillid");
			DynamicObject orderBill = orderBills.get(orderid);
			if (orderBill == null) {
				continue;
			}
			Long odentryid = changelog.getLong("srcbillentryid");
			Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);
			if (beginbookdate == null) {
				continue;
			}
			Object beginbookdateObj = changelog.get("beginbookdate");
			// A change log that already has a start book date is left as it is.
			if (beginbookdateObj == null) {
				changelog.set("beginbookdate", beginbookdate);
				changelogUpdateData.add(changelog);
			}
		}
		if (changelogUpdateData.size() > 0) {
			SaveServiceHelper.update(changelogUpdateData.toArray(new DynamicObject[changelogUpdateData.size()]));
		}
	}

	private String orderEntity;
	private String bizEntryName;
	private String orderFiledName;
	private String orderEntryFiledName;

	private DynamicObject[] bizBills;

	/**
	 * 获取订单中指定分录的起始入账日期，订单或分录id为空、或未找到分录时返回null
	 */
	private Date getOrderBeginBookDate(DynamicObject orderBill, Long odentryid) {
		// Scans the order's tree entries for the id; if several share it the last one wins, and no
		// match gives null.
		if (orderBill == null || odentryid == null) {
			return null;
		}
		Date beginbookdate = null;
		DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject treeentryentity : treeentryentitys) {
			Long entryid = treeentryentity.getLong("id");
			if (!odentryid.equals(entryid)) {
				continue;
			}
			beginbookdate = treeentryentity.getDate("beginbookdate");
		}
		return beginbookdate;
	}

	private void querOrderBill() {
		String orderFiledName = getOrderFiledName();
		String orderEntryFiledName = getOrderEntryFiledName();

		// Without bills or field names nothing is collected or locked, and the update later
		// returns at once.
		if (bizBills == null || bizBills.length < 1 || StringUtils.isEmpty(orderFiledName)
				|| StringUtils.isEmpty(orderEntryFiledName)) {
			return;
		}
		String orderEntityName = getOrderEntity();
		if (StringUtils.isEmpty(orderEntityName)) {
			return;
		}
		Set<Long> queryorderEntryids = new HashSet<>(10);
		for (DynamicObject bizBill : bizBills) {
			DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
			for (DynamicObject bizEntry : bizEntrys) {
				// Entries that have a producttype property are used only when it is "C"; entries
				// without the property are always used.
				if (bizEntry.containsProperty("producttype")) {
					String producttype = bizEntry.getString("producttype");
					if (!StringUtils.equals("C", producttype)) {
						continue;
					}
				}

				Object o = bizEntry.get(orderFiledName);
				Long orderid = 0L;
				if (o instanceof DynamicObject) {
					orderid = ((DynamicObject) o).getLong("id");
				} else if (o instanceof Long) {
					orderid = (Long) o;
				}
				// A bill entry with no order id is skipped, so later entries and bills are still
				// collected.
				if (orderid == null || orderid.equals(0L)) {
					continue;
				}
				orderids.add(orderid);

				Object orderEntry = bizEntry.get(orderEntryFiledName);
				Long orderEntryid = 0L;
				if (orderEntry instanceof DynamicObject) {
					orderEntryid = ((DynamicObject) orderEntry).getLong("id");
				} else if (orderEntry instanceof Long) {
					orderEntryid = (Long) orderEntry;
				}
				// A missing order entry id ends the query early; order ids already added stay in
				// orderids, but no locks are taken for any entry.
				if (orderEntryid == null || orderEntryid.equals(0L)) {
					return;
				}
				queryorderEntryids.add(orderEntryid);
			}

		}
		if (orderids == null || orderids.isEmpty()) {
			return;
		}
		// Each key is the fixed prefix, a slash and the entry id; the loop below splits on "/" and
		// reads part 1 back as the id.
		Set<String> lockKeys = new HashSet<>(bizBills.length);
		for (Long orderentryid : queryorderEntryids) {
			lockKeys.add("updateorderdbookdate/" + orderentryid.toString());
		}
		Map<String, DLock> createdLocks = ImLockHelper.createDLocks(lockKeys, false);
		try {
			// Locks not won are simply missing from dLocks; if none are won, no order is loaded
			// and the update changes nothing.
			dLocks = ImLockHelper.tryDLocks(createdLocks, 100L);
			if (dLocks == null || dLocks.size() <= 0) {
				return;
			}
			// only entries whose lock was acquired are updated
			Iterator<String> iterator = dLocks.keySet().iterator();
			while (iterator.hasNext()) {
				String successdLock = iterator.next();
				String[] split = successdLock.split("/");
				orderEntryids.add(Long.valueOf(split[1]));
			}
			// Every collected order is loaded, even if only some of its entries were locked; the
			// update loop filters by orderEntryids.
			QFilter filters = new QFilter("id", "in", orderids);

			DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntityName, getOrderSelecors(),
					filters.toArray());

			for (DynamicObject order : orders) {
				orderBills.put(order.getLong("id"), order);
			}
		} catch (Exception e) {
			// On failure, all created locks are released before rethrowing, because the update's
			// finally block never runs in that case.
			if (createdLocks != null && createdLocks.size() > 0) {
				ImLockHelper.unDLocks(new ArrayList<>(createdLocks.values()));
			}
			throw e;
		}

	}

	/**
	 * Field list for the order load; the update loop reads pid and beginbookdate from these tree
	 * entries.
	 */
	private String getOrderSelecors() {
		StringBuilder fileds = new StringBuilder(200);
		fileds.append("billno");
		fileds.append(",treeentryentity");
		fileds.append(",treeentryentity.pid");
		fileds.append(",treeentryentity.beginbookdate");
		fileds.append(",treeentryentity.closebookdate");
		return fileds.toString();
	}

	public DynamicObject[] getBizBill() {
		return bizBills;
	}

	/**
	 * Setting fields after construction does not rerun querOrderBill, so the loaded orders and
	 * locks still follow the constructor's arguments.
	 */
	public void setBizBill(DynamicObject[] bizBills) {
		this.bizBills = bizBills;
	}

	public String getOrderEntity() {
		return orderEntity;
	}

	public void setOrderEntity(String orderEntity) {
		this.orderEntity = orderEntity;
	}

	public String getBizEntryName() {
		return bizEntryName;
	}

	public void setBizEntryName(String bizEntryName) {
		this.bizEntryName = bizEntryName;
	}

	public String getOrderFiledName() {
		return orderFiledName;
	}

	public void setOrderFiledName(String orderFiledName) {
		this.orderFiledName = orderFiledName;
	}

	public String getOrderEntryFiledName() {
		return orderEntryFiledName;
	}

	public void setOrderEntryFiledName(String orderEntryFiledName) {
		this.orderEntryFiledName = orderEntryFiledName;
	}

}
