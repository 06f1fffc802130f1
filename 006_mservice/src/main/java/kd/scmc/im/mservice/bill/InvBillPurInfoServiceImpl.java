/*
 * Returns, per entry id, the unverified quantity and unverified base quantity of purchase receipt
 * bill or purchase in-bill entries, read in one query over the given entry ids. After collecting
 * the rows it checks the owning bill ids against verification workflow records and throws a
 * business exception if any match, so callers get either the full map or an error.
 */
package kd.scmc.im.mservice.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.mservice.api.bill.InvBillPurInfoService;

//计算单据核销数量
public class InvBillPurInfoServiceImpl implements InvBillPurInfoService {

	@Override
	public Map<String, Map<String, String>> getRecOrInBillUnVerifyQty(Map<String, String> paramMap)
			throws KDBizException {
		// 传入参数的单据分录未被核销数量信息
		if (paramMap == null || paramMap.isEmpty()) {
			return new HashMap<>(1);
		}
		String entity = paramMap.get("entity");
		String entryIdListStr = paramMap.get("entryIdList");
		if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(entryIdListStr)) {
			return new HashMap<>(1);
		}
		// The entry ids arrive as a JSON array. An empty array yields an empty map, as does a
		// missing entity or a missing id list.
		List<Long> entryIdList = (List<Long>) SerializationUtils.fromJsonString(entryIdListStr, List.class);
		if (entryIdList.isEmpty()) {
			return new HashMap<>(1);
		}
		Map<String, Map<String, String>> verifyQtyResultMap = new HashMap<>(entryIdList.size());
		// Any other entity name skips the query and returns the empty map.
		if ("im_purreceivebill".equals(entity) || "im_purinbill".equals(entity)) {
			QFilter qFilter = new QFilter("billentry.id", "in", entryIdList);
			Set<Long> billIdSet = new HashSet<>();
			String selectFields = "id, billentry.id entryId, billentry.unverifyqty unverifyqty, "
					+ "billentry.unverifybaseqty unverifybaseqty";
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("InvBillPurInfoService", entity, selectFields,
					qFilter.toArray(), null);) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					Long entryId = row.getLong("entryId");
					BigDecimal unVerifyQty = row.getBigDecimal("unverifyqty");
					BigDecimal unVerifyBaseQty = row.getBigDecimal("unverifybaseqty");
					Map<String, String> verifyQty = new HashMap<>(2);
					verifyQty.put("unverifyqty", unVerifyQty.toPlainString());
					verifyQty.put("unverifybaseqty", unVerifyBaseQty.toPlainString());
					// Keys are entry ids as strings, and ids with no matching row are simply
					// absent. Both quantities are written with toPlainString, so no exponent
					// notation appears.
					verifyQtyResultMap.put(String.valueOf(entryId), verifyQty);
					billIdSet.add(row.getLong("id"));
				}
			}
			// 验证该入库(或采购入库单)是否存在未完成的核销工作流
			if (!billIdSet.isEmpty()) {
				// A bill counts as being verified when a workflow record exists whose form matches
				// this entity and whose bill id is one of the collected bill ids.
				QFilter verifyFormQ = new QFilter("verifyform", QCP.equals, entity);
				QFilter verifyBillIdQ = new QFilter("verifybillid", QCP.in, billIdSet);
				boolean hadVerify = QueryServiceHelper.exists("msmod_wf_sp",
						verifyFormQ.and(verifyBillIdQ).toArray());
				if (hadVerify) {
					String msg = ResManager.loadKDString("单据正在核销", "InvBillPurInfoServiceImpl_0", "scmc-im-mservice", new Object[0]);
					throw new KDBizException(msg);
				}
			}
		}
		return verifyQtyResultMap;
	}

}
