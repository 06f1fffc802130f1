/*
 * Runs backflush for inbound and return bills as part of an operation, building one parameter map
 * per bill and its entries and handing them to a manufacturing-order or an outsourcing backflush
 * batch chosen by the ordername option. For the explicit backflush operation it runs before the
 * transaction, drops every bill whose backflush returns a message, and cancels the operation when
 * none are left. For other operations it filters bills by entity type, invscheme direction and the
 * order's transaction row. Bills with no row, or a row whose backflusherr is set, are backflushed
 * before the transaction; bills with no row, or a row without that flag, are backflushed after it,
 * and then backflush status is refreshed. The returnBillIds set is filled during filtering and
 * read while building parameters, and it switches a bill to the return target.
 */
package kd.scmc.im.opplugin.mdc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OmAutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

import org.apache.commons.lang.StringUtils;

/**
* 自动倒冲操作插件
*/
public class AutoBackFlushOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(AutoBackFlushOp.class);
	/**
	 * Entity names for which getBFParam skips bills marked isvirtualbill; bills of other types are
	 * never checked for that flag.
	 */
	private static final Set<String> billTypes = Sets.newHashSet("im_mdc_mftmanuinbill",
			"im_mdc_mftreturnbill","im_mdc_omcmplinbill");
	// 按委外退货倒冲的单据
	private final Set<Object> returnBillIds = Sets.newHashSet();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the header and entry fields read later, such as ischargeoff, biztime and the
		// billentry order ids, so they are present on the data entities passed to the transaction
		// events.
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("qualitystatus");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("receivalqty");
		e.getFieldKeys().add("receivedqty");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("srcbillnumber");
		e.getFieldKeys().add("srcbillentryseq");
		e.getFieldKeys().add("mainbillnumber");
		e.getFieldKeys().add("mainbillentity");
		e.getFieldKeys().add("mainbillid");
		e.getFieldKeys().add("mainbillentryseq");
		e.getFieldKeys().add("mainbillentryid");
		e.getFieldKeys().add("productionorg");
		e.getFieldKeys().add("backflushstatus");
		e.getFieldKeys().add("baseqty");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcbillentryid");
		e.getFieldKeys().add("biztime");
		e.getFieldKeys().add("ischargeoff");
		e.getFieldKeys().add("billentry.manubillid");
		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.returnbackflush");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 设置校验
		e.addValidator(new AutoBackFlushOpValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		// This is the event's own list, which is edited in place by removeAll further down.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		// 倒冲存在失败的单据记录
		List<ExtendedDataEntity> passedDataEntitys = new ArrayList<>(16);
		// 剔除异常后，构建新的list，供下面正常逻辑
		List<ExtendedDataEntity> successDataEntitys = new ArrayList<>(16);
		// 筛选后需倒冲的单据
		List<DynamicObject> bfObj = new ArrayList<>();
		// 需倒冲单据Map
		Map<Object, ExtendedDataEntity> dataEntityMap = new HashMap<>(16);

		// For the backflush operation, every valid bill not yet charged off is sent, with no type
		// or order-row check and no early return when none qualify.
		if ("backflush".equals(e.getOperationKey())) {
			for (ExtendedDataEntity dataEntity : validExtDataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				// 未核销
				if (!obj.getBoolean("ischargeoff")) {
					bfObj.add(obj);
					dataEntityMap.put(obj.getPkValue(), dataEntity);
				}
			}
		} else {
			logger.info("start backflush.");
			DynamicObject[] dataArray = e.getDataEntities();
			// Looked up below by the first entry's manubillid or mainbillid, so only entry 0
			// decides which order row applies to a whole bill.
			Map<Long, DynamicObject> transMap = StockBackFlushUtils.getTransMap(dataArray,"backflusherr");
			for (ExtendedDataEntity dataEntity : validExtDataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();

				// 已核销的单据不倒冲
				if(obj.getBoolean("ischargeoff")){
					continue;
				}

				DynamicObject tran = null;
				// A bill of this type with invscheme direction 1 goes on only when its row has
				// returnbackflush set, and it is then recorded in returnBillIds so that getBFParam
				// gives it the im_mdc_omreturnbill target.
				if("im_mdc_omcmplinbill".equals(obj.getDataEntityType().getName())){
					// 模型类型为B时不执行倒冲
					if("B".equals(obj.getString("modeltype"))){
						continue;
					}
					tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
							.getLong("manubillid"));
					//标准退货业务
					if("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))){
						// If the order has no transaction row, the bill is treated as not
						// flagged for return backflush.
						boolean returnbackflush = tran != null && tran.getBoolean("returnbackflush");
						if (!returnbackflush){
							continue;
						}else{
							// Only this bill uses the return target and rule; getBFParam looks
							// it up by its id.
							returnBillIds.add(obj.getPkValue());
						}
					}
				}else if ("im_mdc_ominbill".equals(obj.getDataEntityType().getName())) {
					// For this type, direction 1 bills are skipped outright, whatever their row
					// says.
					tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
							.getLong("mainbillid"));
					//标准退货业务
					if("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))){
						continue;//无需倒冲
					}
				}else if ("im_mdc_mftreturnbill".equals(obj.getDataEntityType().getName())){
					// 完工退库也需要判断是否勾选退库倒冲
					logger.info("完工退库开始倒冲。");
					tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
							.getLong("mainbillid"));
					boolean returnbackflush = tran != null && tran.getBoolean("returnbackflush");
					if (!returnbackflush){
						continue;
					}
				}else{
					tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
							.getLong("mainbillid"));
				}

				// Before the transaction, only bills with no order row or a row whose backflusherr
				// is set reach backflush; rows without the flag are handled in
				// afterExecuteOperationTransaction.
				if (tran != null && !tran.getBoolean("backflusherr")) {
					continue;
				}
				// 构建单据
				bfObj.add(obj);
				// 倒冲用
				dataEntityMap.put(obj.getPkValue(), dataEntity);
			}
			// 无需倒冲
			if (bfObj.isEmpty()) {
				return;
			}
		}
		
		// bfParam can hold fewer maps than bfObj because getBFParam drops virtual bills.
		List<Map<String, Object>> bfParam = getBFParam(bfObj);
		// Results are read as bill id to message, where an empty message counts as success.
		Map<Long, String> bfRes = backFlush(bfParam);

		if ("backflush".equals(e.getOperationKey())) {
			for (Map.Entry<Long, String> entry : bfRes.entrySet()) {
				Long key = entry.getKey();
				String value = entry.getValue();
				// 返回信息非空说明倒冲有问题
				if (!"".equals(value)) {
					// For the backflush operation any non-empty message fails the bill, including
					// messages that are only informational.
					passedDataEntitys.add(dataEntityMap.get(key));
					// 记录错误信息
					OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
					// strip removes bracket characters at both ends only, so "[a, b]" becomes "a,
					// b".
					errorInfo.setMessage(StringUtils.strip(value, "[]"));
					errorInfo.setTitle(ResManager.loadKDString("倒冲", "AutoBackFlushOp_0", "scmc-mm-mdc"));
					this.getOperationResult().getAllErrorInfo().add(errorInfo);
				}
			}
		} else {
			for (Map.Entry<Long, String> entry : bfRes.entrySet()) {
				Long key = entry.getKey();
				String value = entry.getValue();
				// 仅处理倒冲失败的结果
				if (value.indexOf(ResManager.loadKDString("倒冲失败", "AutoBackFlushOp_2", "scmc-mm-mdc")) != -1) {
					passedDataEntitys.add(dataEntityMap.get(key));
					// 记录错误信息
					OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
					errorInfo.setMessage(StringUtils.strip(value, "[]"));
					errorInfo.setTitle(ResManager.loadKDString("倒冲", "AutoBackFlushOp_0", "scmc-mm-mdc"));
					this.getOperationResult().getAllErrorInfo().add(errorInfo);
				}
			}
		}
		// 剔除倒冲失败的单据
		validExtDataEntities.removeAll(passedDataEntitys);
		// 保留合格单据
		for (ExtendedDataEntity validExtDataEntitie : validExtDataEntities) {
			// The survivors are copied because the event's list is cleared below; refilling it
			// from this copy still works when both calls return one list object.
			successDataEntitys.add(validExtDataEntitie);
		}

		// 全部失败则取消操作，否则仅保留成功的单据
		if (validExtDataEntities.isEmpty()) {
			// When every bill failed, the whole operation is cancelled instead of running with an
			// empty list.
			e.cancel = true;
		} else {
			e.getValidExtDataEntities().clear();
			e.getValidExtDataEntities().addAll(successDataEntitys);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		// 倒冲操作已在事务前执行过倒冲
		if ("backflush".equals(e.getOperationKey())) {
			return;
		}
		// The same filtering as before the transaction is applied, except for the final order-row
		// test.
		DynamicObject[] dataArray = e.getDataEntities();
		List<DynamicObject> bfObj = new ArrayList<>();
		Map<Long, DynamicObject> transMap = StockBackFlushUtils.getTransMap(dataArray,"backflusherr");
		for (DynamicObject obj : e.getDataEntities()) {
			// 已核销的单据不倒冲
			if(obj.getBoolean("ischargeoff")){
				continue;
			}
			DynamicObject tran = null;
			if("im_mdc_omcmplinbill".equals(obj.getDataEntityType().getName())){
				// 模型类型为B时不执行倒冲
				if("B".equals(obj.getString("modeltype"))){
					continue;
				}
				tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
						.getLong("manubillid"));
				//标准退货业务
				if("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))){
					boolean returnbackflush = tran != null && tran.getBoolean("returnbackflush");
					if (!returnbackflush){
						continue;
					}else{
						returnBillIds.add(obj.getPkValue());
					}
				}
			}else if ("im_mdc_ominbill".equals(obj.getDataEntityType().getName())) {
				tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
						.getLong("mainbillid"));
				//标准退货业务
				if("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))){
					continue;//无需倒冲
				}
			}else if ("im_mdc_mftreturnbill".equals(obj.getDataEntityType().getName())){
				// 完工退库也需要判断是否勾选退库倒冲
				logger.info("完工退库开始倒冲1。");
				tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
						.getLong("mainbillid"));
				boolean returnbackflush = tran != null && tran.getBoolean("returnbackflush");
				if (!returnbackflush){
					continue;
				}
			}else{
				tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0)
						.getLong("mainbillid"));
			}

			// This is the complement of the before-transaction test on backflusherr.
			if (tran == null || !tran.getBoolean("backflusherr")) {
				// 构建
				bfObj.add(obj);
			}
		}
		// 无需倒冲
		if (bfObj.isEmpty()) {
			return;
		}
		
		List<Map<String, Object>> bfParam = getBFParam(bfObj);
		Map<Long, String> bfRes = backFlush(bfParam);

		// 处理倒冲结果：多张单据时记录错误信息，单张单据时通过操作参数传出
		for (Map.Entry<Long, String> entry : bfRes.entrySet()) {
			Long key = entry.getKey();
			String value = entry.getValue();
			// 返回信息非空说明倒冲有问题
			if (!"".equals(value)) {
				// With more than one result, each failure is shown as an error, but addSuccessId
				// keeps the bill counted as succeeded.
				if (bfRes.size() > 1) {
					OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
					errorInfo.setMessage(StringUtils.strip(value, "[]"));
					errorInfo.setTitle(ResManager.loadKDString("自动倒冲", "AutoBackFlushOp_1", "scmc-mm-mdc"));
					this.operationResult.addErrorInfo(errorInfo);
					// 单据本身仍记为操作成功
					addSuccessId(key);
				} else if (bfRes.size() == 1) {
					// 将失败单据及倒冲信息写入操作参数
					this.operateOption.setVariableValue("afterFailbillIds", key.toString());
					this.operateOption.setVariableValue("backflushInfo", StringUtils.strip(value, "[]"));
				}
			}
		}
		// This is reached only when at least one bill was backflushed, yet it refreshes status for
		// every bill in the operation, including those filtered out.
		updateBFStatus(e.getDataEntities());
	}

	/**
	 * Gathers the entry ids of all bills into one list and makes a single update call under this
	 * plugin's entity name; nothing is called when there are no entries.
	 */
	private void updateBFStatus(DynamicObject[] dataEntities) {
		List<Object> orderReportBillEntryIds = new ArrayList<>(16);
	    for (DynamicObject manuInBill:dataEntities) {
	      DynamicObjectCollection coll = manuInBill.getDynamicObjectCollection("billentry");
	      coll.forEach(a -> orderReportBillEntryIds.add(a.getLong("id")));
	    }
	    if (!orderReportBillEntryIds.isEmpty()) {
	      AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, this.billEntityType.getName());
	    }
	}
	
	private void addSuccessId(Long key) {
		// The check keeps a pk from being listed twice when it already counts as succeeded.
		if (!operationResult.getSuccessPkIds().contains(key)) {
			operationResult.addSuccessPkId(key);
		}
	}

	// 构建倒冲参数
	private List<Map<String, Object>> getBFParam(List<DynamicObject> bfObj) {
		// Builds one map per non-virtual bill; the operation option supplies opKey, ordername,
		// orderentry, stockname, targetname and botpID for every bill, while bills in
		// returnBillIds get the fixed return target and bot id.
		List<Map<String, Object>> bfParam = new ArrayList<>(16);
		for (DynamicObject obj : bfObj) {
			String name = obj.getDataEntityType().getName();
			// 虚单过滤
			if (billTypes.contains(name)) {
				if (obj.getBoolean("isvirtualbill")) {
					continue;
				}
			}
			Map<String, Object> bfParamMap = new HashMap<>(16);
			bfParamMap.put("billdym", obj);
			bfParamMap.put("id", obj.getPkValue());
			bfParamMap.put("billentity", obj.getDataEntityType().getName());
			bfParamMap.put("billno", obj.get("billno"));
			bfParamMap.put("operationkey", getOption().getVariableValue("opKey"));
			bfParamMap.put("biztime", obj.get("biztime"));
			bfParamMap.put("ordername", getOption().getVariableValue("ordername"));
			bfParamMap.put("orderentry", getOption().getVariableValue("orderentry"));
			bfParamMap.put("stockname", getOption().getVariableValue("stockname"));
			boolean isReturn = returnBillIds.contains(obj.getPkValue());
			bfParamMap.put("targetname", isReturn ? "im_mdc_omreturnbill" : getOption().getVariableValue("targetname"));
			bfParamMap.put("botpid", isReturn ? "1513122267733721088" : getOption().getVariableValue("botpID"));
			bfParamMap.put("billentry", getBillEntryBFParam(obj));
			bfParamMap.put("billentity", getOption().getVariableValue("srcname"));
			bfParam.add(bfParamMap);
		}
		return bfParam;
	}

	// 构建分录信息
	private Map<Object, Map<String, Object>> getBillEntryBFParam(DynamicObject obj) {
		// The result is keyed by entry pk, and seq is the 1-based position in billentry, so the
		// third entry gets 3 whatever its stored seq is.
		Map<Object, Map<String, Object>> billEntryBFParam = new HashMap<>(16);
		String name = obj.getDataEntityType().getName();
		DynamicObjectCollection dymCol = obj.getDynamicObjectCollection("billentry");
		for (int i = 0; i < dymCol.size(); i++) {
			DynamicObject billEntry = (DynamicObject) dymCol.get(i);
			Map<String, Object> billEntryBFParamMap = new HashMap<>(16);
			billEntryBFParamMap.put("entryid", billEntry.getPkValue());
			billEntryBFParamMap.put("seq", i + 1);
			// 委外完工入库单
			if ("im_mdc_omcmplinbill".equals(name)) {
				// Bills of this type point at their order through manubillid and manuentryid, and
				// every other type uses mainbillid and mainbillentryid.
				billEntryBFParamMap.put("orderid", billEntry.get("manubillid"));
				billEntryBFParamMap.put("orderentryid", billEntry.getLong("manuentryid"));
			} else {
				billEntryBFParamMap.put("orderid", billEntry.get("mainbillid"));
				billEntryBFParamMap.put("orderentryid", billEntry.getLong("mainbillentryid"));
			}
			String targetname = returnBillIds.contains(obj.getPkValue()) ? "im_mdc_omreturnbill"
					: getOption().getVariableValue("targetname");
			// 委外/生产退货使用数量的绝对值
			if ("im_mdc_omreturnbill".equals(targetname) || "im_mdc_mftreturnorder".equals(targetname)) {
				billEntryBFParamMap.put("baseqty", billEntry.getBigDecimal("baseqty").abs());
			} else {
				billEntryBFParamMap.put("baseqty", billEntry.getBigDecimal("baseqty"));
			}
			billEntryBFParam.put(billEntry.getPkValue(), billEntryBFParamMap);
		}
		return billEntryBFParam;
	}

	// 执行倒冲
	private Map<Long, String> backFlush(List<Map<String, Object>> bfParam) {
		// 根据参数判断调用哪个类型的倒冲
		if ("pom_mftorder".equals(getOption().getVariableValue("ordername"))) {
			logger.info("bfParam: "+bfParam.toString());
			return AutoBackFlushUtils.backFlushbatch(bfParam);
		} else {
			return OmAutoBackFlushUtils.omBackFlushbatch(bfParam);
		}
	}
}
