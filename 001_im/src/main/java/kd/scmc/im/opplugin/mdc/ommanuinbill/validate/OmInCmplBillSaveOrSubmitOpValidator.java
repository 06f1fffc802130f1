/*
 * Validates outsourced completion inbound bills on save and submit. Both operations require every
 * entry to carry a core document number, and when the inventory scheme has out-update on they copy
 * each entry's inbound warehouse into an empty out-warehouse. Submit then checks each bill's
 * inventory scheme, warehouse permission, location consistency and out-warehouse settings, and
 * finally that the business date is not earlier than the related order's release date. Warehouse
 * permissions are looked up once per organization, either from the user's isolated warehouses or
 * from all warehouses of that organization.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.utils.DateUtils;

/**
 * 
 * 功能描述：完工入库单-保存、提交校验
 *
 */
public class OmInCmplBillSaveOrSubmitOpValidator extends AbstractValidator{

	/**
	 * Any operation key other than save or submit passes with no checks. Submit runs validManubill
	 * first so that submitValid sees out-warehouses already filled from the inbound warehouse.
	 */
	public void validate() {
		String operationKey = this.getOperateKey();
		switch (operationKey) {
		case "save":
			//核心单据号为空，请通过拉式生成选单后保存或提交
			validManubill();
			break;
		case "submit":
			validManubill();
			submitValid();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each blank entry adds its own error, so a bill with three blank rows gets three identical
	 * messages. The warehouse fill below still runs for bills that got errors here.
	 */
	private void validManubill() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject obj = dataEntity.getDataEntity();
			DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
			for(int j = 0;j<col.size();j++) {
				// isNull treats both null and a whitespace-only string as blank.
				if(isNull(col.get(j).getString("manubill")))
					addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("核心单据号为空，请通过拉式生成选单后保存或提交",
									"OmInCmplBillSaveOrSubmitOpValidator_0", "scmc-mm-mdc", new Object[0])));
			}
			
		}
		dealWarehouseAndLocation(dataEntities);
    }
	
	/**
	 * 
	 * 功能描述：开启出库更新,出库仓库为空时，出库仓库赋值为仓库
	 *
	 * @param dataEntities 单据数组
	 */
	private void dealWarehouseAndLocation(ExtendedDataEntity[] dataEntities) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject obj = dataEntity.getDataEntity();
			DynamicObject invscheme = obj.getDynamicObject("invscheme");
			// Bills with no inventory scheme, or whose scheme has out-update off, are left
			// unchanged.
			if(invscheme != null && invscheme.getBoolean("isoutupdate")) {
				DynamicObjectCollection cols = obj.getDynamicObjectCollection("billentry");
				for(DynamicObject col : cols) {
					DynamicObject outWareHouse = col.getDynamicObject("outwarehouse");
					//出库仓库为空，赋值为仓库
	        		if(outWareHouse == null) {
	        			// Only an empty out-warehouse is overwritten; a value the user entered is
	        			// kept. If the inbound warehouse is also empty, the field stays null.
	        			col.set("outwarehouse", col.getDynamicObject("warehouse"));
	        		}		
				}
			}	
		}
	}
	
	private void submitValid() {
		// The set is declared outside the bill loop, so it keeps growing across bills and each
		// order query below covers the ids of every bill processed so far.
		Set<Long> mftOrderIdList = new HashSet<>(10);

		// Organizations are gathered first so that warehouse permissions are fetched once per
		// organization rather than once per bill.
		Set<Long> orgIds = new HashSet<>(10);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			DynamicObject org = obj.getDynamicObject("org");
			if (org != null) {
				orgIds.add(org.getLong("id"));
			}
		}
		Map<Long, Long[]> warehouseMap = getWarehouse(this.entityKey, orgIds);
		for (int i = 0; i < dataEntities.length; i++) {

			DynamicObject obj = dataEntities[i].getDataEntity();
			// As in the loop above, a bill without an org has no warehouse list.
			DynamicObject org = obj.getDynamicObject("org");
			Long[] longs = org == null ? null : warehouseMap.get(org.getLong("id"));
			DynamicObject invscheme = obj.getDynamicObject("invscheme");
			// A missing scheme adds an error but checking goes on, with out-update then treated as
			// off.
			if(invscheme == null) {
				String msg = ResManager.loadKDString("请选择库存事务,以确保审核通过!",
				"OmInCmplBillSaveOrSubmitOpValidator_1", "scmc-mm-mdc", new Object[0]);
				addErrorMessage(dataEntities[i], msg);
			}
			boolean isoutupdate = invscheme != null && invscheme.getBoolean("isoutupdate");
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
				mftOrderIdList.add(entryObj.getLong("manubillid"));

				// 校验入库仓库是否有权限
				DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
				DynamicObject location = entryObj.getDynamicObject("location");
				if (warehouse != null) {
					// longs is null when the bill has no org, and empty when no warehouse is
					// allowed; in both cases every row with a warehouse fails.
					if (longs == null || longs.length == 0) {
						String format = String.format(
								ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，提交失败。",
										"OmInCmplBillSaveOrSubmitOpValidator_12", "scmc-mm-mdc",
										new Object[0]),
								Integer.valueOf(j + 1));
						addErrorMessage(dataEntities[i], format);
						// The continue skips all further checks for this row, including the
						// out-warehouse checks, so this block reports at most one error per row.
						continue;
					}
					List<Long> list = Arrays.asList(longs);
					if (!list.contains(warehouse.getPkValue())) {
						String format = String.format(
								ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，提交失败。",
										"OmInCmplBillSaveOrSubmitOpValidator_12", "scmc-mm-mdc",
										new Object[0]),
								Integer.valueOf(j + 1));
						addErrorMessage(dataEntities[i], format);
						continue;
					}
					// 判断启用仓位
					if (warehouse.getBoolean("isopenlocation")) {
						// 获取所有仓库下的仓位， 并判断该仓位是否存在所选仓库下
						List<Long> locationIds = WarehouseHelper.getLocationIds(warehouse.getPkValue());
						// A row with no location passes here, whereas an enabled out-warehouse
						// with no out-location is an error below.
						if (location != null && !locationIds.contains(location.getLong("id"))) {
							String format = String.format(
									ResManager.loadKDString("%1$s：第%2$d行分录的仓库启用仓位但是仓位与仓库不符，提交失败。",
											"OmInCmplBillSaveOrSubmitOpValidator_13", "scmc-mm-mdc",
											new Object[0]),
									BillTypeEnum.getValue(entityKey), Integer.valueOf(j + 1));
							addErrorMessage(dataEntities[i], format);
							continue;
						}
					} else {
						if (location != null) {
							String format = String.format(
									ResManager.loadKDString("%1$s：第%2$d行分录的仓库未启用仓位但是仓位有值，提交失败。",
											"OmInCmplBillSaveOrSubmitOpValidator_14", "scmc-mm-mdc",
											new Object[0]),
									BillTypeEnum.getValue(entityKey), Integer.valueOf(j + 1));
							addErrorMessage(dataEntities[i], format);
							continue;
						}
					}
				}
				//校验开启出库更新
				if(isoutupdate) {
					// 校验出库仓库是否有权限
					DynamicObject outwarehouse = entryObj.getDynamicObject("outwarehouse");
					DynamicObject outlocation = entryObj.getDynamicObject("outlocation");
					if (outwarehouse != null) {
						if (longs == null || longs.length == 0) {
							String format = String.format(
									ResManager.loadKDString("第%1$d行分录所选的出库仓库没有权限，提交失败。",
											"OmInCmplBillSaveOrSubmitOpValidator_17", "scmc-mm-mdc",
											new Object[0]),
									Integer.valueOf(j + 1));
							addErrorMessage(dataEntities[i], format);
							continue;
						}
						List<Long> list = Arrays.asList(longs);
						if (!list.contains(outwarehouse.getPkValue())) {
							String format = String.format(
									ResManager.loadKDString("第%1$d行分录所选的出库仓库没有权限，提交失败。",
											"OmInCmplBillSaveOrSubmitOpValidator_17", "scmc-mm-mdc",
											new Object[0]),
									Integer.valueOf(j + 1));
							addErrorMessage(dataEntities[i], format);
							continue;
						}
						// 判断启用仓位
						if (outwarehouse.getBoolean("isopenlocation")) {
							//启用仓位的校验 1.不能为空
							if(outlocation == null) {
								String format = String.format(
										ResManager.loadKDString("分录第[%1$d]行出库仓库已启用仓位管理，请填写分录出库仓位。",
												"OmInCmplBillSaveOrSubmitOpValidator_20", "scmc-mm-mdc",
												new Object[0]),
										Integer.valueOf(j + 1));
								addErrorMessage(dataEntities[i], format);
							}else {
								// 获取所有仓库下的仓位， 并判断该仓位是否存在所选仓库下
								DynamicObjectCollection entryEntity = outwarehouse.getDynamicObjectCollection("entryentity");
								// The allowed out-locations come from the out-warehouse's own
								// entryentity rows, not from WarehouseHelper.getLocationIds as for
								// the inbound warehouse.
								List<Long> collect = entryEntity.stream().map(entryRow->entryRow.getDynamicObject("location").getLong("id")).collect(Collectors.toList());
								if (outlocation != null&&!collect.contains(outlocation.getLong("id"))) {
									String format = String.format(
											ResManager.loadKDString("第%1$d行分录的出库仓库启用仓位但是仓位与仓库不符，提交失败。",
													"OmInCmplBillSaveOrSubmitOpValidator_18", "scmc-mm-mdc",
													new Object[0]),
											Integer.valueOf(j + 1));
									addErrorMessage(dataEntities[i], format);
								}
							}		
						} else {
							if (outlocation != null) {
								String format = String.format(
										ResManager.loadKDString("第%1$d行分录的出库仓库未启用仓位但是仓位有值，提交失败。",
												"OmInCmplBillSaveOrSubmitOpValidator_19", "scmc-mm-mdc",
												new Object[0]),
										Integer.valueOf(j + 1));
								addErrorMessage(dataEntities[i], format);
							}
						}
					}
				}
			}
			// The order query runs once per bill, after all of that bill's rows have been checked.
			Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(mftOrderIdList, "om_mftorder");
			bizDateValid(dataEntities[i], orderById);
		}
	}

	/**
	 * Checks that each row's order was released no later than the bill's business date.
	 */
	private void bizDateValid(ExtendedDataEntity dataEntity, Map<Long, Map<String, Object>> orderById) {

		DynamicObject obj = dataEntity.getDataEntity();
		Date biztime = obj.getDate("biztime");
		// Without a business date no row can be compared, so a single error is added and row
		// checks are skipped.
		if (biztime == null) {
			String format = String.format(ResManager.loadKDString("业务日期不能为空，提交失败。", "OmInCmplBillSaveOrSubmitOpValidator_9",
					"scmc-mm-mdc", new Object[0]));
			addErrorMessage(dataEntity, format);
			return;
		}
		Date dayEndTime = DateUtils.getDate(biztime);
		for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
			DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
			Long entryId = entryObj.getLong("manuentryid");
			// Rows whose manuentryid has no order entry in the result are skipped without error.
			if (orderById.containsKey(entryId)) {

				Map<String, Object> map = orderById.get(entryId);
				Date transmitTime = (Date) map.get("treeentryentity.transmittime");
				if (transmitTime == null) {
					String format = String.format(
							ResManager.loadKDString("第%1$d行分录对应工单的下达日期为空，提交失败。",
									"OmInCmplBillSaveOrSubmitOpValidator_15", "scmc-mm-mdc",
									new Object[0]),
							Integer.valueOf(j + 1));
					addErrorMessage(dataEntity, format);
				} else {
					transmitTime = DateUtils.getDate(transmitTime);
					// Both dates pass through DateUtils.getDate before comparing. For example, a
					// release on the 10th against a business date of the 9th gives an error, while
					// a release on the same day passes.
					if (transmitTime != null && dayEndTime.before(transmitTime)) {
						String format = String.format(
								ResManager.loadKDString("第%1$d行分录对应工单的下达日期大于入库单的业务日期，提交失败。",
										"OmInCmplBillSaveOrSubmitOpValidator_16", "scmc-mm-mdc",
										new Object[0]),
								Integer.valueOf(j + 1));
						addErrorMessage(dataEntity, format);
					}

				}

			}
		}
	}

	/**
	 * Builds the allowed warehouse ids for each organization. An empty id set returns an empty
	 * map, so each lookup in submitValid yields null.
	 */
	private Map<Long, Long[]> getWarehouse(String formId, Set<Long> ids) {
		Map<Long, Long[]> resultMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(ids)) {
			return resultMap;
		}

		for (Long orgId : ids) {
			List<Long> result = setWareHouseIsolate(formId, orgId);
			// Null means either isolation is off or the user has no isolated warehouse in this
			// org; both cases fall back to every warehouse of the org.
			if (result == null) {
				Long[] allWarehouseIDs = WarehouseHelper.getAllWarehouseIDs(orgId);
				resultMap.put(orgId, allWarehouseIDs);
				continue;
			}
			resultMap.put(orgId, result.toArray(new Long[result.size()]));
		}
		return resultMap;
	}

	/**
	 * 判断应用参数是否启用了仓库隔离，并且查看当前用户控制了哪些仓库
	 * 
	 * @param formId 表单id
	 * @param id     组织id
	 * @return 用户对应的仓库id；未启用仓库隔离或无对应仓库时返回null
	 */
	private List<Long> setWareHouseIsolate(String formId, Long id) {
		// 获取当前用户id
		long userId = UserServiceHelper.getCurrentUserId();
		// 判断应用参数是否启用了仓库隔离
		Object wareHouseIsolate = AppParameterHelper.getAppParameterByFormId(formId, id, "fwarehouseisolate");
		// 如果没启用代表可以查看所有仓库，如果启用了查看用户对应的仓库
		if (wareHouseIsolate instanceof Boolean) { // 没启用仓库隔离
			if (!(Boolean) wareHouseIsolate) {
				return null;
			}
		}

		// 启用仓库隔离的情况下，查询用户在该组织下对应的仓库
		List<DynamicObject> wareHouses = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(userId,
				Collections.singletonList(id));
		if (CollectionUtils.isEmpty(wareHouses)) {
			return null;
		}
		List<Long> wareHouseIds = new ArrayList<>(16);
		for (DynamicObject wareHose : wareHouses) {
			// The cast requires warehouse primary keys to be Long values.
			Long wareHosePkValue = (Long) wareHose.getPkValue();
			wareHouseIds.add(wareHosePkValue);
		}
		return wareHouseIds;

	}
	
	/**
     * a Object is null, or a String that is blank
     * 
     * @param obj
     * @return boolean eg. true is null;false is not null
     */
    private boolean isNull(Object obj) {
    	// For example, "  " and null both give true, while a non-null object of any other type
    	// always gives false.
    	if(obj instanceof String){
    		return obj.toString().trim().length() == 0;
    	}
        return obj == null;
    }

}
