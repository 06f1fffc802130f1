/*
 * Validates the charge-against operation of an inbound bill by checking the work order behind each
 * bill entry. validate chooses the production or outsourced work order entity from the "fromid"
 * option and collects all linked work order entry ids. getMftOrder loads the matching work order
 * rows once into a map keyed by entry id. validateOmOrder then checks each bill entry against that
 * map and records row-numbered errors.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OmCmplinChargeagainstValidator extends AbstractValidator {
	@Override
	public void validate() {
		OperateOption option = this.getOption();
		String operate = this.getOperateKey();
		// If the option carries "fromid", the production work order entity and its label are used;
		// otherwise the outsourced entity and label are used.
		boolean flag = option.containsVariable("fromid");
		String billtype = flag?"pom_mftorder":"om_mftorder";
		String billname = flag? ResManager.loadKDString("生产","OmCmplinChargeagainstValidator_4", "scmc-mm-mdc",new Object[0])
				:ResManager.loadKDString("委外","OmCmplinChargeagainstValidator_5", "scmc-mm-mdc",new Object[0]);
		// Any other operate key falls through, so nothing is queried and no errors are added.
		if("chargeagainst".equals(operate)) {
			// 收集分录关联的工单分录
			Set<Long> manuEntryId = new HashSet<>(10);
			for(int i=0; i<dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				// 校验分录
				for(int j=0; j<obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = (DynamicObject)obj.getDynamicObjectCollection("billentry").get(j);
					// Entries with manuentryid 0 are added too; validateOmOrder reports them by
					// their empty manubillid.
					manuEntryId.add(entryObj.getLong("manuentryid"));
				}
			}
			Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId, billtype);
			// The status set is built once and shared by all bills in the batch.
			Set<String> orderBizStatus = Sets.newHashSet("B", "C", "D");
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				validateOmOrder(obj, mftOrder, orderBizStatus, i, billname);
			}
		}
	}

	/**
	 * Each entry gets at most one message, because checks run in a fixed order: empty work order,
	 * work order not found, work order not audited, then blocked business status.
	 */
	private void validateOmOrder(DynamicObject obj, Map<String, Map<String, String>> mftOrder, Set<String> orderBizStatus, int i, String billname) {
		for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
			DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
			// A manubillid of 0 is treated as the entry having no work order linked.
			if (0L == entryObj.getLong("manubillid")) {
				this.addErrorMessage(dataEntities[i], String.format(
						ResManager.loadKDString("第[%1$s]行分录%2$s工单为空，请检查数据的正确性。",
						"OmCmplinChargeagainstValidator_0", "scmc-mm-mdc", new Object[0]),(j + 1), billname));
			}else{
				// The lookup key is manuentryid as a string, which must match the string form of
				// treeentryentity.id used in getMftOrder. For example, 1001L becomes "1001".
				Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
				if (manuObj == null) {
					// 工单不存在
					this.addErrorMessage(dataEntities[i], String.format(
							ResManager.loadKDString("第[%1$s]行分录%2$s工单不存在，不允许冲销。",
							"OmCmplinChargeagainstValidator_1", "scmc-mm-mdc", new Object[0]),(j + 1), billname));
				}else{
					// 工单不为审核状态
					if (!"C".equals(manuObj.get("billstatus")))
					{
						this.addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("第[%1$s]行分录%2$s工单不为审核状态，不允许冲销。",
								"OmCmplinChargeagainstValidator_2", "scmc-mm-mdc", new Object[0]),(j + 1), billname));
					}else{
						// 业务状态为:挂起/关闭/结案的工单不允许冲销
						String bizStatus = manuObj.get("bizstatus");
						//非虚拟单据才需要控制
						if(!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
							this.addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("第[%1$s]行分录%2$s工单业务状态为：挂起/关闭/结案，不允许冲销。",
											"OmCmplinChargeagainstValidator_3", "scmc-mm-mdc",new Object[0]),(j + 1), billname));
						}
					}
				}
			}
		}
	}

	/**
	 * 按工单分录查询工单信息
	 * @param manuEntryId
	 * @param billtype
	 * @return
	 */
	private Map<String,Map<String,String>> getMftOrder(Set<Long> manuEntryId,String billtype){
		String algoKey = "queryMftOrder";
		// Many fields are selected, but only the seven stored below go into the map.
		String selectFields = "id,billno,billstatus,"
				+ "treeentryentity.id,"
				+ "treeentryentity.seq,"
				+ "treeentryentity.producttype,"
				+ "treeentryentity.material,"
				+ "treeentryentity.iscontrolqty,"
				+ "treeentryentity.inwarmax,"
				+ "treeentryentity.inwarmin,"
				+ "treeentryentity.quainwaqty,"
				+ "treeentryentity.waitcheckqty,"
				+ "treeentryentity.unquainwaqty,"
				+ "treeentryentity.scrinwaqty,"
				+ "treeentryentity.bizstatus,"
				+ "treeentryentity.planstatus";
		//查询订单数据
		Map<String,Map<String,String>> map = new HashMap<>(256);
		// The query returns one row per work order entry, so header fields such as billno repeat
		// across entries of the same order.
		QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, billtype, selectFields, new QFilter[] {qFilter}, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> map1 = new HashMap<>(16);
				map1.put("id",  row.getString("id"));
				map1.put("billno",  row.getString("billno"));
				map1.put("billstatus", row.getString("billstatus"));
				map1.put("treeentryentity.id",  row.getString("treeentryentity.id"));
				// The entry-level status keys are stored without the prefix, which is how
				// validateOmOrder reads them. billstatus, however, comes from the work order
				// header.
				map1.put("bizstatus",  row.getString("treeentryentity.bizstatus"));
				map1.put("planstatus",  row.getString("treeentryentity.planstatus"));
				map1.put("seq",  row.getString("treeentryentity.seq"));
				// If two rows shared an entry id, the later row would overwrite the earlier one.
				map.put(row.getString("treeentryentity.id"), map1);
			}
		}
		return map;
	}
}
