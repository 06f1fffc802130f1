/*
 * Blocks undoing the submission of bills that still have a pending synchronous cal task. It
 * returns early when the batch is empty or either system-call parameter is off. It then reads
 * t_im_taskcollaborate rows for the bills' primary keys and flags each bill that has a row whose
 * request id differs from the current one. Rows written by BillTplCalSyncValidator under the same
 * request id are therefore ignored.
 */
package kd.scmc.im.validator.tpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 撤销提交时校验单据是否有未完成的同步核算任务
 */
public class BillTplCalUnSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		try(TraceSpan span = Tracer.create("BillTplCalUnSubmitValidator", "validate")){
			if (dataEntities == null || dataEntities.length <= 0) {
				return;
			}

			if(!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0001")){
				return;
			}

			if(!SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0005")){
				return;
			}

			// 获取ID集合
			Set<Object> pkIds = new HashSet<>(16);
			for (ExtendedDataEntity entity : dataEntities) {

				DynamicObject dataEntity = entity.getDataEntity();

				pkIds.add(dataEntity.getPkValue());
			}

			// This may be null. In that case no row is excused by request id, and every row found
			// blocks its bill.
			String requestId = RequestContext.get().getRequestId();

			SqlBuilder sqlBuilder = new SqlBuilder();

			sqlBuilder.append("select fid, fbillid , frequestid from t_im_taskcollaborate where ");
			sqlBuilder.appendIn("fbillid", pkIds.toArray());

			// Only the bill id and the request id of each row are used. Several rows for one bill
			// still produce one error, because existBills is a set.
			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sqlBuilder);

			Set<Object> existBills = new HashSet<>(16);

			try {
				for (Row row : dataSet) {
					Object fBillId = row.get("fbillid");
					String fRequestId = row.getString( "frequestid");
					if(requestId != null && StringUtils.equals(requestId, fRequestId)){
						//请求ID一致，说明是本次操作启动的核算任务，不需要校验
						continue;
					}
					existBills.add(fBillId);
				}
			} finally {
				dataSet.close();
			}

			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject dataEntity = entity.getDataEntity();
				Object pkValue = dataEntity.getPkValue();
				String billNum = dataEntity.getString("billno");
                // 如果单据正在进行调用核算任务时，添加异常信息，停止其他操作
                if(existBills.contains(pkValue)){
					String message = String.format(ResManager.loadKDString("%s同步核算的业务未完成，请稍后重试。", "BillTplCalUnSubmitValidator_1", "scmc-im-opplugin", new Object[0]), billNum);
					this.addMessage(entity, message, ErrorLevel.Error);
				}
			}
		}
	}
}
