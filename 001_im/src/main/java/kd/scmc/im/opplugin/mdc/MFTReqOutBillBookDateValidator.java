/*
 * Checks the close book dates of the work orders behind an outbound bill before audit or unaudit.
 * validate first gathers the production and maintenance work order rows that the entries point to,
 * and loads each row's status, inbound org and close dates. checkBookDate then compares each row's
 * close book date with the latest book date allowed for its org and inbound org. Where the two
 * cross periods, it adds an error against the bill.
 */
package kd.scmc.im.opplugin.mdc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MFTReqOutBillBookDateValidator extends AbstractValidator {
	@Override
	public void validate() {
		// The check runs inside a trace span named after this validator, and the span is closed by
		// try-with-resources.
		try(TraceSpan span = Tracer.create("MFTReqOutBillBookDateValidator", "validate")){
			String operate = getOperateKey();
			Set<Long> manuEntryId = new HashSet<>(16);
			Set<Long> mroManuEntryId = new HashSet<>(16);
			for (int i = 0;i < dataEntities.length; i ++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for (int j = 0;j < obj.getDynamicObjectCollection("billentry").size(); j ++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					// Only entries with a main bill entry id, or that are flagged isadd, are
					// checked. Their row is filed under production orders or maintenance orders by
					// the main bill entity, and any other entity is ignored.
					if (entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd")) {
						if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
							manuEntryId.add(entryObj.getLong("manuentryid"));
						} else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
							mroManuEntryId.add(entryObj.getLong("manuentryid"));
						}
					}
				}
			}
			// Both lookups go into one map keyed by the work order row id as a string, so
			// checkBookDate does not need to know which order type a row came from.
			Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId, "pom_mftorder");
			mftOrder.putAll(getMftOrder(mroManuEntryId, "pom_mroorder"));
			// Any operation other than audit or unaudit passes without a book date check.
			switch (operate) {
				case "audit" :
				case "unaudit" :
					checkBookDate(mftOrder, operate);
					break;
			}
		}
	}
	
	/**
	 * Each entry is matched to its work order row by manuentryid. A bill can collect several error
	 * messages, one for each failing entry.
	 */
	private void checkBookDate(Map<String, Map<String, String>> mftOrder, String operate) {
		Set<Long> invOrgs = new HashSet<>(16);
		mftOrder.values().forEach(t -> invOrgs.add(Long.parseLong(t.get("inwardept"))));
		// Accounting close dates are fetched in one service call for all inbound orgs of the rows
		// found, keyed by org id.
		Map<Long, Date> acctOrgCloseDateMap = (Map<Long, Date>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCloseService", "getAcctOrgCloseDate", new Object[]{invOrgs});
		for (int i = 0;i < dataEntities.length; i ++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			for (int j = 0;j < obj.getDynamicObjectCollection("billentry").size(); j ++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
				// Rows whose bizstatus is "A" are skipped, as are entries whose row was not
				// loaded.
				if(manuObj != null && !StringUtils.equals("A", manuObj.get("bizstatus"))) {
					// Falls back to closetime when closebookdate is empty; the error below is
					// raised only when both are empty.
					String closeBookDate = StringUtils.isNotEmpty(manuObj.get("closebookdate"))?manuObj.get("closebookdate"):manuObj.get("closetime");
					if (StringUtils.isEmpty(closeBookDate)) {
						String format = String.format(ResManager.loadKDString("生产工单[%1$s]第%2$s行分录“关闭记账日期”及“关闭日期”均为空，跨期校验失败。", "MFTReqOutBillBookDateValidator_1", "scmc-mm-mdc", new Object[0])
								, manuObj.get("billno"), manuObj.get("seq"));
						this.addErrorMessage(dataEntities[i], format);
					} else {
						// Upper book date limit for the row's org and inbound org, worked out from
						// the close dates fetched above.
						Date maxBookDate = OrderBookDateService.queryMaxBookDate(Long.parseLong(manuObj.get("org")), Long.parseLong(manuObj.get("inwardept")), new HashMap<>(), acctOrgCloseDateMap);
						try {
							SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date compareBookDate = sf.parse(closeBookDate);
							if (OrderBookDateService.isIntertemporal(compareBookDate, maxBookDate)) {
								SimpleDateFormat sfDay = new SimpleDateFormat("yyyy-MM-dd");
								// On audit, virtual bills are exempt from the cross-period error;
								// on unaudit, no such exemption applies.
								if("audit".equals(operate) && !obj.getBoolean("isvirtualbill")) {
									String format = String.format(ResManager.loadKDString("生产工单[%1$s]第%2$s行分录的关闭记账日期[%3$s]小于等于核算组织关账日期[%4$s]，不允许审核。", "MFTReqOutBillBookDateValidator_2", "scmc-mm-mdc", new Object[0])
											, manuObj.get("billno"), manuObj.get("seq"), sfDay.format(compareBookDate), sfDay.format(maxBookDate));
									this.addErrorMessage(dataEntities[i], format);
								} else if("unaudit".equals(operate)) {
									String format = String.format(ResManager.loadKDString("生产工单[%1$s]第%2$s行分录的关闭记账日期[%3$s]小于等于核算组织关账日期[%4$s]，不允许反审核。", "MFTReqOutBillBookDateValidator_3", "scmc-mm-mdc", new Object[0])
											, manuObj.get("billno"), manuObj.get("seq"), sfDay.format(compareBookDate), sfDay.format(maxBookDate));
									this.addErrorMessage(dataEntities[i], format);
								}
							}
						} catch (ParseException ex) {
							// A close date that does not parse as "yyyy-MM-dd HH:mm:ss" becomes an
							// error on the bill instead of an exception.
							String format = String.format(ResManager.loadKDString("生产工单[%1$s]第%2$s行分录“关闭记账日期”格式转换异常：%3$s。", "MFTReqOutBillBookDateValidator_4", "scmc-mm-mdc", new Object[0])
									, manuObj.get("billno"), manuObj.get("seq"), ex.getMessage());
							this.addErrorMessage(dataEntities[i], format);
						}
					}
				}
			}
		}
	}

	/**
	 * Queries the given order entity for rows whose tree entry id is in the set. For each row it
	 * returns its header and entry fields as strings, keyed by the entry id.
	 */
	private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
		String algoKey = "queryMftOrder";
		String selectFields = "id,billno,org,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.seq,treeentryentity.inwardept,treeentryentity.closebookdate,treeentryentity.closetime";
		Map<String, Map<String, String>> map = new HashMap<>(256);
		QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[] {qFilter}, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> orderInfo = new HashMap<>(16);
				orderInfo.put("id", row.getString("id"));
				orderInfo.put("billno", row.getString("billno"));
				orderInfo.put("org", row.getString("org"));
				orderInfo.put("treeentryentity.id", row.getString("treeentryentity.id"));
				orderInfo.put("bizstatus", row.getString("treeentryentity.bizstatus"));
				orderInfo.put("seq", row.getString("treeentryentity.seq"));
				orderInfo.put("inwardept", row.getString("treeentryentity.inwardept"));
				orderInfo.put("closebookdate", row.getString("treeentryentity.closebookdate"));
				orderInfo.put("closetime", row.getString("treeentryentity.closetime"));
				// If the same entry id comes back more than once, the last row read replaces the
				// earlier one.
				map.put(row.getString("treeentryentity.id"), orderInfo);
			}
		}
		return map;
	}
	
}
