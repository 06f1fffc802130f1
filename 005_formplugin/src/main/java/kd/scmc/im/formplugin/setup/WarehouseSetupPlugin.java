/*
 * Form plugin for the warehouse setup form: it narrows the material and operator selection lists,
 * keeps each material entry row to either a material or a material group, and guards changes of
 * the warehouse. The selection listeners are attached in registerListener and read the current org
 * only when a list opens. propertyChanged drives the row locking, the mutual exclusion of the two
 * negative-inventory flags and the warehouse confirm. The answer to that confirm arrives later in
 * confirmCallBack, which reads the previous warehouse id that propertyChanged left in the page
 * cache under "warehouseId".
 */
package kd.scmc.im.formplugin.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.scmc.im.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * <p>类全名：kd.scmc.im.formplugin.setup.WarehouseSetupPlugin</p>
 * <p>名称：仓库设置单据插件</p>
 * <p>描述：仓库设置单据插件</p>
 * 
 */
public class WarehouseSetupPlugin extends AbstractBasePlugIn
{
	/**
	 * Holds the same event name that customEvent compares against as a literal.
	 */
	private static final String EVENT_CUSTOM_SHOWMATERIALINVINFO = "ShowMaterialInvInfo";

	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		// Both selectors get their listeners here, so the filters apply whenever their lists open;
		// each filter is computed at open time from the org then on the form.
		initMaterialNumber();
		initOperator();
	}

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		// Clears the dirty flag after binding, so values loaded into the form do not count as user
		// changes.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterLoadData(EventObject e)
	{
		super.afterLoadData(e);
		DynamicObjectCollection mCol = this.getModel().getEntryEntity("materialentity");
		// Locks the unused field on each loaded material row; the collection is checked first
		// because setMaterialEnabel iterates it without a null check.
		if (!CommonUtils.isNull(mCol))
			setMaterialEnabel(mCol);
	}

	@Override
	public void customEvent(CustomEventArgs e)
	{
		super.customEvent(e);
		if (StringUtils.equals(e.getKey(), "isallowpartialneginv")
				&& StringUtils.equals(e.getEventName(), "ShowMaterialInvInfo"))
		{
			// Searches the basedata app's menus for those whose form is bd_materialinventoryinfo
			// and opens each match through the menu utility; if none matches, nothing opens.
			List<AppMenuInfo> appIds = AppMetadataCache.getAppMenusInfoByAppId("basedata");
			for (AppMenuInfo appId : appIds)
			{
				String formId = appId.getFormId();
				if ("bd_materialinventoryinfo".equals(formId))
				{
					String id = appId.getId();
					OpenPageUtils.openMenu(getView(), id, "0efa1992000000ac");
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is inspected; a non-null value equal to the old one
		// means nothing really changed, so the handler stops, while a null new value always goes
		// on to the switch.
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue))
			return;
		int entryIndex = changeSet[0].getRowIndex();
		String key = e.getProperty().getName();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentity");
		// The name is lowercased with a fixed locale, so the case labels match whatever the
		// default locale is.
		switch (key.toLowerCase(Locale.ENGLISH))
		{
		case "materialgrpnumber":
			// Choosing a group locks that row's material field, and the lock rule is then
			// reapplied to every row of the entry.
			this.getView().setEnable(false, entryIndex, new String[] { "materialnumber" });
			setMaterialEnabel(entryEntity);
			break;
		case "materialnumber":
			this.getView().setEnable(false, entryIndex, new String[] { "materialgrpnumber" });
			setMaterialEnabel(entryEntity);
			break;
		case "warehouse":
			//变更仓库提示
			DynamicObjectCollection operaEntity = this.getModel().getEntryEntity("operatorentity");
			DynamicObjectCollection materEntity = this.getModel().getEntryEntity("materialentity");
			// With both entries empty there is nothing a warehouse change could invalidate, so no
			// confirm is shown.
			if ((CommonUtils.isNull(operaEntity) || operaEntity.size() == 0)
					&& (CommonUtils.isNull(materEntity) || materEntity.size() == 0))
			{
				break;
			}
			else
			{
				// Without a previous warehouse there is nothing to restore on cancel, so the
				// change is accepted without asking.
				if (CommonUtils.isNull(oldValue))
					break;
				String warehouseId = String.valueOf(((DynamicObject) oldValue).getPkValue());
				// The old warehouse key is cached because the answer arrives later in
				// confirmCallBack, which needs it to undo the change.
				this.getPageCache().put("warehouseId", warehouseId);
				// The callback id is the property key, "warehouse", which confirmCallBack switches
				// on.
				ConfirmCallBackListener cb = new ConfirmCallBackListener(key, this);
				this.getView().showConfirm(new InvBillErrorCode().getCONFIRM_HEADWAREHOUSE().getMessage(),
						MessageBoxOptions.OKCancel, cb);
			}
			break;
		case "isallowallneginv":
			// The two negative-inventory flags exclude each other: turning one on clears the
			// other, while turning one off leaves the other as it is.
			if ((boolean) newValue)
				this.getModel().setValue("isallowpartialneginv", false);
			break;
		case "isallowpartialneginv":
			if ((boolean) newValue)
				this.getModel().setValue("isallowallneginv", false);
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		String opKey = FormUtils.getOpKey(args);
		switch (opKey)
		{
		case "materialdeleteentry":
			// Reapplies the row lock rule to the material entry when the material row delete
			// operation is requested.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentity");
			setMaterialEnabel(entryEntity);
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce)
	{
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId)
		{
		case "warehouse":
			// A Yes answer keeps the new warehouse and empties both entries, leaving one blank row
			// in each; any other result puts the old warehouse back.
			if (mbce.getResult().equals(MessageBoxResult.Yes))
			{
				this.getModel().deleteEntryData("operatorentity");
				this.getModel().deleteEntryData("materialentity");
				this.getModel().createNewEntryRow("operatorentity");
				this.getModel().createNewEntryRow("materialentity");
			}
			else
			{
				String invWh = this.getPageCache().get("warehouseId");
				// A missing cache entry yields null, which clears the warehouse field instead of
				// restoring it.
				Long warehouseId = invWh == null ? null : Long.valueOf(invWh);
				// The restore runs between beginInit and endInit so it is taken as initialization,
				// not as a user edit that would pass through propertyChanged and raise the confirm
				// again; updateView then refreshes the control.
				this.getModel().beginInit();
				this.getModel().setValue("warehouse", warehouseId);
				this.getModel().endInit();
				this.getView().updateView("warehouse");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化操作员
	 */
	private void initOperator()
	{
		BasedataEdit orgF7 = (BasedataEdit) this.getControl("operatoruser");
		orgF7.addBeforeF7SelectListener(listener -> {
			ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			// Without an org the list gets a condition that never holds (1 = 2), so it shows no
			// operators.
			if (org == null)
			{
				showParameter.getListFilterParameter().setFilter(new QFilter("1", "=", 2));
				return;
			}
			UserServiceHelper.getCurrentUserId();
			String formId = this.getModel().getDataEntityType().getName();
			Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
			if (customParas != null && customParas.get("sourceformid") != null && customParas.get("orgViewType") != null)
				formId = (String) customParas.get("sourceformid");
			// Operators offered must be valid, belong to one of the org's enabled inventory
			// operator groups, and have the inventory group type.
			QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
			QFilter qFilter2 = new QFilter("operatorgrpid", "in",
					getOperatorGroupByOrg(((Long) org.getPkValue()).longValue()));
			QFilter qFilter3 = new QFilter("opergrptype", "=",
					OperatorGrpTypeEnum.INVENTORYGRP.getValue());
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));			
		});
	}

	/**
	 * Returns the primary keys of the enabled inventory-type operator groups that the org may use
	 * under base data control, read through the cache loader; an empty list comes back when none
	 * are found.
	 */
	private ArrayList<Long> getOperatorGroupByOrg(long orgId)
	{
		ArrayList<Long> operatorGroupList = new ArrayList<>();
		QFilter qFilter1 =
				BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilter2 =
				new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
		qFilter2.and("enable", "=", EnableStatusEnum.ENABLE.getValue());

		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilter1, qFilter2 });
		if (map == null || map.isEmpty())
			return operatorGroupList;
		ArrayList<DynamicObject> list = new ArrayList<>(map.values());
		for (int i = 0; i < list.size(); ++i)
		{
			operatorGroupList.add((Long) ((DynamicObject) list.get(i)).getPkValue());
		}
		return operatorGroupList;

	}

	/**
	 * 初始化物料编码
	 */
	private void initMaterialNumber()
	{
		BasedataEdit numberF7 = (BasedataEdit) this.getControl("materialnumber");
		numberF7.addBeforeF7SelectListener(listener -> {
			// Narrows the material list to inventory info records the selected org may use; with
			// no org the filter passed on stays null.
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			QFilter qFilter = null;
			if (!CommonUtils.isNull(org))
				qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long.valueOf(org.getPkValue().toString())));
			ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * 控制物料分录行
	 * 
	 * @param mCol
	 */
	private void setMaterialEnabel(DynamicObjectCollection mCol)
	{
		// A row with only a material locks its group field, and a row with only a group locks its
		// material field; rows with both or neither are left as they are, and nothing here
		// re-enables a field. For example, a row holding a material and no group gets
		// materialgrpnumber disabled.
		DynamicObject materialNum = null, materialGrpNum = null;
		for (int i = 0; i < mCol.size(); i++)
		{
			materialNum = ((DynamicObject) mCol.get(i)).getDynamicObject("materialnumber");
			materialGrpNum = ((DynamicObject) mCol.get(i)).getDynamicObject("materialgrpnumber");
			if (null == materialGrpNum && null != materialNum)
				this.getView().setEnable(false, i, new String[] { "materialgrpnumber" });
			else if (null != materialGrpNum && null == materialNum)
				this.getView().setEnable(false, i, new String[] { "materialnumber" });
		}
	}

}
