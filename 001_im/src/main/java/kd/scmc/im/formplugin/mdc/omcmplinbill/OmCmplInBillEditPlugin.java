/*
 * Drives the edit form of a bill that has a header and a "billentry" grid of inbound rows. It
 * filters F7 pickers, fills in and checks dependent fields as values change, and controls which
 * fields can be edited. propertyChanged sends each change to a field handler and then to a lazily
 * created TaxAlgorithmForForm. That recalculation is skipped while the form's "calByChange" custom
 * parameter is false, and only changeExchangeRate writes that parameter. Rows referenced as source
 * entries by "im_mdc_omoutbill" bills are locked after binding or saving and cannot be deleted.
 * After a "chargeagainst" operation, the wipqty and useqty of material stock entries on the linked
 * orders are recomputed and saved only where they changed.
 */
package kd.scmc.im.formplugin.mdc.omcmplinbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.im.consts.BizTypeConsts;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ErrorCodeHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.common.mdc.utils.EntityNameUtils;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OmCmplInBillEditPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener{

	/**
	 * Cached tax and price calculator. It is bound to this form's view and shared by
	 * propertyChanged and afterCopyData through getAlgorithm.
	 */
	private TaxAlgorithmForForm algo = null;
	

	/**
	 * Creates the calculator on first use against the current view and returns the same instance
	 * on every later call.
	 */
	protected TaxAlgorithmForForm getAlgorithm() {
		if(algo == null) {
			algo = new TaxAlgorithmForForm(this.getView());
		}
		return algo;
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		//注册用户界面元素的事件监听器。
		super.registerListener(e);
		// Registers this plugin as the F7 listener for these fields. Only some of them have a
		// branch in beforeF7Select. "entrysettleorg", "outowner", "keeper" and "outkeeper" get
		// only what super.beforeF7Select adds.
		FormUtils.addF7Listener(this, new String[] {"providersupplier","receivesupplier","invoicesupplier","providerlinkman",
				"bizoperatorgroup", "bizoperator","bizdept","entrysettleorg","owner","outowner","keeper","outkeeper","supplier","taxrateid"});
		// Listens for item clicks on the "advcontoolbarap" toolbar. This class adds no item-click
		// handler of its own, so those clicks are handled by the parent plugin.
		this.addItemClickListeners(new String[] {"advcontoolbarap"});
	}
	
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
		// The parent's filters are applied first. The field branches below then add filters to the
		// same show parameter or replace them.
		super.beforeF7Select(e);
		String  key = e.getProperty().getName();
		// The cast assumes every registered F7 opens a list. The branches below put their filters
		// on this list parameter.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
	 	
		IDataModel bill = getModel();
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		// The current grid row is read once, here. providerLinkmanSelect uses it to find the
		// provider supplier of the row being edited.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		switch (key) {
		case "supplier":
			supplierSelect(e); //供应商
			break;
		case "providersupplier":
		case "invoicesupplier":
		case "receivesupplier":
			supplierInfoSelect(e);
			break;
		case "providerlinkman":
			providerLinkmanSelect(e,rowIndex,showParameter);
			break;
		case "bizoperatorgroup":
			bizOperatorGroupSelect(e, bizOrg, showParameter);
			break;
		case "bizoperator":
			bizOperatorSelect(e,bizOrg,showParameter);
			break;
		case "bizdept":
			bizDeptSelect(e, bizOrg, showParameter);
			break;
		case "owner":
			ownerSelect(e);
			break;
		case "taxrateid":
			taxrateSelect(e,showParameter);
			break;
		default:
			break;
		}
	}

	/**
	 * before do operation
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Opens the back-flush form in a new tab. The operation itself is not cancelled here, so
		// it still continues.
		if ("backflushout".equals(operateKey)) {
			this.beforeDoBackFlushOut();
		}
		if("chargeagainst".equals(operateKey)) {
			String formId = this.getView().getFormShowParameter().getFormId();
			OperateOption option = operate.getOption();
			// Only when this form was opened as "im_mdc_omcmplinbil_opm" does the operation option
			// receive that form id under the "fromid" variable. Any other form id leaves the
			// option untouched.
			if("im_mdc_omcmplinbil_opm".equals(formId)) {
				option.setVariableValue("fromid", "im_mdc_omcmplinbil_opm");
			}
		}
	}

	/**
	 * before do Back Flush Out
	 */
	private void beforeDoBackFlushOut() {
		// Holds only the current bill's number, but it is passed on as a list under
		// "bfBillnosList".
		List<String> billNos = new ArrayList<String>(16);
		billNos.add(this.getModel().getValue("billno").toString());
		// The production org comes from the entryreqorg of the first row only. If that value is
		// not a DynamicObject (for example, it is empty), no form is opened.
		Object entryReqOrg = this.getModel().getValue("entryreqorg", 0);
		if (entryReqOrg instanceof DynamicObject) {
			DynamicObject entryReqOrgDyObj = (DynamicObject) entryReqOrg;
			Object orgPkValue = entryReqOrgDyObj.getPkValue();
			BillShowParameter showParameter = createAddNewBillShowParam(billNos, orgPkValue);
			this.getView().showForm(showParameter);
		}
	}

	
	/**
	 * createAddNewBillShowParam
	 * 
	 * @param billnos
	 * @param pkID
	 * @return
	 */
	private BillShowParameter createAddNewBillShowParam(List<String> billnos, Object pkID) {
		// Builds the parameters for the "im_mdc_ombackflushform" bill: a new main tab in edit
		// status, carrying the bill numbers, the org primary key and "im_mdc_omcmplinbill" as the
		// bill type.
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("im_mdc_ombackflushform");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCustomParam("bfBillnosList", billnos);
		showParameter.setCustomParam("productionOrg", pkID);
		showParameter.setCustomParam("billType","im_mdc_omcmplinbill");
		return showParameter;
	}

	
	/**
	 * supplierSelect
	 * 
	 * @param e
	 */
	private void supplierSelect(BeforeF7SelectEvent e) {
		// The supplier picker gets no filter beyond the VMI rule in addVMISelect.
		addVMISelect(e);
	}
	

	private void addVMISelect(BeforeF7SelectEvent e) {
		// Reads the header business type. With no business type selected, no filter is added.
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType != null) {
			Object bizTypeId = bizType.getPkValue();
			// Only when the business-type primary key equals one of the two VMI constants is the
			// list limited to suppliers whose enablevmi is "1". Every other business type leaves
			// the list unfiltered here.
			if (bizTypeId.equals(BizTypeConsts.BIZTYPE_PURIN_VMI)
					|| bizTypeId.equals(BizTypeConsts.BIZTYPE_PURINRETURN_VMI)) {
				QFilter q = new QFilter("enablevmi", "=", "1");
				F7Utils.addF7Filter(e, q);
			}
		}
	}

	/**
	 * supplierInfoSelect
	 * 
	 * @param e
	 */
	private void supplierInfoSelect(BeforeF7SelectEvent e) {
		// The invoice, receiving and provider supplier pickers need a header supplier. Without
		// one, a tip is shown and the picker is cancelled.
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
		if (supplier == null) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_SUPPLIER()));
			e.setCancel(true);
		}
	}

	
	private void providerLinkmanSelect(BeforeF7SelectEvent e, int rowIndex, ListShowParameter showParameter) {
		// Reads the provider supplier of the current row, not a header value, so each row's
		// linkman choices follow its own provider.
		DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("providersupplier", rowIndex);
		if (providerSupplier == null) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_PROVIDERSUPPLIER()));
			e.setCancel(true);
		} else {
			// Replaces the list filters with two conditions: linkmen of this provider supplier,
			// and only those not marked invalid.
			showParameter.getListFilterParameter()
					.setQFilters(Collections.singletonList(new QFilter("supplierid", "=", providerSupplier.getPkValue()).and("invalid", "=", false)));
		}
	}

	
	/**
	 * 业务组织.业务员组
	 * 
	 * @param e
	 * @param bizOrg
	 * @param showParameter
	 */
	private void bizOperatorGroupSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		// An empty business org cancels the picker. The error text is built from the bizorg
		// field's display name, so it follows that field's label.
		if (bizOrg == null) {
			String displayName = getBizOrgDisplayName();
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("请选择%1$s", "OmCmplInBillEditPlugin_10", "scmc-mm-mdc"),displayName));
			e.setCancel(true);
			return;
		}
		// 基于业务员找其所在的业务员组
		DynamicObject bizoperator = (DynamicObject) this.getModel().getValue("bizoperator");
		if (bizoperator == null) { // 1 如果业务员为空，不可选择任何业务员组。
			// No record can have id 0, so this filter leaves the group list empty.
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		} else { // 2 业务员不为空，业务员组根据业务员所在的组进行过滤。
			// Reloads the operator from the cache to reach its operatorid, the user behind the
			// operator record.
			bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
			// Finds every bd_operator record for the same user. Each record carries one
			// operatorgrpid. For example, two records in groups 11 and 12 produce the filter id in
			// [11, 12].
			QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",new QFilter[] { qFilter01 });
			if (map.size() == 0) {
				// When no operator records are found, the method returns without setting a filter.
				return;
			}
			ArrayList<DynamicObject> list = new ArrayList<>(map.values());
			ArrayList<Long> groupList = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				groupList.add(list.get(i).getLong("operatorgrpid"));
			}
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
		}
	}
	
	
	/**
	 * 业务员
	 * 
	 * @param e
	 * @param bizOrg
	 * @param showParameter
	 */
	private void bizOperatorSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		// 如果业务组织为空，弹框提示请输入业务组织。
		if (bizOrg == null) {
			String displayName = getBizOrgDisplayName();
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("请选择%1$s", "OmCmplInBillEditPlugin_10", "scmc-mm-mdc"),displayName));
			e.setCancel(true);
			return;
		}

		// 1 取业务员组字段的核心过滤条件
		BasedataEdit control = (BasedataEdit) this.getControl("bizoperatorgroup");
		BasedataProp property = (BasedataProp) control.getProperty();
		FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
		QFilter filterGridFilter = buildCoreFilter.getQFilter();
		// The primary key is turned into a long through its string form, whatever its boxed type
		// is.
		long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
		// 2 过滤业务组织
		QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
		// 3 过滤启用的数据
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		// 4 查询出业务员组
		Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", new QFilter[] { filterGridFilter, operatorGroupIdFilter, enableFilter });
		// 业务员按这些业务员组过滤
		if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
			// The keys of the loaded map are the group ids. The operator list is limited to those
			// groups and to operators whose invalid flag is the "NO" value.
			Set<Object> keySet = new HashSet<Object>(currentBizOrgBizOperatorGroup.keySet());
			QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<Object>(keySet));
			QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter, qFilter1));
		} else if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) { // 没有业务员组时，业务员筛选为空。
			showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", null));
		}
	}
	
	
	/**
	 * 业务部门选择（不加额外过滤）
	 * 
	 * @param e
	 * @param bizOrg
	 * @param showParameter
	 */
	private void bizDeptSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
	}
	
	/**
	 * ownerSelect
	 * 
	 * @param e
	 */
	private void ownerSelect(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		// The owner picker depends on the owner type of the current row. An empty type returns
		// before the filter below is touched.
		String type = (String) this.getModel().getValue("ownertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;	
		}
		QFilter f = null;
		switch (type) {
		case "bd_supplier":
			// A supplier owner follows the same VMI rule as the header supplier picker.
			addVMISelect(e);
			break;
			
		case "bos_org":
		case "bd_customer":
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}
	
	
	protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
		IDataModel dataModel = this.getModel();
		Object bizTime = dataModel.getValue("biztime");
		// Tax rate codes are filtered by the business date, so without a date the picker is
		// cancelled with a tip.
		if (bizTime == null) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
			e.setCancel(true);
			return;
		}

		// Keeps rate codes active on the business date: activedate is on or before it, and expdate
		// is on or after it or empty. For example, with a code active from day 1 and expiring on
		// day 30, a business date of day 15 passes and day 31 fails. A code with no expdate passes
		// on any day after it becomes active.
		QFilter f = new QFilter("activedate", "<=", bizTime);
		QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
		// The "or" is attached to fExpdate before it is joined with "and". The result therefore
		// reads: activedate AND (expdate OR expdate is null).
		fExpdate.or(new QFilter("expdate", "is null", null));
		f.and(fExpdate);
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * 值改变事件
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Reads a thread-local switch from DataChangeHelper. Only an explicit false skips the
		// whole handler, including super and the tax recalculation. A null or true value lets
		// processing continue.
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
			return;
		}
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// A change of bill number returns before any field handling and before the tax
		// recalculation.
		if (propName.equals("billno")) {
			return;
		}

		ChangeData[] valueSet = e.getChangeSet();
		// Both inventory statuses are loaded, with only their id, once per event and before the
		// loop. This happens whether or not the change is to qualitystatus.
		Map<String, DynamicObject> number_objMap = new HashMap<>(2);
		number_objMap.put("110", BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
				new QFilter[] { new QFilter("number", "=", "110") }));
		number_objMap.put("113", BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
				new QFilter[] { new QFilter("number", "=", "113") }));
		// A change set can hold several rows for the same property. The branches below, and the
		// recalculation at the end of the loop, run once for each changed row.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();
			//质量状态改变，修改库存状态
			if ("qualitystatus".equals(propName)) {
				ChangeData changedata = valueSet[i];
				if (changedata.getNewValue() != null) {
					// Quality status A or B sets the row's inventory status to the "110" record,
					// and D sets the "113" record. Any other value, or an empty one, leaves the
					// inventory status unchanged.
					switch (changedata.getNewValue().toString()) {
					case "A":
					case "B":
						this.getModel().setValue("invstatus", number_objMap.get("110"), changedata.getRowIndex());
						break;
					case "D":
						this.getModel().setValue("invstatus", number_objMap.get("113"), changedata.getRowIndex());
						break;
					default:
						break;
					}
				}
			}

			// Changes to currency, exchange-rate table and rate date all re-run the exchange-rate
			// lookup. Settlement currency reaches the same lookup through changeSettleCurrency.
			if ("currency".equals(propName)) {
				changeExchangeRate();
			} else if ("settlecurrency".equals(propName)) { // 结算币别
				changeSettleCurrency();
			} else if ("exratetable".equals(propName)) { // 汇率表
				changeExchangeRate();
			} else if ("exratedate".equals(propName)) { // 汇率日期
				changeExchangeRate();
			} else if ("supplier".equals(propName)) {// 供应商
				changeSupplier(newValue);
			} else if ("providersupplier".equals(propName)) {// 供货方
				changeProviderSupplier((DynamicObject) newValue, rowIndex);
			} else if ("istax".equals(propName)) {// 含税
				changeIsTax(newValue);
			} else if ("ispresent".equals(propName)) { // 赠品
				changeIsPresent(newValue, rowIndex);
			} else if ("priceandtax".equals(propName)) { // 含税单价
				changePriceAndTax(rowIndex, newValue, oldValue);
			} else if ("actualprice".equals(propName)) { // 实际单价
				changeActualPrice(rowIndex, newValue, oldValue);
			} else if ("actualtaxprice".equals(propName)) { // 实际含税单价
				changeActualTaxPrice(oldValue, newValue, rowIndex);
			} else if ("discounttype".equals(propName) || "discountrate".equals(propName)) {
				changeDiscountType(propName, oldValue, newValue, rowIndex);
			} else if ("discountamount".equals(propName)) { // 单位折扣额改变
				changeDiscountAmount(propName, oldValue, (BigDecimal) newValue, rowIndex);
			} else if ("taxamount".equals(propName)) { // 税额
				changeTaxMount(propName, oldValue, newValue, rowIndex);
			} else if ("taxrateid".equals(propName)) {// 税率代码
				changeTaxRateID((DynamicObject) newValue, rowIndex);
			} else if ("exchangerate".equals(propName)) {
				changeExChangeRate(propName, oldValue, newValue);
			} else if("bizoperator".equals(propName)) {//业务员
				changeBizOperator((DynamicObject)newValue);
			} else if ("bizoperatorgroup".equals(propName)) {// 业务员组
				changeBizOperatorGroup((DynamicObject) newValue);
			} else if ("bizorg".equals(propName)) { // 业务组织
				// Department, operator and group are reset from the new business org first. Then
				// every row's settlement org is set from the org's company.
				changeBizOrg(newValue);
				change4BizOrg((DynamicObject)newValue);
			} else if ("entryreqorg".equals(propName)) {//货主组织
				changeEntryReqOrg((DynamicObject) newValue, rowIndex);
			} else if ("biztime".equals(propName)) { // 日期
				changeBizTime(this.getModel());
			} else if ("qty".equals(propName)||"unit".equals(propName)) { // 数量、单位
				// A change of quantity or unit is passed with its row index to the shared helper,
				// which recalculates the dependent values.
				IDataModel model = this.getModel();
				SetValueForBotpWBHelper.purInSetValueByQtyChange(model,rowIndex);
			}else if("invscheme".equals(propName)) {
				changeInvScheme((DynamicObject)newValue);
			} else if("warehouse".equals(propName)) {
				changeWarehouse((DynamicObject)newValue,rowIndex);
			} else if("location".equals(propName)) {
				changeLocation((DynamicObject)newValue,rowIndex);
			} else if("outwarehouse".equals(propName)) {
				changeOutWarehouse((DynamicObject)newValue,rowIndex);
			}
			
			// Recalculation is on unless "calByChange" has been stored on the form. That parameter
			// lives on the show parameter and is written only by changeExchangeRate. After a
			// failed rate lookup it stays false, so every later change skips calByChange until a
			// successful lookup sets it back to true.
			boolean calByChange = true;
			Object calByChangeObj = this.getView().getFormShowParameter().getCustomParam("calByChange");
			if (calByChangeObj != null) {
				calByChange = (boolean)calByChangeObj;
			}
			if (calByChange) {
				this.getAlgorithm().calByChange(e);
			}
		}
	}

	
	
	/**
	 * 库位改变：调出仓库与仓库相同时，调出库位默认取库位
	 */
	private void changeLocation(DynamicObject newValue,int rowIndex) {
		// Handles a row's location change. It acts only when the header inventory scheme exists
		// and its isoutupdate flag is on.
		DynamicObject invscheme = (DynamicObject)this.getModel().getValue("invscheme");
		
		if(invscheme == null) {
			return;
		}
		boolean isoutupdate = invscheme.getBoolean("isoutupdate");
		if(isoutupdate) {
			DynamicObject outlocation = (DynamicObject) this.getModel().getValue("outlocation",rowIndex);
			DynamicObject location = (DynamicObject) this.getModel().getValue("location",rowIndex);
			// The outgoing location is filled only if it is still empty and a location was chosen.
			// This keeps a value the user already entered.
			if(outlocation == null && location != null) {
				Long warehouseId = (Long)this.getModel().getValue("warehouse_id",rowIndex);
				Long outwarehouseId = (Long)this.getModel().getValue("outwarehouse_id",rowIndex);
				// The two warehouse ids are Long objects, so they are compared by value. For
				// example, 5 and 5 copy the location to outlocation, while 5 and 7 leave it empty.
				if(warehouseId.compareTo(outwarehouseId) == 0) {
					this.getModel().setValue("outlocation",location, rowIndex);
				}
				
			}
		}
		
	}


	/**
	 * 调出仓库改变：控制调出库位的可用性及默认值
	 * @param outWareHouse
	 * @param rowIndex
	 */
	private void changeOutWarehouse(DynamicObject outWareHouse,int rowIndex) {
		
		if(outWareHouse != null) {
			DynamicObject outlocation = (DynamicObject) this.getModel().getValue("outlocation");
			boolean isopenlocation = outWareHouse.getBoolean("isopenlocation");
			// The outgoing location is editable only when the chosen outgoing warehouse uses
			// locations.
			this.getView().setEnable(isopenlocation, rowIndex,"outlocation");
			// If the outgoing location is empty and both warehouses are the same, the row's
			// location is copied over as a default.
			if(outlocation == null) {
				Long wareHouseId = (Long)this.getModel().getValue("warehouse_id",rowIndex);
				Long outWareHouseId = outWareHouse.getLong("id");
				if(wareHouseId.compareTo(outWareHouseId) == 0) {
					this.getModel().setValue("outlocation", this.getModel().getValue("location",rowIndex),rowIndex);
				}
			}
			// This check runs after the copy above. For a warehouse without locations, any copied
			// value is cleared again and the field stays locked.
			if(!isopenlocation) {
				this.getModel().setValue("outlocation",null,rowIndex);
				this.getView().setEnable(false, rowIndex,"outlocation");
			}
		}else {
			// Clearing the outgoing warehouse also clears and locks the outgoing location on that
			// row.
			this.getModel().setValue("outlocation",null,rowIndex);
			this.getView().setEnable(false, rowIndex,"outlocation");
		}
	}

	/**
	 * 仓库改变：调出仓库为空且出库更新时，调出仓库默认取仓库
	 * @param warehouse
	 * @param rowIndex
	 */
	private void changeWarehouse(DynamicObject warehouse,int rowIndex) {
		
		// With isoutupdate on and no outgoing warehouse yet, the new warehouse becomes the
		// outgoing warehouse too. An existing outgoing warehouse is never overwritten here.
		DynamicObject outwarehouse = (DynamicObject) this.getModel().getValue("outwarehouse",rowIndex);
		DynamicObject invscheme = (DynamicObject)this.getModel().getValue("invscheme");
		boolean isoutupdate = invscheme != null && invscheme.getBoolean("isoutupdate");
		if(outwarehouse == null && isoutupdate) {
			this.getModel().setValue("outwarehouse", warehouse, rowIndex);
		}
		
	}

	/** 
	 * 库存事务改变：控制调出仓库、调出库位的显示
	 * @param invscheme
	 */
	private void changeInvScheme(DynamicObject invscheme) {
		// A cleared inventory scheme returns early, so the visibility of the outgoing fields stays
		// as it was.
		if(invscheme == null) {
			return;
		}

		boolean isoutupdate = invscheme.getBoolean("isoutupdate");
		// The outgoing warehouse and location columns are shown only while isoutupdate is on. When
		// they are shown, outlocation starts locked on every row until an outgoing warehouse that
		// uses locations is chosen.
		this.getView().setVisible(isoutupdate, "outwarehouse","outlocation");
		if(isoutupdate) {
			int count = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < count; i++) {
				this.getView().setEnable(false, i,"outlocation");
			}
		}
		
		
	}

	/**
	 * 日期改变
	 * @param model
	 */
    private void changeBizTime(IDataModel model) {
        // Checks the tax rate code on every row against the new business date, using the same
        // window as taxrateSelect. For example, a code active from day 10 is cleared when the date
        // moves to day 9. An empty business date clears every code that is set.
        int rowCount = model.getEntryRowCount("billentry");
        Date bizTime = (Date) model.getValue("biztime");
        if (rowCount > 0) {
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
                if(taxrate != null) {
	                Date activedate = taxrate.getDate("activedate");
	                Date expdate = taxrate.getDate("expdate");
	                boolean needClear = bizTime == null || bizTime.before(activedate)
	                        || (expdate != null && bizTime.after(expdate));
	                if (needClear) {
	                    // The code is cleared through the inherited setValue with false.
	                    // changeTaxRateID is then called directly so the numeric taxrate on that
	                    // row drops to 0.
	                    this.setValue("taxrateid", null, i, false);
	                    this.changeTaxRateID(null, i);
	                } 
                }
            }
        }
    }
	
	/**
	 * changeSupplier
	 * 
	 * @param newValue
	 */
	private void changeSupplier(Object newValue) {
		// Fills in the header payment and settlement fields, and the per-row supplier roles, from
		// the newly chosen supplier.
		DynamicObject supplier = (DynamicObject) newValue;
		Object supplierId=null;
		DynamicObject invoiceSupplier = null;
		DynamicObject receivingSupplier = null;
		DynamicObject deliverSupplier = null;
		DynamicObject settlementCy = null;
		DynamicObject settlementType = null;
		DynamicObject payCond = null;
		IDataModel bill = this.getModel();
		int size = bill.getEntryEntity("billentry").size();
		// Clearing the supplier clears the payment condition, settlement type and the three
		// supplier fields on every row. It returns before settlement currency and the owner and
		// keeper fields are touched.
		if (supplier == null) {
			bill.setValue("paycondition", null);
			bill.setValue("settletype", null);
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				bill.setValue("invoicesupplier", null, rowIndex);
				bill.setValue("receivesupplier", null, rowIndex);
				bill.setValue("providersupplier", null, rowIndex);
			}
			return;
		} else {
			invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
			receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
			deliverSupplier = supplier.getDynamicObject("deliversupplierid");
			// 结算币别
			settlementCy = supplier.getDynamicObject("settlementcyid");
			// 结算方式
			settlementType = supplier.getDynamicObject("settlementtypeid");
			// 付款条件
			payCond = supplier.getDynamicObject("paycond");
			
			supplierId = supplier.getPkValue();
		}
		// Payment condition and settlement type follow the supplier's own values and are cleared
		// when the supplier has none.
		bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
		bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
		// Settlement currency falls back to the header currency when the supplier has none.
		if(settlementCy!=null) {
			bill.setValue("settlecurrency", settlementCy.getPkValue());
		}else {
			DynamicObject currency = (DynamicObject)bill.getValue("currency");
			bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
		}
		// On each row, a missing invoice, receiving or delivering supplier on the supplier record
		// falls back to the supplier itself.
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			bill.setValue("invoicesupplier",
					invoiceSupplier == null ? supplier.getPkValue() : invoiceSupplier.getPkValue(), rowIndex);
			bill.setValue("receivesupplier",
					receivingSupplier == null ? supplier.getPkValue() : receivingSupplier.getPkValue(), rowIndex);
			bill.setValue("providersupplier",
					deliverSupplier == null ? supplier.getPkValue() : deliverSupplier.getPkValue(), rowIndex);
		
			//货权
			String type = (String) bill.getValue("ownertype",rowIndex);
            // Owner, outgoing owner, keeper and outgoing keeper take the supplier id only on rows
            // where their type is "bd_supplier". Rows with other types keep their values.
            if ("bd_supplier".equals(type)) {
                bill.setValue("owner",supplierId, rowIndex);
            }
            //出库货权
			String outOwnerType = (String) bill.getValue("outownertype",rowIndex);
            if ("bd_supplier".equals(outOwnerType)) {
                bill.setValue("outowner",supplierId, rowIndex);
            }
            //保管者
			String keeperType = (String) bill.getValue("keepertype",rowIndex);
            if ("bd_supplier".equals(keeperType)) {
                bill.setValue("keeper",supplierId, rowIndex);
            }
            //出库保管者
			String outKeeperType = (String) bill.getValue("outkeepertype",rowIndex);
            if ("bd_supplier".equals(outKeeperType)) {
                bill.setValue("outkeeper",supplierId, rowIndex);
            }
		}
	}
	
	
	/**
	 * changeProviderSupplier
	 * 
	 * @param providerSupplier
	 * @param rowIndex
	 */
	private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {
		// Sets the row's provider address and provider linkman from the chosen provider supplier.
		// An empty supplier clears both fields.
		IDataModel bill = this.getModel();
		Object providerAddress = null;
		DynamicObjectCollection linkmans = null;
		if(providerSupplier !=null) {
			providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(providerSupplier);
			linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");		
		}

		// 默认联系人
		Long supplierLinkmanId = null;
		if (linkmans != null) {
			// Scans every linkman and does not stop at the first match. If several are marked
			// default and valid, the last one found is used.
			for (DynamicObject linkman : linkmans) {
				boolean isDefault = linkman.getBoolean("isdefault_linkman");
				boolean isInvalid = linkman.getBoolean("invalid");
				if (isDefault && !isInvalid) {
					supplierLinkmanId = Long.valueOf(String.valueOf(linkman.getPkValue()));
				}
			}
		}

		// 默认联系人为空，取第一个有效联系人
		if (supplierLinkmanId == null && linkmans != null && linkmans.size() > 0) {
			for (DynamicObject linkman : linkmans) {
				boolean isInvalid = linkman.getBoolean("invalid");
				if (isInvalid) {
					continue;
				}
				supplierLinkmanId = (Long) linkman.getPkValue();
				break;
			}
		}

		bill.setValue("provideraddress", providerAddress, rowIndex);
		bill.setValue("providerlinkman", supplierLinkmanId, rowIndex);
		
	}
	
	
	/**
	 * 新增行
	 * 
	 * @param e
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		// Only rows added to "billentry" are initialised. The header supplier's three
		// sub-suppliers are read once and reused for every added row.
		if ("billentry".equals(entryName)) {
			//设置供货方
			//给当前行的供货方默认主供应商
			DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
			DynamicObject invoiceSupplier = null;
			DynamicObject receivingSupplier = null;
			DynamicObject deliverSupplier = null;
			if (supplier != null) {
				invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
				receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
				deliverSupplier = supplier.getDynamicObject("deliversupplierid");
			}
			// istax is cast to a primitive boolean, so the header flag must hold a value when rows
			// are added.
			boolean isTax = (boolean) this.getModel().getValue("istax");
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				initPriceField(isTax, rowIndex);
				// Unlike changeSupplier, a missing sub-supplier here leaves the row field empty
				// rather than using the main supplier.
				initNewEntry(rowIndex, invoiceSupplier, receivingSupplier, deliverSupplier);
			}
			// Re-applies the visibility and lock state of the outgoing warehouse and location so
			// the new rows get the same rules as existing ones.
			this.setOutWareHouse();
		}
	}
	

	


	/** 
	 * @Title: changeTaxRateID 
	 * @Description: 处理税率ID 
	 * @param taxRateID
	 * @param i
	 */
	private void changeTaxRateID(DynamicObject taxRateID,int i) {
			
		// Clearing the code sets the numeric rate to 0. Otherwise the rate value is copied from
		// the chosen tax rate record.
		if(taxRateID==null) {
			this.getModel().setValue("taxrate", 0,i);
			return;
		}
		
		IDataModel model = this.getModel();
		model.setValue("taxrate", taxRateID.get("taxrate"), i);
		
	}
	
	
	private void changeExChangeRate(String propName, Object oldValue, Object newValue) {
		//不用处理
	}
	
	
	/** 
	 * @Title: changeDiscountType 
	 * @Description: 处理折扣方式、单位折扣（率）的变化
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeDiscountType(String fieldName,Object oldValue,Object newValue, int rowIndex) {
	    // Runs for changes to both the discount type and the discount value. When a check fails,
	    // the field that actually changed (fieldName) is restored to oldValue.
	    IFormView view = this.getView();
	    IDataModel model = this.getModel();
	    int discountRateScale = 4;
	    String discountType = (String) model.getValue("discounttype", rowIndex);
		BigDecimal discountRate = (BigDecimal)model.getValue("discountrate",rowIndex);
	    
	    // An empty discount value is treated as zero before rounding and checking.
	    if(discountRate == null){
	    	discountRate = BigDecimal.ZERO;
	    }
		// Discount-rate mode rounds to 4 decimals and writes the value back before the range
		// check. For example, 12.34567 becomes 12.3457. A value such as 100.5 is over 100 and is
		// rejected.
		if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			// 折扣方式为折扣率，单位折扣（率）不能大于100%
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			model.setValue("discountrate", discountRate, rowIndex);
			if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				model.setValue(fieldName, oldValue, rowIndex);
				this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率时，单位折扣（率）不能大于100%", "OmCmplInBillEditPlugin_1", "scmc-mm-mdc"));
				return;
			}
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountamount" });
		} else if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			// 折扣方式为折扣额，单位折扣（额）不能大于原币含税单价/原币单价
			DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
			if (settleCurrency != null) {
				discountRateScale = this.getPrecision("settlecurrency","priceprecision");
			}
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			boolean isTax = (boolean)model.getValue("istax");
			BigDecimal amount = discountRate;
			// For example, with istax on, priceandtax 5 and a new discount of 6, the field is
			// restored and the error is shown.
			if(isTax) {
				BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", rowIndex);
				if (amount.compareTo(priceAndTax) >0) {
					model.setValue(fieldName, oldValue, rowIndex);
					this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价", "OmCmplInBillEditPlugin_2", "scmc-mm-mdc"));
					return;
				}
			}else {
				BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
				if (amount.compareTo(price) >0) {
					//以前的值
					model.setValue(fieldName, oldValue, rowIndex);
					this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于单价", "OmCmplInBillEditPlugin_3", "scmc-mm-mdc"));
					return;
				}
			}
			// 单位折扣（额）
			model.setValue("discountrate", discountRate, rowIndex);
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountamount" });
		} else {
			// Any other discount type, including the empty-type value, clears both discount fields
			// and locks them.
			model.setValue("discountrate", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, new String[] { "discountrate" });
			model.setValue("discountamount", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, new String[] { "discountamount" });
		}
	}
	
	
	/**
	 * 是否含税
	 * @param newValue
	 */
	private void changeIsTax(Object newValue) {
		// Reacts only to a Boolean value. For each row it re-applies price-field enablement and
		// then checks the unit discount against the price that now applies.
		if(newValue instanceof Boolean) {
			boolean isTax = (boolean) newValue;
			IDataModel model = this.getModel();
			int discountRateScale = 4;
			// 结算币别
			DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
			if (settleCurrency != null) {
				// The rounding scale is the settlement currency's price precision, or 4 decimals
				// when no settlement currency is set.
				discountRateScale = this.getPrecision("settlecurrency", "priceprecision");
			}
			int entryRowCount = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				this.initPriceField(isTax, i);
				// 是否含税字段和开票价、单位折扣的值关联判断
				verifyDiscountRate(isTax, model, discountRateScale, i);
			}
		}
	}
	
	
	/** 
	 * @Title: verifyDiscountRate 
	 * @Description: 检测折扣率 
	 * @param isTax
	 * @param model
	 * @param discountRateScale
	 * @param i
	 */
	private void verifyDiscountRate(boolean isTax, IDataModel model, int discountRateScale,int i) {
		// 折扣率的值
		BigDecimal discountRate;// 折扣率
		// Only rows in unit-discount mode are checked. Rows with a discount rate or no discount
		// pass without a check.
		String discountType = (String) model.getValue("discounttype", i);
		if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			// 折扣方式为折扣额，单位折扣（额）不能大于原币含税单价/原币单价
			discountRate = (BigDecimal)model.getValue("discountrate",i);
			if(discountRate == null){
				discountRate = BigDecimal.ZERO;
		    }
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			BigDecimal amount = discountRate;
			// If the rounded discount is larger than the price for the new tax mode, istax is set
			// back to the opposite value. For example, switching istax on with discount 8 and
			// priceandtax 5 sets istax back to false.
			if(isTax) {
			BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", i);
				if (amount.compareTo(priceAndTax) >0) {
					model.setValue("istax", false, i);
					this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价", "OmCmplInBillEditPlugin_2", "scmc-mm-mdc"));
					// The return ends only this row's check. changeIsTax then goes on to the next
					// row.
					return ;
				}
			}else {
				BigDecimal price = (BigDecimal)model.getValue("price", i);
				if (amount.compareTo(price) >0) {
					//以前的值
					model.setValue("istax", true, i);
					this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于单价", "OmCmplInBillEditPlugin_3", "scmc-mm-mdc"));
					return ;
				}
			}
		}
	}
	
	/** 
	 * @Title: initPriceField 
	 * @Description: 根据是否赠品、是否含税、折扣方式设置价格相关字段的可用性
	 * @param isTax
	 * @param rowIndex
	 */
	private void initPriceField(boolean isTax, int rowIndex) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		
		// The gift flag of the row is cast to a primitive boolean, so it must hold a value.
		boolean isPresent = (boolean) model.getValue("ispresent", rowIndex);
		
		// 增值税发票税率代码 这些字段只有在非赠品时才有效
		view.setEnable(Boolean.valueOf(!isPresent), rowIndex, new String[] { "taxrateid" });
		
		// 折扣方式字段 是否赠品字段值影响折扣方式的属性
		view.setEnable(Boolean.valueOf(!isPresent), rowIndex, new String[] { "discounttype" });
		// 单位折扣（率） 设置为可维护时，折扣方式值不为空
		boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));
		view.setEnable(Boolean.valueOf(!isDiscount), rowIndex, new String[] { "discountrate" });
		view.setEnable(Boolean.valueOf(!isDiscount), rowIndex, new String[] { "discountamount" });

		// 单价 是否赠品字段值影响单价的属性
		// 是否赠品=否 && 是含税字段=否
		boolean isEnable = !isPresent && !isTax;
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "price" });
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "actualprice" });
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "amount" });

		// 含税单价 是否赠品字段值影响含税单价的属性
		// 是否赠品=否 && 是含税字段=是
		isEnable = !isPresent && isTax;
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "priceandtax" });
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "actualtaxprice" });
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "amountandtax" });
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "taxamount" });
	}
	
	
	/**
	 * 是否赠品
	 * @param newValue
	 */
	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isPresent = (boolean) newValue;
		
		boolean isTax = (boolean) model.getValue("istax");
		
		// Enablement is refreshed both when the gift flag is set and when it is cleared.
		this.initPriceField(isTax, rowIndex);
		// Marking a row as a gift zeroes its prices and tax rate, clears the tax code and resets
		// the discount. Clearing the gift flag does not restore those values.
		if (isPresent) {
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("priceandtax", Constants.ZERO, rowIndex);
			model.setValue("actualprice", Constants.ZERO, rowIndex);
			model.setValue("actualtaxprice", Constants.ZERO, rowIndex);
			model.setValue("taxrate", Constants.ZERO, rowIndex);
			model.setValue("taxrateid", null, rowIndex);
			model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
			model.setValue("discountrate", Constants.ZERO, rowIndex);
		}

	}
	
	
	/**
	 * 获取业务组织名称
	 * 
	 * @return
	 */
	private String getBizOrgDisplayName() {
		// Reads the label of the bizorg control, which is used in the "please select" messages of
		// the operator pickers.
		BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}

	/**
	 * 业务组织改变
	 * 
	 * @param newValue
	 */
	private void changeBizOrg(Object newValue) {
		DynamicObject bizOrg = (DynamicObject) newValue;
		// Clearing the business org does nothing here. Choosing one re-derives the department and
		// then clears the operator and operator group.
		if (bizOrg != null) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			changeBizDept(bizOrgId);
			this.getModel().setValue("bizoperator", null);
			this.getModel().setValue("bizoperatorgroup", null);
		}
	}

	/**
	 * 业务部门只能是行政组织，先获取业务组织的隶属行政组织 , 没有则判断业务组织本身是否为行政组织
	 *
	 * @param orgId
	 */
	private void changeBizDept(Long orgId) {
		// First looks for an admin org linked to the business org and takes the first one found as
		// the department.
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if(deptIds != null && deptIds.size()>0) {
			this.getModel().setValue("bizdept", deptIds.get(0));
			return;
		}

		// Without a link, the business org itself becomes the department only if it appears in its
		// own admin-view org list. For example, org 100 with no linked admin org but with 100 in
		// that list gets department 100. Otherwise the department is cleared.
		deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
		if(deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
			this.getModel().setValue("bizdept", orgId);
		}else {
			this.getModel().setValue("bizdept", null);
		}
	}

	
	
	/**
	 * 操作之后
	 * 
	 * @param e
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		// After audit, any back-flush message the operation left in its "backflushInfo" option
		// variable is shown as a tip, and the form is refreshed.
		if ("audit".equals(e.getOperateKey())) {
			FormOperate formOperate = (FormOperate) e.getSource();
			String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
			if (StringUtils.isNotEmpty(backflushInfo)) {
				this.getView().showTipNotification(backflushInfo);
			}
			this.getView().invokeOperation("refresh");
		}
		
		String operateKey = e.getOperateKey();
		// Saving and unsubmitting re-lock rows that have already been back-flushed, because those
		// rows now have ids the lookup can match.
		if("save".equals(operateKey) || "unsubmit".equals(operateKey)) {
			this.lockBfRow();
		}
		// Operations that add or split rows, and unaudit, re-apply the outgoing warehouse and
		// location rules to the grid.
		if("entryrowsplitop".equals(operateKey) 
				|| "newentry".equals(operateKey)
				|| "unaudit".equals(operateKey)) {
			this.setOutWareHouse();
		}
		if ("unaudit".equals(operateKey) || "unbackflush".equals(operateKey) || "updatebfstatus".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}
		// After charge-against, the manuentryid of every row is collected from the bill data, and
		// the quantities on the linked order stock entries are recomputed.
		if ("chargeagainst".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
			List<Long> manuentryids=new ArrayList<>();
			for (DynamicObject dynamicObject : billentry) {
				long manuentryid = dynamicObject.getLong("manuentryid");
				manuentryids.add(manuentryid);
			}
			if (CollectionUtils.isNotEmpty(manuentryids)) {
				aculUseQtyByOrderEntryId(manuentryids);
			}
		}
	}
	
	/**
	 * 按委外订单分录重算用料的在制量、消耗量
	 * @param orderEntryIdList
	 */
	private void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList) {
		// Uses "om_mftorder" as the order entity name for both the stock entity lookup and the
		// order quantity query.
		this.batchCulUseQtyByOrderEntryId(orderEntryIdList, "om_mftorder");
	}
	
	/**
	 * 批量重算用料的在制量、消耗量，有变化的才保存
	 * @param orderEntryIdList
	 * @param orderName
	 */
	private void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderName) {
		
		 // Loads every stock record whose orderentryid is in the list, with its material entries
		 // and the fields the calculation needs.
		 QFilter qf = new QFilter("orderentryid", "in", orderEntryIdList);
		 DynamicObject[] stockDymList  = BusinessDataServiceHelper.load(
				 EntityNameUtils.getEntityName(0, 1, orderName),
                 "transactiontypeid,orderentryid,baseqty,stockentry,stockentry.demandqty,stockentry.wipqty,stockentry.useqty,stockentry.iscannegative,stockentry.qtytype,"
                 + "stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,stockentry.processseq,stockentry.oprno,stockentry.materialunitid",
                 new QFilter[] { qf });
		 
		 if (stockDymList == null) {
			 return;
		 }
		 // The id set ensures each changed stock record is added to the update list only once,
		 // even if several of its entries changed.
		 List<DynamicObject> updateStockDymList = new ArrayList<>(orderEntryIdList.size());
		 Set<Long> updateStockIDSet = new HashSet<>(orderEntryIdList.size());
		 for (int i = 0; i < stockDymList.length; i++) {
			 DynamicObject stockDy = stockDymList[i];
			 
             DynamicObjectCollection stockEntryDym = stockDy.getDynamicObjectCollection("stockentry");
             if (stockEntryDym == null || stockEntryDym.isEmpty()) {
            	 continue;
             }
             for (int j = 0; j < stockEntryDym.size(); j++) {
                 DynamicObject stockEntry = (DynamicObject) stockEntryDym.get(j);
                 BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
                 BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
                 BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
                 BigDecimal oldwipqty = stockEntry.getBigDecimal("wipqty");
                 BigDecimal olduseqty = stockEntry.getBigDecimal("useqty");
                 // Quantity already issued to the order is actual issue plus feeding minus
                 // rejected. For example, 100 + 20 - 5 = 115. With a computed consumption of 60,
                 // the new work-in-process quantity is 55.
                 BigDecimal outsQty = actissueQty.add(feedingQty).subtract(rejectedQty);
                 
                 if (oldwipqty == null) {
                     oldwipqty = BigDecimal.ZERO;
                 }
                 if (olduseqty == null) {
                 	olduseqty = BigDecimal.ZERO;
                 }
                 // 计算在制、消耗量
                 DynamicObject transactionType = stockDymList[i].getDynamicObject("transactiontypeid");
                 BigDecimal useQty = this.culUseQty(stockEntry,
                         stockDymList[i].getDynamicObject("orderentryid").getPkValue(), transactionType, orderName);
                 BigDecimal newWipQty = outsQty.subtract(useQty);
                 // The new and old values are compared before rounding. Only entries where either
                 // quantity differs are written, and they are rounded to unit precision after
                 // being set.
                 if (oldwipqty.compareTo(newWipQty) != 0 || olduseqty.compareTo(useQty) != 0) {
                		 stockEntry.set("wipqty", newWipQty);
                		 stockEntry.set("useqty", useQty);
                		 caleQtyPrecision(stockEntry, "materialunitid", "wipqty", "useqty");
                		 if (!updateStockIDSet.contains(stockDy.getLong("id"))) {
	                		 updateStockDymList.add(stockDy);
	                		 updateStockIDSet.add(stockDy.getLong("id"));
                		 }
                	 }
                 }
		 	}
		 // All changed stock records are saved in one batch update. When nothing changed, nothing
		 // is saved.
		 if (!updateStockDymList.isEmpty()) {
			 SaveServiceHelper.update(updateStockDymList.toArray(new DynamicObject[updateStockDymList.size()]));
        }
	}
	
	 /**
	  * Rounds each named quantity field to the precision and rounding mode of the unit in unitKey.
	  * Null quantities and rows without a unit are left as they are.
	  */
	 private void caleQtyPrecision(DynamicObject dynamicObject,String unitKey, String... qtyFieldKeys) {
		 for (String qtyKey : qtyFieldKeys) {
			 BigDecimal srcQty = dynamicObject.getBigDecimal(qtyKey);
			 if (srcQty != null) {
				 Object unitObj = dynamicObject.getDynamicObject(unitKey);
	             DynamicObject unit = null;
	             // The unit may arrive as a loaded object or as a Long id. For an id, only its
	             // precision fields are loaded from the bd_measureunits cache.
	             if (unitObj instanceof DynamicObject) {
	                 unit = (DynamicObject) unitObj;
	             } else if (unitObj instanceof Long) {
	                 Long unitL = (Long) unitObj;
	                 QFilter qfilters = new QFilter("id", "=", unitL);
	                 unit = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits",
	                         "id,precision,precisionaccount", qfilters.toArray());
	             }
	             if (unit != null) {
	            	 // For example, with precision 2, a quantity of 3.14159 becomes 3.14 under the
	            	 // rounding mode mapped from precisionaccount.
	            	 BigDecimal precisQty = srcQty.setScale(unit.getInt("precision"),
	                         PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
	                 dynamicObject.set(qtyKey, precisQty);
	             }
	         }
		 }
	 }
	
	 public BigDecimal culUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype, String orderName) {
	        // 是否可以为负
	        if (stockEntry.getBoolean("iscannegative")) {
	            return BigDecimal.ZERO;
	        }
	        //需求更改数量和消耗量都是根据同样的逻辑计算出来，单独计算消耗量是为了防止当计算完消耗量下次在计算时出现重复累计
	        String deduction = transactiontype.getString("deduction");
	        if ("A".equals(deduction)) {
	            return aculUseQtyA(stockEntry, orderEntryId, orderName);
	        } 
	        if ("B".equals(deduction)) {
	        	return aculUseQtyB(stockEntry, orderEntryId, transactiontype, orderName);
	        }
	        return BigDecimal.ZERO;
	    }
	 
	 /**
	     * 计算A逻辑的消耗量
	     * @param orderEntryId
	     * @return
	     */
    public BigDecimal aculUseQtyA(DynamicObject stockEntry, Object orderEntryId, String orderName) {
        // An order entry the query does not find gives zero consumption.
        Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
        if(orderMap.isEmpty()){
            return BigDecimal.ZERO;
        }
        BigDecimal orderBaseQty = BigDecimal.ONE;
        BigDecimal stockqty = BigDecimal.ZERO;
        BigDecimal quainwaqty = (BigDecimal) orderMap.get("quainwaqty");
        BigDecimal unquainwaqty= (BigDecimal) orderMap.get("unquainwaqty");
       BigDecimal scrinwaqty= (BigDecimal) orderMap.get("scrinwaqty");
        // Inbound quantity is qualified plus unqualified plus scrap inbound. Each of these is
        // taken from the order query.
        stockqty = quainwaqty.add(unquainwaqty).add(scrinwaqty);
        orderBaseQty = (BigDecimal)orderMap.get("baseqty");
        String qtytype = stockEntry.getString("qtytype");
        BigDecimal useQty = BigDecimal.ZERO;
        // A zero order base quantity is replaced by 1 so the division below cannot fail.
        if(orderBaseQty.compareTo(BigDecimal.ZERO) ==0){
            orderBaseQty = BigDecimal.ONE;
        }
        // Quantity types A and C consume in proportion, to 8 decimals with rounding mode 4, which
        // is half-up. For example, inbound 40, demand 200 and order base 100 give 40 × 200 / 100 =
        // 80.
        if ("A".equals(qtytype) || "C".equals(qtytype)) {
            BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
            useQty = stockqty.multiply(demandBaseQty).divide(orderBaseQty, 8, 4);
        }
        // Type B consumes the full demand once inbound reaches the order base quantity, and
        // nothing before that. Any other quantity type gives zero.
        if ("B".equals(qtytype)) {
            if (stockqty.compareTo(orderBaseQty) >= 0) {
                useQty = stockEntry.getBigDecimal("demandqty");
            } else {
                useQty = BigDecimal.ZERO;
            }
        }
        return useQty;
    }

    private Map<String, Object> getOrderQtyMap(Object orderEntryId, String orderName) {
        String orderKeys = String.valueOf(orderEntryId) + orderName;
        Map<String, Object> dataMap = new HashMap<>(16);
        // Queries the order's tree entries by entry id and reads six quantities under short
        // aliases.
        QFilter qfilter = new QFilter("treeentryentity.id", "=", orderEntryId);
        DataSet ds = QueryServiceHelper.queryDataSet("mmc-StockCulUtils-getOrderQtyMap", orderName,
                "treeentryentity.baseqty baseqty ,treeentryentity.qty qty,treeentryentity.reportqty reportqty,treeentryentity.quainwaqty quainwaqty,treeentryentity.unquainwaqty unquainwaqty "
                        + ",treeentryentity.scrinwaqty scrinwaqty ",
                new QFilter[] { qfilter }, "");
        try {
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                // A value whose string is "0E-10" is stored as plain BigDecimal.ZERO. Every other
                // value is kept as the row returns it. If several rows match, the last row's
                // values stay in the map.
                dataMap.put("baseqty",
                        "0E-10".equals(dsRow.getString("baseqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("baseqty"));
                dataMap.put("quainwaqty", "0E-10".equals(dsRow.getString("quainwaqty")) ? BigDecimal.ZERO
                        : dsRow.getBigDecimal("quainwaqty"));
                dataMap.put("unquainwaqty", "0E-10".equals(dsRow.getString("unquainwaqty")) ? BigDecimal.ZERO
                        : dsRow.getBigDecimal("unquainwaqty"));
                dataMap.put("scrinwaqty", "0E-10".equals(dsRow.getString("scrinwaqty")) ? BigDecimal.ZERO
                        : dsRow.getBigDecimal("scrinwaqty"));
                dataMap.put("qty", "0E-10".equals(dsRow.getString("qty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("qty"));
                dataMap.put("reportqty", "0E-10".equals(dsRow.getString("reportqty")) ? BigDecimal.ZERO
                        : dsRow.getBigDecimal("reportqty"));
            }
        } finally {
            // The DataSet is closed in finally even when reading a row fails. An empty result
            // returns an empty map, which each caller checks.
            if (ds != null) {
                ds.close();
            }
        }
        return dataMap;
    }
    
    /**
     * 计算B逻辑的消耗量
     * @param orderEntryId
     * @return
     */
    public BigDecimal aculUseQtyB(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype, String orderName) {
    	 BigDecimal useQty = BigDecimal.ZERO;
    	 // When the transaction type is marked isprocedure, consumption is computed per operation
    	 // in aculUseQtyC.
    	 if (transactiontype.getBoolean("isprocedure")) {
             useQty = aculUseQtyC(stockEntry, orderEntryId, orderName);
         } else {
             Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
             if(orderMap.isEmpty()){
                 return BigDecimal.ZERO;
             }
             BigDecimal orderBaseQty = BigDecimal.ONE;
             BigDecimal reportQty = BigDecimal.ZERO;
             // Otherwise the order quantity ("qty", with 0 replaced by 1) and the reported
             // quantity drive the same two rules as in method A. For example, reported 25, order
             // quantity 50 and demand 10 give 5 for type A or C. Type B gives 0 until 50 is
             // reported.
             orderBaseQty = (BigDecimal)orderMap.get("qty");
             reportQty = (BigDecimal) orderMap.get("reportqty");
             if(orderBaseQty.compareTo(BigDecimal.ZERO) ==0){
                 orderBaseQty = BigDecimal.ONE;
             }
             BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
             String qtytype = stockEntry.getString("qtytype");
             if ("A".equals(qtytype) || "C".equals(qtytype)) {
                 useQty = reportQty.multiply(demandBaseQty).divide(orderBaseQty, 8, 4);
             }
             if ("B".equals(qtytype)) {
                 if (reportQty.compareTo(orderBaseQty) >= 0) {
                     useQty = demandBaseQty;
                 } else {
                     useQty = BigDecimal.ZERO;
                 }
             }
         }
    	 return useQty;
    }
    
    
    /**
     * 按工序累计汇报数量计算消耗量
     * @param stockEntry
     * @param orderEntryId
     * @param orderName
     */
    public BigDecimal aculUseQtyC(DynamicObject stockEntry, Object orderEntryId, String orderName) {
        BigDecimal useQty = BigDecimal.ZERO;
        BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
        // Without a matching process record, consumption is zero.
        DynamicObject manftechDym = getManufTechDy(orderEntryId, orderName);
        if(manftechDym == null){
            return useQty;
        }
        String processseq = stockEntry.getString("processseq");
        String oprno = stockEntry.getString("oprno");
        DynamicObjectCollection workPlanEntrys = manftechDym.getDynamicObjectCollection("oprentryentity");
        // Finds the operation row whose oprparent equals the entry's processseq and whose oprno
        // equals its oprno. If several rows match, the last one decides. If none match, the result
        // is zero.
        for (DynamicObject workPlanEntry : workPlanEntrys) {
            if (processseq.equals(workPlanEntry.getString("oprparent")) && oprno.equals(workPlanEntry.getString("oprno"))) {
                BigDecimal orderBaseQty = getOrderBaseQty(orderEntryId, orderName);
                BigDecimal oprtotalReportQty = workPlanEntry.getBigDecimal("oprtotalreportbaseqty");
                String qtytype = stockEntry.getString("qtytype");
                if ("A".equals(qtytype) || "C".equals(qtytype)) {
                    // Uses the operation's total reported base quantity against the order base
                    // quantity. For example, 30 reported, demand 90 and base 60 give 45.
                    useQty = oprtotalReportQty.multiply(demandBaseQty).divide(orderBaseQty, 8, 4);
                }
                if ("B".equals(qtytype)) {
                    if (oprtotalReportQty.compareTo(orderBaseQty) >= 0) {
                        useQty = demandBaseQty;
                    } else {
                       useQty = BigDecimal.ZERO;
                    }
                }
            }
        }
        return useQty;
    }
    
    public BigDecimal getOrderBaseQty(Object orderEntryId, String orderName) {
        Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
        // Returns 1 when the order is not found or its base quantity is zero, so it can be used
        // safely as a divisor.
        if(orderMap.isEmpty()){
            return BigDecimal.ONE;
        }
        BigDecimal orderBaseQty = BigDecimal.ONE;
        orderBaseQty = (BigDecimal)orderMap.get("baseqty");
        if(orderBaseQty.compareTo(BigDecimal.ZERO) ==0){
            orderBaseQty = BigDecimal.ONE;
        }
        return orderBaseQty;
    }

    private DynamicObject getManufTechDy(Object orderEntryId, String orderName) {
        String orderKeys = String.valueOf(orderEntryId) + orderName;
        Map<String, DynamicObject> techMap = new HashMap<>();
        DynamicObject manftechDym = techMap.get(orderKeys);
        // Loads one process record whose mftentryseq equals the order entry id. The caller treats
        // a null result as no process data.
        QFilter filter = new QFilter("mftentryseq", "=", orderEntryId);
        manftechDym = BusinessDataServiceHelper.loadSingle(
                EntityNameUtils.getEntityName(0, 2, orderName),
                "baseqty,oprentryentity.oprtotalreportqty,oprentryentity.oprtotalreportbaseqty,oprentryentity.oprparent,oprentryentity.oprno",
                new QFilter[] { filter });
        techMap.put(orderKeys, manftechDym);
        return manftechDym;
    }
 
	/**
	 * 业务员组改变时，如果为空，设置业务员为空
	 * 
	 * @param bizGrp 业务员组
	 */
	private void changeBizOperatorGroup(DynamicObject bizGrp) {
		// Clearing the operator group also clears the operator. Choosing a group leaves the
		// operator as it is.
		if (bizGrp == null) {
			this.getModel().setValue("bizoperator", null);
		}
	}

	/**
	 * 业务员改变
	 * 
	 * @param bizOperator
	 */
	private void changeBizOperator(DynamicObject bizOperator) {
		if(bizOperator != null) {
			// Reloads the operator from the cache to read its group and the user behind it.
			bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
			// 设置业务员组
			this.getModel().beginInit();
			this.getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
			this.getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			// 设置业务部门
			DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
			if(bizOrg == null) {
				return;
			}
			// 获取业务组织下的行政组织
			List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long)bizOrg.getPkValue(), true);
			if(deptids != null && deptids.size() > 0) {
				// 取业务员所在部门中第一个属于这些行政组织的部门
				List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), false);
				if(userdeptIds != null && userdeptIds.size()>0) {
					for(Long deptId :userdeptIds) {
						if(deptids.contains(deptId)) {
							this.getModel().beginInit();
							this.getModel().setValue("bizdept", deptId);
							this.getModel().endInit();
							this.getView().updateView("bizdept");
							break;
						}
					}
				}
			}else {
				// When the business org has no admin orgs, the operator's first department is used
				// without any check.
				List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), false);
				// 取业务员的第一个所在部门
				if(userdeptIds != null && userdeptIds.size() > 0) {
					this.getModel().beginInit();
					this.getModel().setValue("bizdept", userdeptIds.get(0));
					this.getModel().endInit();
					this.getView().updateView("bizdept");
				}
			}
		}else {
			// Clearing the operator also clears the operator group and the department.
			this.getModel().beginInit();
			this.getModel().setValue("bizoperatorgroup", null);
			this.getModel().setValue("bizdept", null);
			this.getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			this.getView().updateView("bizdept");
		}
	}
	
	/**
	 * 创建新数据后事件
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 初始化本位币及汇率表
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
		// Currency and exchange-rate table come from the header org. The exchange rate itself is
		// not looked up here, unlike in afterCopyData.
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}
		// 业务日期
		Date bizDate = (Date) this.getModel().getValue("biztime");
		// 汇率日期默认取业务日期
		this.getModel().setValue("exratedate", bizDate);

		// Each existing row's settlement org is set to the business org's company.
		if (bizOrg != null) {
			Object settleOrgId = getCompanyByOrg((Long) bizOrg.getPkValue());
			int entryRowCount = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				initSettleOrgDefaultValue(settleOrgId, i);
			}
		}

		this.setOutWareHouse();
		
		
		//设置结算方式默认值为空
		this.initSettleType();	
		
	}
	
	private void setOutWareHouse() {
		// Shows the outgoing warehouse and location columns only when the inventory scheme exists
		// and has isoutupdate on.
		DynamicObject invscheme = (DynamicObject)this.getModel().getValue("invscheme");
		if(invscheme != null) {
			boolean isoutupdate = invscheme.getBoolean("isoutupdate");
			this.getView().setVisible(isoutupdate, "outwarehouse","outlocation");
			if(isoutupdate) {
				int count = this.getModel().getEntryRowCount("billentry");
				for(int i=0;i<count;i++) {
					DynamicObject outwarehouse = (DynamicObject)this.getModel().getValue("outwarehouse",i);
	                // 调出仓库为空或未启用库位时，调出库位不可编辑
					if (outwarehouse == null || !outwarehouse.getBoolean("isopenlocation")) {
	                     this.getView().setEnable(false, i,"outlocation");
					}
				}
			}
		}else {
			this.getView().setVisible(false, "outwarehouse","outlocation");
		}
	}
	
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		IDataModel dataModel = this.getView().getModel();
		// Only the first row's source entity is checked. When it is "mal_returnreq", adding rows
		// is disabled.
		Object srcBillEntity = dataModel.getValue("srcbillentity", 0);
		if ("mal_returnreq".equals(srcBillEntity)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "addrow" });
		}

		this.setOutWareHouse();
	}
	
	
	private void initSettleType() {
		this.getModel().setValue("settletype", null);		
	}
	
	/**
	 * 复制单据后处理
	 *
	 * @param e
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		// A copied bill re-derives currency and exchange-rate table from its org, and the rate
		// date from its business date, before the rate is looked up again.
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}
		// 业务日期
		Date bizDate = (Date) this.getModel().getValue("biztime");
		// 汇率日期默认取业务日期
		model.setValue("exratedate", bizDate);

		this.changeExchangeRate();
		SetValueForBotpWBHelper.purInAfterCopyData(model);
		// 按汇率重新计算
		this.getAlgorithm().calByChange("exchangerate");
	}
	
	/** 
	 * 设置分录结算组织
	 * @param settleOrgId
	 * @param rowIndex
	 */
	private void initSettleOrgDefaultValue(Object settleOrgId, int rowIndex) {
	    this.getModel().setValue("entrysettleorg", settleOrgId, rowIndex);
	}

	/** 
	 * @Title: changeExchangeRate 
	 * @Description: 汇率变动
	 			根据汇率表、结算币别和本位币查找对应的汇率
	 */
	private void changeExchangeRate() {
		IDataModel model = this.getModel();
		DynamicObject currency = (DynamicObject) model.getValue("currency"); // 本位币
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency"); // 结算币别
		Date exrateDate = (Date) model.getValue("exratedate"); // 汇率日期
		DynamicObject exratetable = (DynamicObject) this.getModel().getValue("exratetable"); // 汇率表
		Long exrateTableId = exratetable == null ? null : exratetable.getLong("id");
		boolean calByChange = true;

		// A lookup is attempted only when base currency, settlement currency and exchange-rate
		// table are all set.
		if (currency != null && settleCurrency != null && exrateTableId != null) {
			// Equal currencies fix the rate at 1 and lock the field.
			if (currency.getPkValue().equals(settleCurrency.getPkValue())) {
				model.setValue("exchangerate", new BigDecimal(1));
				this.getView().setEnable(Boolean.FALSE, new String[] { "exchangerate" });
			} else {
				// Passes the settlement currency first and the base currency second, for the rate
				// date.
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId,
						settleCurrency.getLong("id"), currency.getLong("id"), exrateDate);
				// When no rate is found, the table, date and rate are cleared, a tip is shown, and
				// automatic recalculation is turned off.
				if (exchangeRate == null) {
					calByChange = false;
					this.setValue("exratetable", null, false);
					this.setValue("exratedate", null, false);
					this.setValue("exchangerate", null, false);

					String msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新", "OmCmplInBillEditPlugin_11", "scmc-mm-mdc"),
							currency.get("name"), settleCurrency.get("name"));
					ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null,
							3, null, null, null, this);
				} else {
					model.setValue("exchangerate", exchangeRate);
				}
				this.getView().setEnable(Boolean.TRUE, new String[] { "exchangerate" });
			}
		} else {
			// When inputs are missing, the same fields are cleared. The message names both
			// currencies only when both are set.
			calByChange = false;
			this.setValue("exratetable", null, false);
			this.setValue("exratedate", null, false);
			this.setValue("exchangerate", null, false);

			if (currency != null && settleCurrency != null) {
				String msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新", "OmCmplInBillEditPlugin_11", "scmc-mm-mdc"),
						currency.get("name"), settleCurrency.get("name"));
				ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null,
						3, null, null, null, this);
			} else {
				ErrorCodeHelper.showErrorCode(
						ResManager.loadKDString("系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率！", "OmCmplInBillEditPlugin_5", "scmc-mm-mdc"), "n", "tip", null, null,
						3, null, null, null, this);
			}
		}
		// Stores the outcome on the form so propertyChanged can skip or run the tax recalculation
		// on this and later changes.
		this.getView().getFormShowParameter().setCustomParam("calByChange", calByChange);
	}
	
	/**
	 * 结算币别
	 */
	private void changeSettleCurrency() {
		// 联动change汇率
		this.changeExchangeRate();
	}

	/**
	 * 修改业务组织，修正结算组织
	 * @param bizOrg
	 */
	private void change4BizOrg(DynamicObject bizOrg) {
	    int entryRowCount = this.getModel().getEntryRowCount("billentry");
	    // Clearing the business org clears every row's settlement org. Otherwise every row gets
	    // the org's company.
	    if (bizOrg == null) {
	        for (int i = 0; i < entryRowCount; i++) {
	            this.getModel().setValue("entrysettleorg", null, i);
	        }
	    } else {
	    	Object settleOrgId = getCompanyByOrg((Long) bizOrg.getPkValue());
	        for (int i = 0; i < entryRowCount; i++) {
	            initSettleOrgDefaultValue(settleOrgId, i);
	        }
	    }
	}
	
	/**
	 * 货主组织的值改变，并且货权类型为bos_org时，货权取默认货主
	 */
	private void changeEntryReqOrg(DynamicObject newValue, int rowIndex) {
		IDataModel model = this.getModel();
		String type = (String) model.getValue("ownertype", rowIndex);
		// Only rows whose owner type is "bos_org" take the default owner from the inventory scheme
		// service. Other owner types keep their owner.
		if ("bos_org".equals(type)) {
			Object defalutOwner = getInvSchemeService().getDefalutOwner(type, rowIndex);
			model.setValue("owner", defalutOwner, rowIndex);
		}
	}
	
	
	/** 
	 * @Title: changeDiscountAmount 
	 * @Description: 处理单位折扣额
	 * @param fieldName
	 * @param oldValue
	 * @param discountAmount
	 * @param rowIndex
	 */
	private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean)model.getValue("istax");
		BigDecimal amoutAndTax = BigDecimal.ZERO;
		// The allowed upper bound is the tax-inclusive row amount when istax is on, and the plain
		// amount otherwise.
		if(isTax) {
			amoutAndTax = (BigDecimal)model.getValue("amountandtax", rowIndex);
		}else {
			amoutAndTax = (BigDecimal)model.getValue("amount", rowIndex);
		}
		// A discount amount below zero or above that bound is restored to oldValue with a tip. For
		// example, with amount 100, a value of 120 or -1 is rejected.
		if (discountAmount.compareTo(amoutAndTax) > 0 || discountAmount.compareTo(BigDecimal.ZERO) < 0) {
			model.setValue("discountamount", oldValue, rowIndex);
			this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
		}
	
	}
	
	/** 
	 * @Title: changeTaxMount 
	 * @Description: 处理税额
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex void
	 */
	private void changeTaxMount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		
		// The check applies only to tax-inclusive bills. It reads the current taxamount from the
		// model rather than from newValue.
		boolean isTax = (boolean)model.getValue("istax");
		BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
		// Tax must be between 0 and the tax-inclusive total. For example, with a total of 113, a
		// tax of 120 is restored to its old value.
		boolean taxAmountCheck = isTax && ((taxAmount.compareTo(amountAndTax) > 0) || (taxAmount.compareTo(BigDecimal.ZERO) < 0));
		if (taxAmountCheck) {
			model.setValue("taxamount", oldValue, rowIndex);
			this.getView().showTipNotification(
					ResManager.loadKDString("税额不能小于0且不能大于价税合计", "OmCmplInBillEditPlugin_6", "scmc-mm-mdc"));
			return;
		}
	}
	
	
	
	/** 
	 * @Title: initCurrencyAndExrateTable 
	 * @Description: 初始化本位币、汇率表
	 		根据组织去找币别、汇率表
	 * @param orgId void
	 */
	private void initCurrencyAndExrateTable(Long orgId) {
		IDataModel model = this.getModel();
		// An empty org, or no currency map for it, clears both the currency and the exchange-rate
		// table.
		if(orgId==null) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		if(map ==null ) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		// The helper's map is read under "baseCurrencyID" and "exchangeRateTableID".
		model.setValue("currency", map.get("baseCurrencyID"));
		Object exRateTableId = map.get("exchangeRateTableID");
		model.setValue("exratetable", exRateTableId);
	}

	/** 
	 * @Title: initNewEntry 
	 * @Description: 初始化新增行：结算组织、供应商信息及累计数量字段
	 * @param rowIndex
	 * @param invoiceSupplier
	 * @param receivingSupplier
	 * @param deliverSupplier
	 */
	private void initNewEntry(int rowIndex, DynamicObject invoiceSupplier, DynamicObject receivingSupplier, DynamicObject deliverSupplier) {
		// 如果存在业务组织，设置结算组织
		this.setSettleOrg(rowIndex);
		// 给当前行的供应商默认主供应商
		this.setDefaultSupplierInfo(invoiceSupplier, receivingSupplier, deliverSupplier,rowIndex);
		// 累计退货量等字段清空
		setDefaultQty(rowIndex);
	}
	
	/** 
	 * @Title: setSettleOrg 
	 * @Description: 设置结算组织默认值
	 * @param rowIndex void
	 */
	private void setSettleOrg(int rowIndex) {
		// A row's settlement org is set only when there is a business org and a company can be
		// found for it.
		DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
		if (bizOrg != null) {
		    Object settleOrgId =getCompanyByOrg((Long) bizOrg.getPkValue());
			if (settleOrgId != null) {
				this.getModel().setValue("bizorg", bizOrg, rowIndex);
				this.initSettleOrgDefaultValue(settleOrgId, rowIndex);
			}
		}
	}
	
	/** 
	 * @Title: setDefaultQty 
	 * @Description: 累计退货量等字段置空
	 * @param rowIndex void
	 */
	private void setDefaultQty(int rowIndex) {
		// New rows start with empty return and pricing totals, so these running quantities begin
		// from nothing.
		IDataModel bill = this.getModel();
		// 累计退货量
		bill.setValue("returnbaseqty", null, rowIndex);
		// 累计退货数量
		bill.setValue("returnqty", null, rowIndex);
		// 剩余可退数量
		bill.setValue("remainreturnqty", null, rowIndex);
		// 剩余可退基本数量
		bill.setValue("remainreturnbaseqty", null, rowIndex);
		// 累计计价量
		bill.setValue("joinpriceqty", null, rowIndex);
		// 剩余可计价量
		bill.setValue("remainjoinpriceqty", null, rowIndex);
	}
	
	
	/** 
	 * @Title: setDefaultSupplierInfo 
	 * @Description: 设置默认供应商信息
			供货方，开票方，收货方取供应商上的默认值，没有则为空。
	 * @param invoiceSupplier
	 * @param receivingSupplier
	 * @param deliverSupplier
	 * @param rowIndex
	 */
	private void setDefaultSupplierInfo(DynamicObject invoiceSupplier, DynamicObject receivingSupplier, DynamicObject deliverSupplier,int rowIndex) {
		// Each role takes the matching sub-supplier from the header supplier, or stays empty when
		// there is none.
		this.getModel().setValue("providersupplier", deliverSupplier == null ? null : deliverSupplier.getPkValue(), rowIndex);
		this.getModel().setValue("invoicesupplier", invoiceSupplier == null ? null : invoiceSupplier.getPkValue(), rowIndex);
		this.getModel().setValue("receivesupplier", receivingSupplier == null ? null : receivingSupplier.getPkValue(), rowIndex);
	}
	
	/**
	 * 处理含税单价
	 * @param rowIndex
	 * @param newValue
	 * @param oldValue
	 */
	protected void changePriceAndTax(int rowIndex, Object newValue, Object oldValue) {
		IDataModel model = this.getModel();
		// 折扣方式
		String discountType = (String) model.getValue("discounttype", rowIndex);
		// 单位折扣（率）
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);

		// The check applies only in unit-discount mode with a discount value present.
		if (discountRate == null || !DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			return;
		}
		// 折扣方式为单位折扣额时，含税单价不能小于单位折扣（额）
		BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
		// The tax-inclusive price must not fall below the unit discount. For example, with
		// discount 3, a new price of 2.5 is restored to oldValue.
		if (priceAndTax != null && discountRate !=null && priceAndTax.compareTo(discountRate) < 0) {
			model.setValue("priceandtax", oldValue, rowIndex);
			this.getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，含税单价不能小于单位折扣额", "OmCmplInBillEditPlugin_7", "scmc-mm-mdc"));
			return;
		}
	}
	

	/**
	 * 处理实际单价
	 * @param rowIndex
	 * @param newValue
	 * @param oldValue
	 */
	protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		// The actual price must not exceed the price. For example, with price 10, an actual price
		// of 12 is restored with a tip.
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			model.setValue("actualprice", oldValue, rowIndex);
			this.getView().showTipNotification(ResManager.loadKDString("实际单价不能大于单价", "OmCmplInBillEditPlugin_8", "scmc-mm-mdc"));
			return;
		}

		// 给当前行的折扣方式默认单位折扣
		this.setDefaultDiscountType(rowIndex);

	}
	
	/**
	 * 处理实际含税单价
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		// Same rule against the tax-inclusive price. The old value is restored through the
		// inherited setValue with false.
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			this.setValue("actualtaxprice", oldValue, rowIndex, false);
			this.getView().showTipNotification(ResManager.loadKDString("实际含税单价不能大于含税单价", "OmCmplInBillEditPlugin_9", "scmc-mm-mdc"));
			return;
		}

		// 给当前行的折扣方式默认单位折扣
		this.setDefaultDiscountType(rowIndex);

	}
	
	/**
	 * 设置折扣方式
	 * @param i
	 */
	private void setDefaultDiscountType(int i) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 折扣方式（默认 单位折扣额）
		// 如果折扣方式为空按默认的来，如果不为空按原始的值
		String discountType = (String) model.getValue("discounttype", i);
		// Only an empty or empty-enum discount type is replaced. The write is wrapped in
		// beginInit/endInit, and the grid cell is refreshed afterwards.
		if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			model.beginInit();
			model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
			model.endInit();
			BillViewHelper.updateViewField(this.getView(), i, "discounttype", new String[] {});
			view.setEnable(Boolean.TRUE, i, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, i, new String[] { "discountamount" });
		}
	}
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel bill = this.getModel();
		BillModel billModel = (BillModel)bill;
		boolean isFromWebApi = billModel.isFromWebApi(); // 是否来源于webapi导入
		// Only imports that come through the web API are adjusted here. Other imports keep what
		// the base import produced.
		if(!isFromWebApi) {
			return;
		}
		
		DynamicObject bizOrg = (DynamicObject)bill.getValue("bizorg");
		if(bizOrg == null) {
			return;
		}
		Map<String, Object> sourceData = e.getSourceData();
		@SuppressWarnings("unchecked")
		Map<String, Object> bizDept = (Map<String, Object>)sourceData.get("bizdept");
		// If the source data names no department, or only a blank number, the department is
		// derived from the business org in the same way as changeBizDept.
		if(bizDept == null || StringUtils.isBlank((String)bizDept.get("number"))) {
			Long bizOrgId = (Long)bizOrg.getPkValue();
			this.changeBizDept(bizOrgId); // 若未指定部门、或编码为空，则按业务组织取部门
		}
		// 处理null情况
		Object entryObj = sourceData.get("billentry");
		// Entry fields are cleared on the row of each imported entry that lacks the matching key.
		if (entryObj instanceof JSONArray) {
			JSONArray entry = (JSONArray) sourceData.get("billentry");
			// The JSON array index is used directly as the grid row index, so the imported rows
			// must line up with the bill rows in order.
			for (int row = 0; row < entry.size(); row++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) entry.get(row);
				Object reqOrg = map.get("entryreqorg");
				if (reqOrg == null) {
					bill.setValue("entryreqorg", null, row);
				}
				Object settleOrg = map.get("entrysettleorg");
				if (settleOrg == null) {
					bill.setValue("entrysettleorg", null, row);
				}
				Object owner = map.get("owner");
				if (owner == null) {
					bill.setValue("owner", null, row);
				}
				Object keeper = map.get("keeper");
				if (keeper == null) {
					bill.setValue("keeper", null, row);
				}
				Object outOwner = map.get("outowner");
				if (outOwner == null) {
					this.getModel().setValue("outowner", null, row);
				}
				Object outKeeper = map.get("outkeeper");
				if (outKeeper == null) {
					bill.setValue("outkeeper", null, row);
				}
				Object invType = map.get("invtype");
				if (invType == null) {
					bill.setValue("invtype", null, row);
				}

				Object outInvType = map.get("outinvtype");
				if (outInvType == null) {
					bill.setValue("outinvtype", null, row);
				}
			}
		} else {
			// When the billentry data is not a JSON array, the import defaults are applied by the
			// shared helper instead.
			SetValueForBotpWBHelper.purInSetValueByWabApi(bill);
		}
	}
	
	/**
	 * 设置头字段的是否可用
	 */
	@Override
	protected void setHeadEnable() {
		super.setHeadEnable();
		IFormView view = this.getView();
		DynamicObject bill = this.getBill();
		// 本位币
		DynamicObject currency = bill.getDynamicObject("currency");
		// 结算本位币
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency"); // 结算币别
		boolean isEnable = false;
		// The exchange rate is editable unless both currencies are set and equal. For example, the
		// same currency twice locks it at its fixed rate of 1.
		if (currency == null || settleCurrency == null) {
			isEnable = true;
		} else if (!currency.getPkValue().equals(settleCurrency.getPkValue())) {
			isEnable = true;
		}
		view.setEnable(isEnable, new String[] { "exchangerate" });
	}
	
	
	/**
	 * 设置单据头字段的可用状态
	 */
	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
		// Bills drawn from a source lock the source-bound header fields. Otherwise only supplier
		// is re-enabled, and the other fields keep what the parent set.
		if (isDraw) {//不可修改
			view.setEnable(Boolean.FALSE, new String[] { "billtype", "settlecurrency", "bizorg", "supplier", "exchangerate", "exratetable","transactepath"});
		} else {
			view.setEnable(Boolean.TRUE, new String[] { "supplier"});
		}
		
	}
	
	/**
	 * 设置分录行列表字段的状态
	 */
	@Override
	protected void setBillEntryEnable(RowDataEntity entry) {
		super.setBillEntryEnable(entry);
		DynamicObject bill = this.getBill();
		IFormView view = this.getView();
		int index = entry.getRowIndex();
		
		boolean isTax = bill.getBoolean("istax");
		// Row enablement starts from the header tax flag and the row's gift flag, then locks the
		// discount fields when the discount type is the empty enum value.
		this.initPriceField(isTax, index);

		// 折扣方式
		String discountType = (String) this.getModel().getValue("discounttype", index);
		
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(Boolean.FALSE, index, new String[] { "discountrate" });
			view.setEnable(Boolean.FALSE, index, new String[] { "discountamount" });
		}
		
		String keeperType = entry.getDataEntity().getString("keepertype");
	    if (keeperType != null) {
	        // Keeper is editable only when its type is supplier or customer, matched without
	        // regard to case. The enable call has no row index, so it applies to the keeper field
	        // as a whole.
	        boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(keeperType) || "bd_customer".equalsIgnoreCase(keeperType);
	        view.setEnable(Boolean.valueOf(isAccountOrg), new String[] { "keeper" });
	    }
	    String outKeeperType = entry.getDataEntity().getString("outkeepertype");
	    if (outKeeperType != null) {
	        boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(outKeeperType) || "bd_customer".equalsIgnoreCase(outKeeperType);
	        view.setEnable(Boolean.valueOf(isAccountOrg), new String[] { "outkeeper" });
	    }
		
	}

	
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);
		if (isDraw) {
			IFormView view = this.getView();
			int index = row.getRowIndex();
			// Rows drawn from a source lock these fields. Rows whose header source entity is
			// "im_purinbill" also lock lot number and dates.
			view.setEnable(Boolean.FALSE, index, new String[] { "ispresent", "model", "unit", "ownertype", "owner",
					"entrysettleorg", "taxrate", "discounttype", "discountrate" });
			IDataModel dataModel = view.getModel();
			Object srcbillentity = dataModel.getValue("srcbillentity");
			if ("im_purinbill".equals(srcbillentity)) { // 源单为采购入库单时禁控
				view.setEnable(Boolean.FALSE, index, new String[] { "lotnumber", "producedate", "expirydate"});
			}
		}
	}
	
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// Only rows that already have a saved id can have been back-flushed, so new rows are
		// skipped.
		int[] rowIndexs = e.getRowIndexs();
		Set<Long> entryIds = new HashSet<Long>(16);
		for(int rowIndex : rowIndexs) {
			DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
			Long entryId = entry.getLong("id");
			if(MDCDyObjUtil.isNotEmptyId(entryId)) {
				entryIds.add(entryId);
			}
		}
		
		if(!entryIds.isEmpty()) {
			Map<Long, Map<String, Object>> dataMap = this.getOutDataMap(entryIds);
			List<String> errMsgLs = new ArrayList<String>(16);
			// Each blocked row is reported with its 1-based row number and the number of the
			// outgoing bill that references it.
			for(int rowIndex : rowIndexs) {
				DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
				Long entryId = entry.getLong("id");
				if(MDCDyObjUtil.isNotEmptyId(entryId)) {
					Map<String, Object> data = dataMap.get(entryId);
					if(data != null) {
						String msg = String.format(ResManager.loadKDString("第[%1$s]行分录，已经倒冲,倒冲领料单编号[%2$s]，不允许删除", "OmCmplInBillEditPlugin_12", "scmc-mm-mdc"), (rowIndex + 1),
								data.get("outBillNo"));
						errMsgLs.add(msg);
					}
				}
			}
			
			// If any selected row is blocked, the whole deletion is cancelled, including rows that
			// could have been deleted.
			if(!errMsgLs.isEmpty()) {
				StringBuilder errSb = new StringBuilder();
				for(String errMsg : errMsgLs) {
					errSb.append(errMsg).append("\n");
				}
				this.getView().showTipNotification(errSb.toString());
				e.setCancel(true);
			}
		}
		
	}
	
	/**
	 * 查询由分录倒冲生成的领料单，按源分录ID归集
	 * @param entryIds
	 * @return
	 */
	private Map<Long, Map<String, Object>> getOutDataMap(Set<Long> entryIds) {
		Map<Long, Map<String, Object>> dataMap = new HashMap<Long, Map<String, Object>>(16);
		String algoKey = "query-im_mdc_omoutbill";
		// Finds outgoing bills whose rows name one of these entries as their source entry.
		QFilter filter = new QFilter("billentry.srcbillentryid","in",entryIds);
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omoutbill",
				"id,billno,billentry.srcbillentryid",
				new QFilter[] { filter },"");
		try {
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> data = new HashMap<String, Object>(16);
				Long outBillId = row.getLong("id");
				String billNo = row.getString("billno");
				Long srcbillentryid = row.getLong("billentry.srcbillentryid");
				data.put("outBillId", outBillId);
				data.put("outBillNo", billNo);
				// Results are keyed by source entry id. If several outgoing bills reference the
				// same entry, the last one read is kept.
				dataMap.put(srcbillentryid, data);
			}
		}finally {
			// The DataSet is closed in finally even when reading fails.
			if(dataSet != null) {
				dataSet.close();
			}
		}
		return dataMap;
	}
	
	/**
	 * after bind data
	 * 
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Locking on bind happens only while billstatus is "A". Other statuses rely on the draw
		// and entry enablement rules.
		if ("A".equals(this.getModel().getValue("billstatus"))) {
			this.lockBfRow();
		}
		this.setOutWareHouse();
	}
	
	//锁定已倒冲的分录行
	private void lockBfRow() {
		Set<Long> entryIds = new HashSet<Long>(16);
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");
		for(DynamicObject entry : entryColl) {
			Long entryId = entry.getLong("id");
			// Collects the ids of all saved rows. When there are none, no query is made and
			// nothing is locked.
			if(MDCDyObjUtil.isNotEmptyId(entryId)) {
				entryIds.add(entryId);
			}
		}
		
		if(!entryIds.isEmpty()) {
			// Fields that become read-only on a back-flushed row. They cover material, quantity,
			// storage, ownership, pricing and supplier data.
			List<String> lockFields = new ArrayList<String>(16);
			lockFields.add("material");
			lockFields.add("qualitystatus");
			lockFields.add("unit");
			lockFields.add("qty");
			lockFields.add("ecostcenter");
			lockFields.add("producedate");
			lockFields.add("expirydate");
			lockFields.add("receivedate");
			lockFields.add("warehouse");
			lockFields.add("location");
			lockFields.add("outwarehouse");
			lockFields.add("outlocation");
			lockFields.add("invtype");
			lockFields.add("invstatus");
			lockFields.add("owner");
			lockFields.add("keeper");
			lockFields.add("entrysettleorg");
			lockFields.add("producedept");
			lockFields.add("outinvtype");
			lockFields.add("outinvstatus");
			lockFields.add("outowner");
			lockFields.add("outkeeper");
			lockFields.add("project");
			lockFields.add("ispresent");
			lockFields.add("taxrateid");
			lockFields.add("taxrate");
			lockFields.add("price");
			lockFields.add("priceandtax");
			lockFields.add("discounttype");
			lockFields.add("discountrate");
			lockFields.add("actualprice");
			lockFields.add("actualtaxprice");
			lockFields.add("discountamount");
			lockFields.add("amount");
			lockFields.add("taxamount");
			lockFields.add("amountandtax");
			lockFields.add("providersupplier");
			lockFields.add("invoicesupplier");
			lockFields.add("receivesupplier");
			lockFields.add("provideraddress");
			lockFields.add("providerlinkman");
			lockFields.add("entrycomment");
			
			
			
			Map<Long, Map<String, Object>> dataMap = this.getOutDataMap(entryIds);
			for(DynamicObject entry : entryColl) {
				Long entryId = entry.getLong("id");
				if(MDCDyObjUtil.isNotEmptyId(entryId)) {
					Map<String, Object> data = dataMap.get(entryId);
					if(data != null) {
						int seq = entry.getInt("seq");
						// The grid row index is taken as seq minus 1, which assumes seq numbers
						// start at 1 and follow the grid order.
						this.getView().setEnable(Boolean.valueOf(false), seq-1, lockFields.toArray(new String[0]));
					}
				}
			}
		}
	}
}
