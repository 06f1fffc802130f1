/*
 * Checks each bill's book date against the accounting start and close dates of every owner on its
 * entry rows, using the dates returned by the cost accounting close service. getAllOwnerIds must
 * run before getCloseDate, because it fills ownerIds, which is the argument sent to the service.
 * It also fills billOwners, which drives the per-bill loop. A book date before an owner's start
 * date is an error. A book date on or before a close date is also an error, except on submit with
 * parameter INV0008 enabled, where the book date is moved past the latest close date instead.
 */
package kd.scmc.im.validator.adjustbill;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.utils.DateUtils;

public class AdjustBillCalCloseCheckValidator extends AbstractValidator {

	protected final static Log logger = LogFactory.getLog(AdjustBillCalCloseCheckValidator.class);

	/**
	 * ownerIds is the union of owners across all bills, ownerInfo maps an owner id to
	 * "number.name", and billOwners maps a bill key to the owners on its rows.
	 */
	private Set<Long> ownerIds = new HashSet<>(16);
	private Map<Long, String> ownerInfo = new HashMap<>(16);
	private Map<Long, Object[]> startDateMap = new HashMap<>(16);
	private Map<Long, Object[]> closeDateMap = new HashMap<>(16);
	private Map<Long, Set<Long>> billOwners = new HashMap<>(16);

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("AdjustBillCalCloseCheckValidator", "validate")) {
			// Without the cost accounting application there are no dates to check against, so
			// nothing is validated.
			if (!MetaDataHelper.isBizAppExistCal()) {
				return;
			}
			// Moving the date is only considered for the submit operation.
			boolean updateEnable = "submit".equals(getOperateKey());
			getAllOwnerIds();
			getCloseDate();
			// 核算后自动结账日+1 参数设置
			boolean closeNextDayEnable = SupplyChainParameterHelper.getEnableScmParam("INV0008");
			// 启用时业务日期与记账日期保持一致 参数设置
			boolean dateEqualsEnable = SupplyChainParameterHelper.getEnableScmParam("INV0004");
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject invBill = entity.getDataEntity();
				// Unaudit and unsubmit keep the stored book date, while every other operation
				// first initialises it.
				if (!"unaudit".equals(getOperateKey()) && !"unsubmit".equals(getOperateKey())) {
					CloseDateHelper.initBookDate(entityKey, invBill);
				}
				Date bookDate = invBill.getDate("bookdate");
				// The date is cut to the start of the day so that comparisons ignore the time of
				// day.
				bookDate = DateUtils.getDayStartTime(bookDate);
				// billOwners holds the owners of each bill, so each bill is compared only with
				// its own owners.
				for (Long id : billOwners.get((Long) entity.getBillPkId())) {
					if (!startDateMap.isEmpty()) {
						Object[] startDateValues = startDateMap.get(id);
						isBeforeStartDate(entity, bookDate, startDateValues);
					}
					if (!closeDateMap.isEmpty()) {
						// updateDate runs once for each owner, but after the first call has moved
						// the date past the latest close date, later calls return early.
						if (closeNextDayEnable && updateEnable) {
							updateDate(entity, dateEqualsEnable);
						} else {
							Object[] closeDateValues = closeDateMap.get(id);
							isAfterCloseDate(entity, bookDate, closeDateValues, id);
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the book date to the day after the latest close date among the bill's owners. For
	 * example, with close dates of day 10 and day 20 and a book date of day 15, the new date is
	 * day 21.
	 */
	private void updateDate(ExtendedDataEntity entity, boolean dateEqualsEnable) {
		Set<Long> owners = billOwners.get((Long) entity.getBillPkId());
		Date lastCloseDate = null;
		for (Long owner : owners) {
			Object[] objects = closeDateMap.get(owner);
			if (objects == null) {
				continue;
			}
			Date closeDate = (Date) objects[0];
			if (closeDate == null) {
				continue;
			}
			if (lastCloseDate == null || closeDate.compareTo(lastCloseDate) > 0) {
				lastCloseDate = closeDate;
			}
		}
		Date bookDate = (Date) entity.getValue("bookdate");

		// If the book date is already after the latest close date, nothing changes. An equal date
		// is treated as closed, which matches the <= test in isAfterCloseDate.
		if (bookDate == null || lastCloseDate == null || lastCloseDate.compareTo(bookDate) < 0) {
			return;
		}
		Date time = DateUtils.addOneDay(lastCloseDate);
		entity.setValue("bookdate", time);
		// biztime follows the new book date only when parameter INV0004 is enabled.
		if (dateEqualsEnable) {
			entity.setValue("biztime", time);
		}
	}

	/**
	 * 获取所有货主，存货核算科目设置对应的关账日期
	 */
	private void getCloseDate() {
		// The service returns two maps, under startDate and closeDate, each from owner id to an
		// array whose element 0 is the date. In the start array, elements 1 and 2 fill the cost
		// book number and name in the message.
		Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>) DispatchServiceHelper
				.invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[] { ownerIds });
		startDateMap = ownerCloseDate.get("startDate");
		closeDateMap = ownerCloseDate.get("closeDate");
	}

	/**
	 * 获取所有分录的货主id
	 */
	private void getAllOwnerIds() {
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject invBill = entity.getDataEntity();
			// 分录
			DynamicObjectCollection invBillEntryList = invBill.getDynamicObjectCollection("billentry");
			Set<Long> owners = new HashSet<>();
			for (DynamicObject entry : invBillEntryList) {
				DynamicObject owner = entry.getDynamicObject("owner");
				if (owner != null) {
					long ownerId = owner.getLong("id");
					String ownerNum = owner.getString("number");
					String ownerName = owner.getString("name");
					ownerIds.add(ownerId);
					// Number and name are joined with a dot here and split back apart in
					// isAfterCloseDate for the message.
					ownerInfo.put(ownerId, ownerNum + "." + ownerName);
					owners.add(ownerId);
				}
			}
			// Every bill gets an entry, even with no owners, so the lookup in validate returns an
			// empty set rather than null.
			billOwners.put((Long) entity.getBillPkId(), owners);
		}
	}

	/**
	 * 所有货主，核算科目设置对应核算体系的核算开始日期
	 *
	 */
	private void isBeforeStartDate(ExtendedDataEntity entity, Date bookDate, Object[] startDateValues) {
		if (startDateValues == null || startDateValues.length <= 0) {
			return;
		}
		Date startDate = (Date) startDateValues[0];
		// Only a date strictly before the start date fails; the start day itself passes.
		if (bookDate.compareTo(startDate) < 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format(
						"当前计算后记账日期【%1s】小于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
						DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
						DateUtils.getDateString(startDate)));
			}
			this.addErrorMessage(entity, String.format(
					ResManager.loadKDString("当前计算后记账日期【%1s】小于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
							"AdjustBillCalCloseCheckValidator_4", "scmc-im-opplugin", new Object[0]),
					DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
					DateUtils.getDateString(startDate)));
		}
	}

	/**
	 * 校验所有货主，核算科目设置对应核算体系的核算关账日期
	 */
	private void isAfterCloseDate(ExtendedDataEntity entity, Date bookDate, Object[] closeDateValues, Long ownerId) {
		if (closeDateValues == null || closeDateValues.length <= 0) {
			return;
		}
		Date closeDate = (Date) closeDateValues[0];

		// The close day itself counts as closed, so a book date equal to it fails.
		if (bookDate.compareTo(closeDate) <= 0) {
			String ownerNumAndName = ownerInfo.get(ownerId);
			String[] ownerNumName = ownerNumAndName.split("\\.");
			if (logger.isDebugEnabled()) {
				logger.debug(String.format(
						"当前计算后记账日期【%1$s】小于等于货主编码【%2$s】名称【%3$s】的核算关账日期【%4$s】，不能%5$s当前及以前记账日期单据。",
						DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1],
						DateUtils.getDateString(closeDate), getOperationName()));
			}
			this.addErrorMessage(entity, String.format(
					ResManager.loadKDString(
							"当前计算后记账日期【%1$s】小于等于货主编码【%2$s】名称【%3$s】的核算关账日期【%4$s】，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。",
							"AdjustBillCalCloseCheckValidator_2", "scmc-im-opplugin", new Object[0]),
					DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1],
					DateUtils.getDateString(closeDate), getOperationName()));
		}
	}
}
