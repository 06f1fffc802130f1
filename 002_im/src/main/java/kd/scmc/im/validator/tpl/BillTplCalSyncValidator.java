/*
 * Runs during audit and passes the audited bills to the cal service's doServiceSync call, then
 * attaches any per-bill errors it returns. validate first builds a slim copy of each bill. It
 * returns early when either system-call parameter is off. It then reads t_im_taskcollaborate for
 * marker rows already holding these bill ids and blocks those bills. Only when no error exists
 * does it insert one marker row per bill, tagged with the request id, in its own transaction, and
 * then call the service. BillTplCalUnSubmitValidator reads the same table and ignores rows
 * carrying the current request id.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 审核时同步调用核算服务的校验器
 */
public class BillTplCalSyncValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(BillTplCalSyncValidator.class);

	@Override
	public void validate() {
		// The trace span wraps the whole check, so it is closed on every return path and when the
		// exception below is thrown.
		try (TraceSpan span = Tracer.create("BillTplCalSyncValidator", "validate")) {
			// An empty batch returns before any metadata lookup.
			if (dataEntities == null || dataEntities.length <= 0) {
				return;
			}

			// 获取ID集合
			List<Object> pkIds = new ArrayList<>(dataEntities.length);
			// 传给核算服务的单据
			List<DynamicObject> invBills = new ArrayList<>(dataEntities.length);

			// Maps each entity's index in dataEntities to its primary key, so errors that the
			// service returns keyed by bill id can be attached back to dataEntities[index].
			Map<Integer, Long> entityMap = new HashMap<Integer, Long>(dataEntities.length);

			// 获取实体标识
			String dynamicObjectName = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
			// The entity type comes from the first bill only, so the whole batch is treated as one
			// entity type, and that type's main-org field name is copied into every slim bill.
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dynamicObjectName);
			String mainOrgName = dataEntityType.getMainOrg();
			// 遍历单据数据
			for (ExtendedDataEntity entity : dataEntities) {

				DynamicObject dataEntity = entity.getDataEntity();

				// A fresh object of the same type carries only the fields set below, so the
				// service receives these fields rather than the full bill.
				DynamicObject invBill = BusinessDataServiceHelper.newDynamicObject(dynamicObjectName);

				invBill.set("id", dataEntity.get("id"));
				invBill.set("billno", dataEntity.get("billno"));
				invBill.set(mainOrgName, dataEntity.get(mainOrgName));
				invBill.set("billstatus", dataEntity.get("billstatus"));
				invBill.set("auditor", dataEntity.get("auditor"));
				invBill.set("biztime", dataEntity.get("biztime"));
				invBill.set("bookdate", dataEntity.get("bookdate"));

				invBills.add(invBill);

				// The primary key is cast to Long here, which matches the Long keys of the map the
				// service returns.
				entityMap.put(entity.getDataEntityIndex(), (Long) dataEntity.getPkValue());
				pkIds.add(dataEntity.getPkValue());
			}

			if (dataEntities == null || dataEntities.length <= 0) {
				return;
			}

			// 系统联用参数未启用时不调用核算服务
			if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0001")) {
				logger.info("系统联用参数未启用,不调用核算服务：" + dynamicObjectName + "|AUDIT|"
						+ pkIds);
				return;
			}

			// 业财一体化参数未启用时不调用核算服务
			if (!SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0005")) {
				logger.info("启用业财一体化参数未启用,不调用核算服务：" + dynamicObjectName + "|AUDIT|"
						+ pkIds);
				return;
			}

			// The request id ties the marker rows to this operation. When none is set yet, a
			// generated id is stored back on the context, so later reads of RequestContext in this
			// request see the same value.
			String requestId = RequestContext.get().getRequestId();

			if (requestId == null) {
				requestId = DB.genStringId("t_im_taskcollaborate");
				RequestContext.get().setRequestId(requestId);
			}

			SqlBuilder sqlBuilder = new SqlBuilder();

			sqlBuilder.append("select fid, fbillid from t_im_taskcollaborate where ");
			sqlBuilder.appendIn("fbillid", pkIds.toArray());

			// Any existing marker row for a bill means an earlier call for it has not finished.
			// The row set is closed in finally even if iteration fails.
			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sqlBuilder);

			Set<Object> existBills = new HashSet<>(16);

			try {
				for (Row row : dataSet) {
					Object fBillId = row.get("fbillid");
					existBills.add(fBillId);
				}
			} finally {
				dataSet.close();
			}

			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject dataEntity = entity.getDataEntity();

				Object pkValue = dataEntity.getPkValue();

				String billNum = dataEntity.getString("billno");
				// 如果单据正在进行调用核算任务中，添加异常信息，停止其他操作
				if (existBills.contains(pkValue)) {
					// Each blocked bill gets its own error message naming its bill number.
					String message = String.format(ResManager.loadKDString("%s同步核算的业务未完成，请稍后重试。", "BillTplCalSyncValidator_2", "scmc-im-opplugin", new Object[0]), billNum);
					this.addMessage(entity, message, ErrorLevel.Error);
				}
			}

			// The result includes the errors just added, so a single blocked bill stops the marker
			// insert and the service call for the whole batch.
			ValidateResult validateResult = this.getValidateResult();
			List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
			// 存在校验异常信息时，停止执行
			if (!allErrorInfo.isEmpty()) {
				return;
			}

			String insertSql = "insert into t_im_taskcollaborate (fid, fbillid, fentitynum, frequestid, fcreatetime) values (?, ?, ?, ?, ?)";

			List<Object[]> insertParams = new ArrayList<>(16);

			// All marker rows inserted in this call share one timestamp.
			Date date = new Date();

			// 标记单据正在进行核算调用，用于控制单据操作验证
			for (Object pkId : pkIds) {
				// Each marker row gets a fresh id, and fentitynum stores the entity name taken
				// from the first bill.
				long id = getId();
				Object[] param = { id, pkId, dynamicObjectName, requestId, date };
				insertParams.add(param);
			}

			// requiresNew commits the markers in a separate transaction, so other requests can see
			// them while the service call below runs.
			try (TXHandle tx = TX.requiresNew()) {
				DB.executeBatch(new DBRoute("scm"), insertSql, insertParams);
			}
			try{
				// The service returns a map from bill id to error text, and a bill with no entry
				// or a null entry gets no message. Example: with the result {1001: msg} and
				// entityMap {0: 1001, 1: 1002}, msg is added to dataEntities[0] only.
				Map<Long, String> syncResult  = (Map<Long, String> ) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync", new Object[]{"AUDIT",null, invBills.toArray(new DynamicObject[0])});
				// 将核算返回的错误信息添加到对应的单据上
				for(Map.Entry<Integer, Long> entry : entityMap.entrySet()){
                    Long billId = entry.getValue();
                    if(syncResult.get(billId) == null){
                        continue;
                    }
					ExtendedDataEntity dataEntity = dataEntities[entry.getKey()];
                    addMessage(dataEntity, syncResult.get(billId), ErrorLevel.Error);
                    logger.info("调用核算接口返回的错误信息：" + syncResult.get(billId));
                }
			}catch (Exception e){
				logger.error(e);
				// Any failure, including a failed cast of the result, is logged and rethrown as a
				// business exception, which aborts the operation.
				throw new KDBizException(ResManager.loadKDString("调用核算实时移动生成核算单、凭证接口失败！", "BillTplCalSyncValidator_0", "scmc-im-opplugin", new Object[0]));
			}
		}
	}

	/**
	 * Generates a unique long id for a new t_im_taskcollaborate row.
	 */
	private long getId() {
		return DB.genLongId("t_im_taskcollaborate");
	}
}
