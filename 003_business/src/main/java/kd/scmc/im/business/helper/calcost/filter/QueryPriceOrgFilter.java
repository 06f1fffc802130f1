/*
 * Keeps only the cost bills whose main business organization lies within the organization entries
 * of a cost price configuration. filterByApplyOrg first builds a map from organization id to long
 * number, then passes it to checkApplyOrg. A bill matches an entry either by equal organization id
 * or, when that entry includes sub-organizations, by long-number prefix. Long numbers come from
 * unfrozen bos_org_structure rows whose view has number "15" and is the default view. If the
 * configuration has no organization entries, every bill is returned; if any bill fails to match, a
 * KDBizException lists the failing bill numbers.
 */
package kd.scmc.im.business.helper.calcost.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**  
 * <p>成本单据描述： </p>
 * <p>按成本单价配置的适用组织过滤单据 </p>
 */
public class QueryPriceOrgFilter {
	/**
	 * <div>简述： 按适用组织过滤单据<br/></div>
	 * <div>基本原理： <br/>根据mainOrgField主业务组织字段名称，判断是否在成本单价配置组织分录的“适用组织”、“是否包含下级” <br/></div>
	 * <div>详细描述： <br/></div>
	 * @param entityType  单据实体类型
	 * @param priceConfig 成本单价配置
	 * @param bills 成本单据
	 * @return 适用组织范围内的单据
	 */
	public static List<DynamicObject> filterByApplyOrg(MainEntityType entityType,DynamicObject priceConfig,DynamicObject[] bills){
		String mainOrgField=entityType.getMainOrg();
		if(StringUtils.isBlank(mainOrgField)){
			// With no main organization field on the entity, no bill can be checked, so an empty
			// list is returned instead of an exception.
			return new ArrayList<DynamicObject>(1);
		}
		Map<Long,String> orgLotNum = getOrgLotNumMap(priceConfig, bills, mainOrgField);
		return checkApplyOrg(priceConfig, bills,orgLotNum,mainOrgField);
	}
	/**
	 * <div>简述： 根据mainOrgField字段取值，判断是否在priceConfig成本单价的适用组织范围 <br/></div>
	 * <div>基本原理： <br/></div>
	 * <div>详细描述： <br/></div>
	 * @param priceConfig    成本单价DynamicObject
	 * @param bills          单据DynamicObject[]
	 * @param orgLotNum      组织longNumber
	 * @param mainOrgField   主业务组织字段
	 * @return 适用组织范围内的单据
	 */
	private static List<DynamicObject> checkApplyOrg(DynamicObject priceConfig,DynamicObject[] bills,Map<Long,String> orgLotNum,String mainOrgField){
		List<DynamicObject> applyOrgBills=new ArrayList<DynamicObject>(16);
		//组织范围
		DynamicObjectCollection orgList = priceConfig.getDynamicObjectCollection("orgentry");
		if(orgList.isEmpty()){//为空  全部适用
			// Arrays.asList gives a fixed-size list backed by the input array, so callers cannot
			// add to it.
			return Arrays.asList(bills);
		}else{ 
			List<String> billNums = new ArrayList<String>(16);
			List<String> applyBillNums = new ArrayList<String>(16);
			for(DynamicObject bill : bills){
				DynamicObject mainOrg = bill.getDynamicObject(mainOrgField);//成本核算组织
				// Every bill number is recorded so that the unmatched ones can be found later by
				// subtraction.
				billNums.add(bill.getString("billno"));

				// A bill with no main organization never reaches applyBillNums, so it always ends
				// up in the exception.
				if(mainOrg!=null){
					Long mainOrgId=mainOrg.getLong("id");
					for (DynamicObject orgRow : orgList) {
						Long entryOrgId=orgRow.getLong("org.id");//分录组织id
						if(mainOrgId.equals(entryOrgId)){//组织相同
							applyOrgBills.add(bill);
							applyBillNums.add(bill.getString("billno"));
							break;
						}else{
							boolean isInclude = orgRow.getBoolean("isincludesuborg");//是否包含下级
							if(isInclude){
								String subOrgLongNum = orgLotNum.get(mainOrgId);//主业务组织编码
								String supOrgLongNum = orgLotNum.get(entryOrgId);//分录组织编码
								
								// The '!' separator blocks false prefixes: with entry "01!02",
								// "01!02!05" matches but "01!020" does not. An organization
								// missing from the map has no long number and never matches.
								boolean match=!StringUtils.isEmpty(subOrgLongNum)&&!StringUtils.isEmpty(supOrgLongNum)&&subOrgLongNum.startsWith(supOrgLongNum+'!');
								if(match){
									applyOrgBills.add(bill);
									applyBillNums.add(bill.getString("billno"));
									break;
								}
							}
						}
						
					}
				}
			}
			// removeAll drops every equal string, so a bill number shared by a matched and an
			// unmatched bill counts as matched.
			billNums.removeAll(applyBillNums);//剩下的是不在适用范围内的
			// 不在成本单价适用组织范围，抛出异常
			if(!billNums.isEmpty()){
				// The list's toString supplies the bill numbers for the message placeholder.
				throw new KDBizException(String.format(
							ResManager.loadKDString("%s不在成本单价配置的适用组织范围，获取成本单价失败。", "QueryPriceOrgFilter_0", "scmc-im-business", new Object[0])
							, billNums));
			}
		}
		return applyOrgBills;
	}
	/**
	 * <div>简述： 获取包含下级的分录组织及单据主业务组织的长编码<br/></div>
	 * @param priceConfig 成本单价
	 * @param bills   单据
	 * @param mainOrgField 主业务组织字段
	 * @return 组织id与长编码的映射
	 */
	private static Map<Long,String> getOrgLotNumMap(DynamicObject priceConfig,DynamicObject[] bills,String mainOrgField){
		Map<Long,String> orgLongNumMap = new HashMap<Long,String>(16);
		Set<Long> orgIds = new HashSet<Long>(16);		
		DynamicObjectCollection orgList = priceConfig.getDynamicObjectCollection("orgentry");
		if(orgList.isEmpty()){//为空  全部适用
			return orgLongNumMap;
		}else{
			//分录组织 只获取包含下级的数据
			for (DynamicObject orgRow : orgList) {
				// Only sub-organization entries need long numbers, because exact matches compare
				// ids alone.
				boolean isInclude = orgRow.getBoolean("isincludesuborg");//是否包含下级
				if(isInclude){
					DynamicObject org = orgRow.getDynamicObject("org");
					orgIds.add(org.getLong("id"));
				}
			}
			//成本核算组织
			for(DynamicObject bill : bills){
				DynamicObject mainOrg = bill.getDynamicObject(mainOrgField);
				if(mainOrg!=null){
					orgIds.add(mainOrg.getLong("id"));
				}
			}
			
		}
		// Skips the query when there is nothing to look up.
		if(orgIds.isEmpty())
			return orgLongNumMap;
		QFilter qFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);
		qFilter = qFilter.and("org", QCP.in, orgIds);
        qFilter = qFilter.and("view.number", QCP.equals, ("15"));
        qFilter = qFilter.and("view.isdefault", QCP.equals, ("1"));
        DataSet orgData = QueryServiceHelper.queryDataSet(QueryPriceOrgFilter.class.getName(), "bos_org_structure",
                "org,longnumber", qFilter.toArray(), null);
        try {
            for (Row row : orgData) {
                orgLongNumMap.put(row.getLong("org"), row.getString("longnumber"));
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            orgData.close();
        }
		
		return orgLongNumMap;
	}
}
