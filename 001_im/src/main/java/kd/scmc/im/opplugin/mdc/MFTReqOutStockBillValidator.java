/*
 * Checks requisition and return bill rows against their production component lists and any pending
 * change bills, for every operation except delete. A first pass collects main bill ids, split by
 * source entity, plus work order entry ids. The component lists are then loaded in one batch per
 * entity into a single map keyed by the main bill id string. doValidate checks core ids, material
 * production info and quota requisition limits. A second pass then checks, row by row, that the
 * list exists and is audited, and that no change bill for the list or the work order is pending.
 * Both change-bill maps are loaded lazily, at most once per call.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.opplugin.mdc.utils.MPDMMftGenStocksUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 生产领退料单：生产组件清单库存控制非空校验。
 */
public class MFTReqOutStockBillValidator extends AbstractValidator {

	private final static Log logger = LogFactory.getLog(MFTReqOutStockBillValidator.class);

	@Override
	public void validate() {
		TraceSpan span = Tracer.create("MFTReqOutStockBillValidator", "validate");
		try {
			String operate = this.getOperateKey();
			// Delete skips every check here, and the finally block still closes the span.
			if ("delete".equals(operate)) {
				return;
			}

			Set<Long> mainBillIds = new HashSet<>(16);
			Set<Long> morMainBillIds = new HashSet<>(16);
			// 用于查询生产工单
			Set<String> manuEntryIds = new HashSet<>(16);

			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					// Only rows with a positive main bill id, or added rows, contribute ids. Work
					// order entry ids are gathered only for rows whose source is pom_mftstock, so
					// the later work order change-bill lookup never covers pom_mrostock rows.
					if (entryObj.getLong("mainbillid") > 0 || entryObj.getBoolean("isadd")) {
						if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
							mainBillIds.add(entryObj.getLong("mainbillid"));
							manuEntryIds.add(entryObj.getString("manuentryid"));
						} else if ("pom_mrostock"
								.equals(entryObj.getString("mainbillentity"))) {
							morMainBillIds.add(entryObj.getLong("mainbillid"));
						}
					}
				}

			}
			Map<String, Map<String, String>> mftStock = MftReqOutBillUtil
					.getMftStockByIds(mainBillIds, "pom_mftstock");
			// Both results go into one map keyed by the main bill id as a string. That is why the
			// lookups below use getString("mainbillid") rather than a long.
			mftStock.putAll(
					MftReqOutBillUtil.getMftStockByIds(morMainBillIds, "pom_mrostock"));
			// 组件清单变更单与生产工单变更单，按需加载
			Map<String, Map<String, String>> xmftStock = new HashMap<>(16);
			Map<String, Map<String, String>> xmftOrder = new HashMap<>(16);
			// These flags make each change-bill query run at most once per validate call, and only
			// if some row actually reaches that check.
			boolean isFirstLoad1 = true;
			boolean isFirstLoad2 = true;
			// 校验组件
			doValidate(operate, mftStock);
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					// 过滤掉新增行
					if ((!StringUtils.isBlank(entryObj.getString("manubill"))
							&& !StringUtils.isBlank(entryObj.getString("manuentry")))
							|| entryObj.getLong("mainbillid") != 0 || !entryObj.getBoolean("isadd")) {
						// A row reaches this point if it has both a work order and a work order
						// entry, a nonzero main bill id, or is not an added row. An added row with
						// none of these is skipped.
						String mainBillId = entryObj.getString("mainbillid");
						String manuEntryId = entryObj.getString("manuentryid");
						// A missing list reports an error. The continue then skips only this row's
						// remaining checks, so several such rows give the same message several
						// times.
						Map<String, String> map = mftStock.get(mainBillId);
						if (map == null) {
							String format = String.format(ResManager
									.loadKDString("%s：没有对应的生产组件清单。", "MFTReqOutStockBillValidator_1", "scmc-mm-mdc"),
									BillTypeEnum.getValue(entityKey));
							addErrorMessage(dataEntities[i], format);
							continue;
						}
						// An absent flag counts as false, and Boolean.parseBoolean gives true only
						// for "true" in any letter case. For example, "TRUE" gives true and "1"
						// gives false.
						boolean isUpdateStock = null == map.get("transactiontypeisupdatestock") ? false
								: Boolean.parseBoolean(map.get("transactiontypeisupdatestock"));
						// Going by the message, billstatus "C" means audited. The error is raised
						// only when the transaction type updates stock and the loaded list's id
						// matches the row's main bill id.
						if (isUpdateStock && StringUtils.equals(mainBillId, map.get("id"))
								&& !StringUtils.equals("C", map.get("billstatus"))) {
							String format = String.format(ResManager.loadKDString(
									"%1$s：对应的生产组件清单%2$s未审核，%3$s失败。", "MFTReqOutStockBillValidator_8", "scmc-mm-mdc"),
									BillTypeEnum.getValue(entityKey), map.get("billno"),
									OperateEnum.getValue(operate));
							addErrorMessage(dataEntities[i], format);
							continue;
						}
						// 校验是否存在未审核的组件清单变更单
						if (isFirstLoad1) {
							// The query uses every main bill id from the first pass, not just this
							// row's, so one load serves all later rows.
							xmftStock = MftReqOutBillUtil.getXmftStockByStockId(mainBillIds,
									"pom_xmftstock");
							isFirstLoad1 = false;
						}
						// The application parameters are fetched for each row from the bill's
						// bizorg. Both change-bill checks below take their on/off switch from this
						// map.
						Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap((Long) obj.getDynamicObject("bizorg").getPkValue(), "im_mdc_mftproorder");
						Boolean isMftStockCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftstockctrlbusexe");// 判断是否检验生产清单
						Map<String, String> stringMap = xmftStock.get(mainBillId);
						// Virtual bills skip this check. A hit needs the change bill's
						// stockentry.stockid to equal this row's main bill id.
						if (isMftStockCtrlBusExe && !obj.getBoolean("isvirtualbill") && stringMap != null && StringUtils.equals(mainBillId, stringMap.get("stockentry.stockid"))) {
							String format = String.format(ResManager.loadKDString(
									"%1$s：对应的生产组件清单变更单%2$s未审核，%3$s失败。", "MFTReqOutStockBillValidator_9", "scmc-mm-mdc"),
									BillTypeEnum.getValue(entityKey), stringMap.get("billno"),
									OperateEnum.getValue(operate));
							addErrorMessage(dataEntities[i], format);
							continue;
						}

						if (isFirstLoad2) {
							xmftOrder = MftReqOutBillUtil.getXmftOrderByManuEntryId(manuEntryIds,
									"pom_xmftorder");
							isFirstLoad2 = false;
						}
						Boolean isMftOrderCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftorderctrlbusexe");// 判断是否检验生产工单
						Map<String, String> xmftOrderMap = xmftOrder.get(manuEntryId);
						// This mirrors the list change-bill check but is keyed by the work order
						// entry id, matched against the change bill's source entry id.
						if (isMftOrderCtrlBusExe && !obj.getBoolean("isvirtualbill") && xmftOrderMap != null && StringUtils.equals(manuEntryId, xmftOrderMap.get("treeentryentity.srcbillentryid"))) {
							String format = String.format(ResManager.loadKDString(
									"%1$s：对应的生产工单变更单%2$s未审核，%3$s失败。", "MFTReqOutStockBillValidator_10", "scmc-mm-mdc"),
									BillTypeEnum.getValue(entityKey), xmftOrderMap.get("billno"),
									OperateEnum.getValue(operate));
							addErrorMessage(dataEntities[i], format);
							continue;
						}
					}
				}
			}
		} finally {
			// The span is closed in finally, so both the early delete return and any exception
			// still end the trace.
			if (span != null)
				span.close();
		}
	}

	/**
	 * For each bill, this checks the rows' core ids, the material production info of added rows on
	 * submit or audit, and quota requisition. Quota requisition failures collapse into one error
	 * per bill.
	 */
	private void doValidate(String operate, Map<String, Map<String, String>> mftStock) {
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			// 业务组织
			DynamicObject bizorg = obj.getDynamicObject("bizorg");
			Set<Long> seqSet = new HashSet<>(16);
			String billEntityName = obj.getDataEntityType().getName();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				// 核心单据id
				Object mainbillid = entryObj.get("mainbillid");
				// A non-added row that has a main bill entry id but a null or zero main bill id is
				// reported as missing its core id.
				if (!entryObj.getBoolean("isadd")) {
					if (entryObj.getLong("mainbillentryid") > 0
							&& (mainbillid == null || 0 == entryObj.getLong("mainbillid"))) {
						String format = String.format(ResManager.loadKDString("%s：没有对应的核心单据id。",
								"MFTReqOutStockBillValidator_0", "scmc-mm-mdc"), BillTypeEnum.getValue(entityKey));
						addErrorMessage(dataEntities[i], format);
					}
				}
				// A null main bill id is looked up as "0". When no list is found, isUpdateStock
				// stays false, so the submit and audit checks below are skipped for that row.
				Map<String, String> map = mftStock.get(null == mainbillid ? "0" : mainbillid.toString());
				boolean isUpdateStock = null == map || null == map.get("transactiontypeisupdatestock") ? false
						: Boolean.parseBoolean(map.get("transactiontypeisupdatestock"));
				DynamicObject bdmaterial = entryObj.getDynamicObject("material");
				// 提交或审核时校验物料是否创建生产信息
				if (("submit".equals(operate) || "audit".equals(operate)) && isUpdateStock
						&& entryObj.getBoolean("isadd")) {
					// Only added rows with no main bill entry id are checked. The filter restricts
					// to the bizorg's base data and the material's master id, with enable "1" and
					// status "C", and the row fails if nothing loads from the cache.
					if (null != bdmaterial && entryObj.getLong("mainbillentryid") == 0) {
						QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter(
								"bd_materialmftinfo", Long.parseLong(bizorg.getPkValue().toString()));
						mftmaterialFilter.and(
								new QFilter("masterid", "=", bdmaterial.getDynamicObject("masterid").get("id")));
						mftmaterialFilter.and(new QFilter("enable", "=", "1"));
						mftmaterialFilter.and(new QFilter("status", "=", "C"));
						DynamicObject mftmaterial = BusinessDataServiceHelper
								.loadSingleFromCache("bd_materialmftinfo", new QFilter[] { mftmaterialFilter });
						if (null == mftmaterial) {
							String format = String.format(ResManager.loadKDString("生产组织未创建第%1$s行物料明细%2$s的物料生产信息。",
									"MFTReqOutStockBillValidator_13", "scmc-mm-mdc"), entryObj.getInt("seq"),
									entryObj.getString("materialname"));
							addErrorMessage(dataEntities[i], format);
						}
					}
					// The bill's reqtype is read for each qualifying row. Reqtype "A" is what the
					// existing comment calls quota requisition.
					String reqtype = obj.getString("reqtype");
					// 领料类型为定额领料时记录行号
					if (StringUtils.equals(BillTypeEnum.FEED_ORDER.getName(), billEntityName)
							&& StringUtils.equals("A", reqtype)) {
						// Row seqs are gathered only for the feed order bill type. The set serves
						// only as a non-empty flag for the error below.
						seqSet.add(entryObj.getLong("seq"));
					}

				}
			}

			// 领料类型为定额领料时，不允许组件外领料
			if (!CollectionUtils.isEmpty(seqSet)) {
				// One message per bill, however many rows were collected. For example, rows 2 and
				// 5 still give a single error.
				String info = ResManager.loadKDString("领料类型为定额领料，不允许组件外领料。",
						"MFTReqOutStockBillValidator_14", "scmc-mm-mdc", new Object[0]);
				addErrorMessage(dataEntities[i], info);
			}
		}
	}
}
