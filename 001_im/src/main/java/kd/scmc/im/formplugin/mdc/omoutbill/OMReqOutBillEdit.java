/*
 * Links each entry row of this outbound-type bill to an outsourced order entry (om_mftorder) and
 * its component list (om_mftstock), and keeps row editability and default organisations in step
 * with the data. A row gets linked either by typing an order number and entry sequence, which
 * propertyChanged passes to setOrderInfo, or by clicking the order field, which opens a
 * multi-select order list whose closedCallBack fills the selected row and inserts further rows. F7
 * pickers for warehouse, business org and unit are narrowed by the bill's inventory org and the
 * row's material. Page-cache flags shared between handlers suppress change handling during
 * programmatic updates and decide when a row is marked as manually added.
 */
package kd.scmc.im.formplugin.mdc.omoutbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.utils.MeasureUnitUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Acts as the bill's form plugin and also as its own click, F7 and hyperlink listener, so one
 * instance handles the order-number field, the pickers and the order hyperlink.
 */
public class OMReqOutBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener, ClickListener {

	private static Log logger =
			LogFactory.getLog(OMReqOutBillEdit.class);
	
	public static final String KEY_QTY = "qty";

	public static final String KEY_BIZTYPR = "biztype";

	public static final String KEY_MANUBILL = "manubill";

	public static final String KEY_MANUBILLID = "manubillid";

	public static final String KEY_MANUENTRY = "manuentry";

	public static final String KEY_MANUENTRYID = "manuentryid";

	public static final String KEY_OPERATION = "operation";

	public static final String KEY_OPERATIONID = "operationid";

	public static final String ENTITY_ORG = "bos_org";

	public static final String ENTITY_CUSTOMER = "bd_customer";

	public static final String ENTITY_SUPPLIER = "bd_supplier";

	public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";

	public static final String ENTITYID_MANUFACTUREBILL = "om_mftorder";

	public static final String ENTITYID_STOCKBILL = "om_mftstock";

	public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";

	public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";

	public static final String KEY_WAREHOUSE = "warehouse";

	public static final String KEY_ORG = "org";

	public static final String KEY_BIZORG = "bizorg";

	public static final String KEY_ENTRY = "billentry";

	/**
	 * Name of the entry collection on the outsourced order entity; setOrderInfo walks the loaded
	 * order's rows through it.
	 */
	public static final String KEY_MANUFACTUREBILLENTRY = "treeentryentity";

	public String isinital = "false";
	
	private static final String KEY_BOS_ORG = "bos_org";
	
	public void initialize() {
		super.initialize();
	}

	/**
	 * Registers this plugin as click listener on the order-number text field, so click() opens the
	 * order list, and as F7 listener on the unit and business-org fields.
	 */
	public void registerListener(EventObject e) {
		TextEdit manuBill = (TextEdit) this.getView().getControl(KEY_MANUBILL);
		manuBill.addClickListener(this);
		UnitEdit unitEdit = (UnitEdit) this.getView().getControl("unit");
		unitEdit.addBeforeF7SelectListener(this);
		BasedataEdit orgEdit = (BasedataEdit) this.getView().getControl(KEY_BIZORG);
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (StringUtils.equals(KEY_WAREHOUSE, fieldKey)) {
			DynamicObject org = (DynamicObject) getModel().getValue(KEY_ORG);
			if (org == null) {
				getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "OMReqOutBillEdit_0", "scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
			// Limits the warehouse picker to the ids WarehouseHelper returns for the chosen
			// inventory org.
			Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) org.getPkValue());
			QFilter qfilter = new QFilter("id", "in", warehouseids);
			showParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if (StringUtils.equals(KEY_BIZORG, fieldKey)) {
			DynamicObject supplyOrg = (DynamicObject) getModel().getValue(KEY_ORG);
			if (supplyOrg == null) {
				getView().showTipNotification(ResManager.loadKDString("请先录入库存组织!", "OMReqOutBillEdit_1", "scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
			// Candidate business orgs come from the same getFromOrgs call with codes "05" and "04"
			// that afterBindData uses to pick the default, so the default is always one of the
			// pickable orgs when that list is not empty.
			List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05",
					(Long) supplyOrg.getPkValue(), "04", true);
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
			return;
		} else if (StringUtils.equals("unit", fieldKey)) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRY);
			if (entryGrid.getSelectRows().length == 0) {
				getView().showMessage(ResManager.loadKDString("未选中分录。", "OMReqOutBillEdit_2", "scmc-mm-mdc"));
				e.setCancel(true);
				return;
			} else {
				// Only the first selected row's material is used, even when several rows are
				// selected.
				int rowIndex = entryGrid.getSelectRows()[0];
				DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
				DynamicObject[] ids = MeasureUnitUtils.getMeasureUnit(material.getLong("id"));
				ArrayList<Long> idList = new ArrayList<>();
				if (ids != null && ids.length > 0) {
					for (int i = 0; i < ids.length; i++) {
						idList.add(ids[i].getDynamicObject("measureunitid").getLong("id"));
					}
				}
				// This only widens id-in filters that are already on the picker: the material's
				// unit ids are appended to each such filter's value list, so a filter holding [10]
				// with units 20 and 30 ends up allowing 10, 20 and 30; if no such filter exists,
				// the picker is left as it was.
				if (CollectionUtils.isNotEmpty(idList)) {
					List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
					List<QFilter> collect = qFilters.stream()
							.filter(var -> "in".equals(var.getCP()) && "id".equals(var.getProperty()))
							.collect(Collectors.toList());
					for (QFilter qFilter : collect) {
						ArrayList value = (ArrayList) qFilter.getValue();
						value.addAll(idList);
					}
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String key = e.getProperty().getName();
		// afterCreateNewData sets this flag to "true" while it fills defaults, so the setValue
		// calls it makes do not run the handlers below.
		Object value = getPageCache().get("isIgnoreChangeListener");
		if("true".equals(value)) {
			return;
		}
		Object newValue = e.getChangeSet()[0].getNewValue();
		// A new inventory scheme can change the keeper types on the rows, so the keeper columns'
		// editability is re-evaluated.
		if ("invscheme".equals(key)) {
			initEntryKeeper();
		}

		// Locks the material-version column when the material is cleared or its master does not
		// enable versions; it never unlocks it here, since setEnableByMaterial does that after
		// operations.
		if ("materialmasterid".equals(key) || "material".equals(key)) {
			DynamicObject value2 = (DynamicObject) getModel().getValue("material");
			DynamicObjectCollection invbillentry = (DynamicObjectCollection) getModel().getValue(KEY_ENTRY);
			if(value2 == null) {
				getView().setEnable(false, invbillentry.size()-1, "mversion");
				return;
			}
			DynamicObject masterId = value2.getDynamicObject("masterid");
			if(masterId == null) {
				return;
			}
			boolean b = masterId.getBoolean("isenablematerialversion");
			if(!b) {
				getView().setEnable(false, invbillentry.size()-1, "mversion");
			}
		}
		// All handlers below act on the row that raised the change.
		ChangeData cd = e.getChangeSet()[0];
		int rowIndex = cd.getRowIndex();
		DynamicObject entryDyn = getModel().getEntryRowEntity(KEY_ENTRY, rowIndex);
		// A blank order number clears every link field on the row; otherwise setOrderInfo looks
		// the order up, and a non-empty result means it failed, so the message is shown and the
		// old value is put back.
		if (KEY_MANUBILL.equals(key)) {
			String orderno = (String) getModel().getValue(KEY_MANUBILL, rowIndex);
			if (StringUtils.isBlank(orderno)) {
				getModel().setValue(KEY_MANUBILL, null, rowIndex);
				getModel().setValue(KEY_MANUBILLID, null, rowIndex);
				getModel().setValue(KEY_MANUENTRYID, null, rowIndex);
				getModel().setValue("srcbillnumber", null, rowIndex);
				getModel().setValue("mainbillnumber", null, rowIndex);
				getModel().setValue("mainbillid", null, rowIndex);
				getModel().setValue("mainbillentity", null, rowIndex);
				getModel().setValue(KEY_MANUENTRY, null, rowIndex);
			} else {
				String manuentry = (String) getModel().getValue(KEY_MANUENTRY, rowIndex);
				String strReturn = setOrderInfo(rowIndex, orderno, manuentry);
				if (!StringUtils.isBlank(strReturn)) {
					getView().showTipNotification(strReturn);
					getModel().setValue(key, cd.getOldValue());
				} else {
					this.setIsRework(entryDyn);
				}

			}
			// Resets the shared flag after the setValue calls made inside setOrderInfo, so later
			// edits run these handlers again.
			getPageCache().put("isIgnoreChangeListener", "false");
		}

		if (KEY_MANUENTRY.equals(key)) {
			// closedCallBack writes "false" here before it fills rows; when the flag is "true", a
			// sequence change is accepted without looking the order up again.
			String isIgnoreEntrySeqChange = getPageCache().get("isIgnoreEntrySeqChange");
			if (!"true".equals(isIgnoreEntrySeqChange)) {
				String orderno = (String) getModel().getValue(KEY_MANUBILL, rowIndex);
				Object manuentry = getModel().getValue(KEY_MANUENTRY, rowIndex);
				String strReturn = setOrderInfo(rowIndex, orderno, (String) manuentry);
				if (!StringUtils.isBlank(strReturn)) {
					getView().showTipNotification(strReturn);
					getModel().setValue(key, cd.getOldValue());
				} else {
					this.setIsRework(entryDyn);
				}

			}
			getPageCache().put("isIgnoreChangeListener", "false");
		}

		// The page cache holds the operation number last chosen from the procedure list, so typed
		// text that differs is replaced by that number, and with nothing cached the id is cleared.
		if (KEY_OPERATION.equals(key)) {
			if ("".equals(newValue) || newValue == null) {
				getModel().setValue(KEY_OPERATIONID, null, rowIndex);
			}
			if (getPageCache().get(KEY_OPERATION) == null) {
				getModel().setValue(KEY_OPERATIONID, null, rowIndex);
			} else {
				String str = getPageCache().get(KEY_OPERATION);
				if (newValue != null && !newValue.toString().equals(str)) {
					getModel().setValue(KEY_OPERATION, str, rowIndex);
				}
			}
		}
		
		// Copies owner and keeper types from the scheme's out-type table entry whose out type
		// matches this row's type, and only when both are non-empty; if several entries match, the
		// last one wins.
		if ("outinvtype".equals(key)) {
			Object outinvType = getModel().getValue("outinvtype", rowIndex);
			Long outinvTypeId = getDyObjId(outinvType);
			DynamicObject invScheme = (DynamicObject) getModel().getValue("invscheme");
			DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
			for (DynamicObject dyn : outInvTypeEntry) {
				Object outinvtype = dyn.get("outinvtype");
				Long dyObjId = getDyObjId(outinvtype);
				String outOwnerType = dyn.getString("outownertype1");
				String outKeeperType = dyn.getString("outkeepertype1");
				if(dyObjId == null) {
					continue;
				}
				if(dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType) ) {
					getModel().setValue("outownertype", outOwnerType, rowIndex);
					getModel().setValue("outkeepertype", outKeeperType, rowIndex);
				}
			}
		}
		// A material change can change whether the linked order row is rework, so the flag is
		// recomputed.
		if ("material".equals(key)) {
			this.setIsRework(entryDyn);
		}
	}

	/**
	 * Accepts either a loaded object or a raw Long id, and returns null for null or any other
	 * type, so callers can compare ids whatever form the field value takes.
	 */
	public static Long getDyObjId(Object dyObj) {
		if (dyObj == null) {
			return null;
		}
		if (dyObj instanceof DynamicObject) {
			return ((DynamicObject) dyObj).getLong("id");
		} else if (dyObj instanceof Long) {
			return (Long) dyObj;
		}
		return null;
	}
	
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control con = (Control) evt.getSource();
		con.getKey();
	}

	/**
	 * Handles the two lists this form opens: the action id "manubill" comes from showBillList and
	 * "operation" comes from the operation picker.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows != null && !rows.isEmpty()) {
				StringBuilder errMessage = new StringBuilder();
				//委外工单分录ids
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRY);
				// Without a selected row, the whole pick is dropped, because the first order entry
				// must land in that row.
				if (entryGrid.getSelectRows().length == 0) { // 未选中分录
					return;
				}
				// 自定义序时簿模态至当前选中行
				int rowIndex = entryGrid.getSelectRows()[0];
				DynamicObjectCollection billentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY);
				List<Object> pkValues = new ArrayList<>();
				// The returned keys are order entry ids, used to query the orders and their
				// component lists.
				rows.forEach(t -> {
					pkValues.add(t.getEntryPrimaryKeyValue());
				});
				// 委外工单分录
				try(DataSet order = QueryServiceHelper.queryDataSet("query_mftorder", ENTITYID_MANUFACTUREBILL,
						"id,billno,treeentryentity.seq as seq,treeentryentity.id as entryid",
						new QFilter[] { new QFilter("treeentryentity.id", QCP.in, pkValues) }, "");
					DataSet stock = QueryServiceHelper.queryDataSet("query_mftstock", ENTITYID_STOCKBILL,
						"billno as stockbillno,billstatus,id as stockid,orderentryid.id", new QFilter[] { new QFilter("orderentryid.id", QCP.in, pkValues) }, "")) {
					//获得相关字段id
					DataSet res = order.join(stock).select(new String[] { "id", "seq", "billno", "stockid", "billstatus", "stockbillno", "entryid" }).on("entryid", "orderentryid.id").finish();
					// res holds order entry fields joined to component-list fields on entryid =
					// orderentryid.id; flag is true until the first usable pick has filled the
					// selected row.
					boolean flag = true;
					// Running newentry and then removing the last row leaves a row carrying the
					// form's default values in tempt, which later picks are cloned from without
					// adding an extra row to the bill.
					getView().invokeOperation("newentry");
					DynamicObject tempt = (DynamicObject) billentry.get(billentry.size() - 1);
					billentry.remove(tempt);
					DynamicObject dynamicObject = new DynamicObject();
					for (int i = 0; i < pkValues.size(); i++) {
						Object o = pkValues.get(i);
						// Each pass filters a fresh copy of res, because reading a DataSet uses it
						// up; only the first joined row for each entry id is used.
						DataSet select = res.copy().where("entryid =" + o);
						if(select.hasNext()) {
							Row next = select.next();
							String stockbillno = next.getString("stockbillno");
							// Entries with no component list or with a list not in status "C" are
							// skipped and reported together after the loop.
							if(StringUtils.isEmpty(stockbillno)){
								errMessage.append(String.format(ResManager.loadKDString("委外工单[%1$s]第[%2$s]行无相应组件清单。", "OMReqOutBillEdit_11", "scmc-mm-mdc"),
										next.getString("billno"), next.get("seq")));
							}else{
								String billstatus = next.getString("billstatus");
								if(!"C".equals(billstatus)){
									errMessage.append(String.format(ResManager.loadKDString("委外工单[%1$s]所对应的组件清单[%2$s]未审核。", "OMReqOutBillEdit_12", "scmc-mm-mdc"),
											next.get("billno"), next.get("stockbillno")));
								}else {
									// The first usable pick overwrites the selected row and later
									// picks are inserted right after it; with row 2 selected and
									// three usable picks, row 2 is filled and clones go to rows 3
									// and 4.
									if (flag) {
										dynamicObject = (DynamicObject) billentry.get(rowIndex);
									} else {
										dynamicObject = (DynamicObject) OrmUtils.clone(tempt, true, true);
									}
									getPageCache().put("isIgnoreEntrySeqChange", "false");
									// Fields are set on the entity directly, which does not run
									// propertyChanged, so the grid is refreshed with updateView
									// once the loop ends.
									dynamicObject.set(KEY_MANUBILL, next.getString("billno"));
									dynamicObject.set(KEY_MANUBILLID, next.get("id"));
									dynamicObject.set(KEY_MANUENTRYID, next.get("entryid"));
									dynamicObject.set(KEY_MANUENTRY, next.get("seq"));
									dynamicObject.set("srcbillnumber", next.get("stockbillno"));
									dynamicObject.set("mainbillnumber", next.get("stockbillno"));
									dynamicObject.set("mainbillid", next.get("stockid"));
									dynamicObject.set("mainbillentity", ENTITYID_STOCKBILL);
									// Inserted clones are not yet reachable through the model by
									// row index, so the rework flag is written on the object
									// itself instead of through setIsRework.
									this.setReWorkByDynamicObject(dynamicObject);
									if (flag) {
										flag = false;
									} else {
										rowIndex += 1;
										billentry.add(rowIndex, dynamicObject);
									}
								}
							}
						}
					}
				}
				this.getView().updateView(KEY_ENTRY);
				if(!StringUtils.isBlank(errMessage)) {
					getView().showTipNotification(errMessage.toString());
				}
			}
		}

		if (KEY_OPERATION.equals(closedCallBackEvent.getActionId())) {
			// 获取工序信息
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows != null && !rows.isEmpty()) { // 工序信息非空时
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRY);
				if (entryGrid.getSelectRows().length == 0) { // 未选中分录
					return;
				}
				int rowIndex = entryGrid.getSelectRows()[0];

				// Only the first selected procedure is used; its number is cached so that the
				// operation branch of propertyChanged can restore it if the text is edited.
				Object pkValue = rows.get(0).getPrimaryKeyValue();
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKPROCEDURE);
				if (obj == null) {
					return;
				}
				getPageCache().put(KEY_OPERATION, obj.getString("number"));
				getModel().setValue(KEY_OPERATION, obj.getString("number"), rowIndex);
				getModel().setValue(KEY_OPERATIONID, obj.getPkValue(), rowIndex);
			}
		}
	}

	// 委外工单作为主单据带出，设置是否返工
	private void setReWorkByDynamicObject(DynamicObject billEntry) {
		// isrework becomes true only when an order entry with this row's order-entry id has a
		// material whose master equals this row's material master; a missing material or a zero id
		// gives false.
		if (null != billEntry) {
			boolean existsFlag = false;
			DynamicObject invMaterial = billEntry.getDynamicObject("material");
			if (null != invMaterial) {
				DynamicObject master = invMaterial.getDynamicObject("masterid");
				long masterid = master.getLong("id");
				long orderEntryId = billEntry.getLong(KEY_MANUENTRYID);
				if (masterid != 0 && orderEntryId != 0) {
					QFilter qFilter = new QFilter("treeentryentity.material.masterid", QCP.equals, masterid);
					qFilter.and("treeentryentity.id", QCP.equals, orderEntryId);
					existsFlag = QueryServiceHelper.exists(ENTITYID_MANUFACTUREBILL, qFilter.toArray());
				}
			}
			billEntry.set("isrework", existsFlag);
		}
	}

	/**
	 * Default values are filled while the change flag is "true", so setSupplyOwner's setValue does
	 * not run propertyChanged's handlers.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getPageCache().put("isIgnoreChangeListener", "true");
		setSupplyOwner();
		initEntryKeeper();
		getPageCache().put("isIgnoreChangeListener", "false");

	}

	/**
	 * 
	 * 按保管者类型设置各分录保管者是否可编辑
	 * 
	 */
	private void initEntryKeeper() {
		// Rows with no keeper type, or a type other than the three handled, keep their current
		// editability.
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount(KEY_ENTRY);

		for (int i = 0; i < entryRowCount; i++) {
			Object keeperTypeObj = model.getValue("outkeepertype", i);

			if (keeperTypeObj == null) {
				continue;
			}
			switch (keeperTypeObj.toString()) {
			case KEY_BOS_ORG:
				this.getView().setEnable(Boolean.FALSE, i,
						new String[] { "outkeeper" });
				break;

			case ENTITY_SUPPLIER:
			case ENTITY_CUSTOMER:
				this.getView().setEnable(Boolean.TRUE, i,
						new String[] { "outkeeper" });
				break;
			default:
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getPageCache().put("isIgnoreChangeListener", "true");
		getPageCache().put("isIgnoreChangeListener", "false");
		String formId = getModel().getDataEntityType().getName();
		boolean isMftReqOut = "im_mdc_omfeedbill".equals(formId);	//委外领料单
		boolean isMftReqReturn = "im_mdc_omreturnbill".equals(formId);	//委外退料单
		IFormView view = this.getView();
		//设置行操作是否可用
		if (isMftReqOut || isMftReqReturn) {
			view.setEnable(true, "addrow");
			
			DynamicObject bizorg = (DynamicObject) getModel().getValue(KEY_BIZORG);
			if (null == bizorg) {
				DynamicObject supplyOrg = (DynamicObject) getModel().getValue(KEY_ORG);
				if (supplyOrg != null) {
					List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05",
							(Long) supplyOrg.getPkValue(), "04", true);
					// Prefers the inventory org itself when it is among the related orgs,
					// otherwise the first related org; with none, the first org of view "04" is
					// used, and if that list is also empty the field stays empty.
					if (null != idList && idList.size() > 0) {
						Long supplyIrgId = supplyOrg.getLong("id");
						if (idList.contains(supplyIrgId)) {
							getModel().setValue(KEY_BIZORG, supplyIrgId);
						} else {
							getModel().setValue(KEY_BIZORG, idList.get(0));
						}
					} else {
						List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("04",
								false);
						if (orgIds.size() > 0) {
							getModel().setValue(KEY_BIZORG, orgIds.get(0));

						}
					}
				}

			}
		}

	}

	/**
	 * Fills the owner only when an inventory org is set and the owner is still empty, so an owner
	 * the user chose is never replaced.
	 */
	private void setSupplyOwner() {
		DynamicObject org = (DynamicObject) getModel().getValue(KEY_ORG);
		// 货主
		DynamicObject supplyowner = (DynamicObject) getModel().getValue("supplyowner");
		if (!isNull(org) && isNull(supplyowner)) {
			supplyowner = getAccountByOrg(org.getLong("id"), "05");
			getModel().setValue("supplyowner", supplyowner);
		}
	}

	/**
	 * 判断对象是否为空，字符串去除空白后为空也视为空
	 * 
	 * @param obj
	 * @return
	 */
	private boolean isNull(Object obj) {
		// Strings that are blank after trimming count as empty; any other object counts only when
		// null.
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		}
		return obj == null;
	}

	/**
	 * 通过组织获取对应的财务组织
	 * 
	 * @param orgType 组织类型
	 */
	private static DynamicObject getAccountByOrg(Long orgId, String orgType) {
		// Returns the first org related to orgId under code "10", loaded as an organisation, or
		// null when orgId is null or nothing is related.
		if (orgId == null) {
			return null;
		}
		List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
		Object settleOrgId = null;
		DynamicObject account = null;
		if (idList != null && idList.size() > 0) {
			settleOrgId = idList.get(0);
			account = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, KEY_BOS_ORG);

		}
		return account;
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Records in the page cache that the bill was loaded from saved data.
		super.afterLoadData(e);
		getPageCache().put("isinital", Boolean.TRUE.toString());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		String operateKey = source.getOperateKey();
		// Passes "ismanual" to the unaudit operation as an operation variable.
		if ("unaudit".equals(operateKey)) {
			source.getOption().setVariableValue("ismanual", "true");
		}
		// Copied rows must not be marked as manually added, so afterAddRow is told to skip them
		// until afterDoOperation clears the flag.
		if("copyentryrow".equals(operateKey)) {
			getPageCache().put("isIgnoreChangeEntryIsAdd", "true");
		}
	
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String parentFormId = formShowParameter.getParentFormId();
		
		IDataModel bill = this.getModel();
		
		DynamicObjectCollection invBillEntryList = (DynamicObjectCollection) bill.getValue(KEY_ENTRY);
		
		int entrySize = invBillEntryList.size();
		// After every operation, each row's editable columns are reset from its material and
		// warehouse.
		for (int i = 0; i < entrySize; i++) {
			setEnableByMaterial((DynamicObject) invBillEntryList.get(i), i, this.getView());
			DynamicObject object = ((DynamicObject) invBillEntryList.get(i)).getDynamicObject("material");
			if (object != null) {
				DynamicObject masterId = object.getDynamicObject("masterid");
				if(masterId != null) {
					String name = getModel().getDataEntityType().getName();
					// Unit stays editable on the out bill; on the return bill it is locked only
					// when the form was opened from an out bill.
					if("im_mdc_omoutbill".equals(name)) {
						getView().setEnable(true, i, "unit");
					}	
					if("im_mdc_omreturnbill".equals(name)) {
						if("im_mdc_omoutbill".equals(parentFormId)) {
							getView().setEnable(false, i, "unit");
						} else {
							getView().setEnable(true, i, "unit");
						}
					}	
				}
			}	
		}
		// A row added by newentry is marked as manually added on the first selected row.
		if("newentry".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRY);
			if (entryGrid.getSelectRows().length == 0) { // 未选中分录
				return;
			}
			// 自定义序时簿模态至当前选中行
			int rowIndex = entryGrid.getSelectRows()[0];
			this.getModel().setValue("isadd" ,"1", rowIndex);
		}
		if("copyentryrow".equals(e.getOperateKey())) {
			getPageCache().put("isIgnoreChangeEntryIsAdd", "false");
		}
		
		// After the charge-against operation, the aculuseqty operation runs on the component
		// lists; ids are collected only on the return bill, and rows with a zero list id are left
		// out.
		if("chargeagainst".equals(e.getOperateKey())) {
			String name = getModel().getDataEntityType().getName();
			Set<Long> stockSet = new HashSet<>();
			
			if("im_mdc_omreturnbill".equals(name)) {
				//返写委外组件清单已追加数量
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(KEY_ENTRY);
				for (DynamicObject dynamicObject : billentry) {
					long stockentryid = dynamicObject.getLong("mainbillid");
					if(stockentryid != 0) {
						stockSet.add(stockentryid);
					}
				}
			}
			OperationServiceHelper.executeOperate("aculuseqty", ENTITYID_STOCKBILL, stockSet.toArray());
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Rows with no link entries were not created from a source bill, so they are marked as
		// added; copies are skipped while the copy flag is set.
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if(!"true".equals(getPageCache().get("isIgnoreChangeEntryIsAdd"))) {
			if (KEY_ENTRY.equals(entryName)) {
				RowDataEntity[] rows = e.getRowDataEntities();
				for(RowDataEntity row : rows) {
					int rowIndex = row.getRowIndex();
					DynamicObject entry = (DynamicObject)this.getModel().getEntryEntity(KEY_ENTRY).get(rowIndex);
					DynamicObjectCollection linkColl = entry.getDynamicObjectCollection("billentry_lk");
					if(linkColl==null || linkColl.size() == 0) {
						this.getModel().setValue("isadd" ,"1", rowIndex);
					}
				}
			}
		}
	}
	
	/**
	 * 根据物料设置单元格属性
	 * @param entry
	 */
	private void setEnableByMaterial(DynamicObject entry, int index, IFormView view){
		// Rows without a material are left as they are; a material field that references
		// bd_material itself leaves material null and raises the metadata error.
		DynamicObject stockMaterial = (DynamicObject) entry.get("material");
		
		if(stockMaterial == null) {
			return;
		}
		
		DynamicObject material = null;
		
		if (!("bd_material").equals(stockMaterial.getDataEntityType().getName()))
		{
			material = stockMaterial.getDynamicObject("masterid");
		}
		
		if(material == null) {
			throw new KDBizException(
					ResManager.loadKDString("元数据配置有误：物料策略需引用物料【启用辅助属性 /isuseauxpty】属性",
							"OMReqOutBillEdit_4", "scmc-mm-mdc"));
		}

		boolean b = material.getBoolean("isenablematerialversion");
		getView().setEnable(b, index, "mversion");
		
		// 辅助属性			
		boolean isUseAuxpty = material.getBoolean("isuseauxpty");
		view.setEnable(isUseAuxpty, index, "auxpty");
		
		// 第2计量单位			
		DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
		// The second-unit quantity is editable only when the material master has an auxiliary
		// unit.
		view.setEnable(unit2nd != null, index, "qtyunit2nd");
		
		// 批号			
		boolean enableLot = stockMaterial.getBoolean("enablelot");
		view.setEnable(enableLot, index, "lotnumber");
		
		// 仓位
		DynamicObject warehouse = (DynamicObject) entry.get(KEY_WAREHOUSE);
		// Location is editable only when the row's warehouse has locations enabled; an empty
		// warehouse locks it.
		boolean isopenlocation = warehouse != null && warehouse.getBoolean("isopenlocation");
		view.setEnable(isopenlocation, index, "location");
		
		// 保质期管理
		boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
		view.setEnable(isEnableShelfLife, index, "producedate");
		view.setEnable(isEnableShelfLife, index, "expirydate");
	}

	/**
	 * 字段超链接界面展现
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Opens the linked order read-only in a new main tab; a row with no order id does nothing.
		if (StringUtils.equals(KEY_MANUBILL, evt.getFieldName())) {
			Object manubillid = getModel().getValue(KEY_MANUBILLID, evt.getRowIndex());
			if (manubillid != null) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId(ENTITYID_MANUFACTUREBILL);
				showParameter.setPkId(manubillid);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			} else {
				return;
			}
		}

	}

	/**
	 * 设置委外生产订单信息
	 * @param rowIndex 需要设置的行
	 * @param orderno 委外生产订单编号
	 * @param manuentryStr 订单对应的分录序号
	 * @return
	 */
	private String setOrderInfo(int rowIndex, String orderno, String manuentryStr) {
		// Returns "" on success or for a blank order number, otherwise the message to show; on
		// success, the order, order entry, component list, track number and project are written to
		// the row.
		String result = "";

		if (StringUtils.isNotBlank(orderno)) {
			QFilter filter = new QFilter("billno", "=", orderno);
			String seqInfo = ResManager.loadKDString("分录", "OMReqOutBillEdit_7", "scmc-mm-mdc");
			if (StringUtils.isNotBlank(manuentryStr)) {
				seqInfo = String.format(ResManager.loadKDString("第%1$s", "OMReqOutBillEdit_8", "scmc-mm-mdc"), manuentryStr);
				// A non-numeric sequence text reads as -1, which matches no order row, so it is
				// reported below as an entry that does not qualify.
				filter.and(new QFilter("treeentryentity.seq", "=", NumberUtils.toInt(manuentryStr, -1)));
			}
			//单据状态审核	业务类型允许委外领料	生产计划状态为C	业务状态正常	产品类型为主产品
			filter.and(new QFilter("billstatus", "=", "C"));
			filter.and(new QFilter("transactiontype.isoffreqallowed", "=", true));
			filter.and(new QFilter("treeentryentity.planstatus" ,QCP.in,new Object[] { "C"}));
			filter.and(new QFilter("treeentryentity.bizstatus" ,QCP.equals, "A"));
			filter.and(new QFilter("treeentryentity.producttype", QCP.equals, "C"));
			
			// With no business org, the filter asks for org id 0, which limits the lookup to
			// orders stored with that id.
			DynamicObject org = (DynamicObject) getModel().getValue(KEY_BIZORG);
			QFilter orgFilter;
			if (org!=null) {
				orgFilter = new QFilter("org", "=", org.getPkValue());
			} else {
				orgFilter = new QFilter("org", "=", 0L);
			}
			filter.and(orgFilter);	//组织

			DynamicObject orderBill = BusinessDataServiceHelper.loadSingleFromCache(ENTITYID_MANUFACTUREBILL,
					"billno,treeentryentity.seq,treeentryentity.id,treeentryentity.producttype,treeentryentity.tracknumber,treeentryentity.bdproject",
					filter.toArray());
			DynamicObject orderEntry = null;
			if (null != orderBill) {
				DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection(KEY_MANUFACTUREBILLENTRY);
				for (DynamicObject temp : orderEntrys) {
					// Without a sequence, the first entry whose product type is "C" is taken; with
					// one, the entry whose seq equals it is taken.
					long seq = temp.getInt("seq");
					String producttype = temp.getString("producttype");
					// 未指定分录序号时取主产品分录，否则按序号匹配
					if ((StringUtils.isBlank(manuentryStr) && StringUtils.equals("C", producttype))
							|| (StringUtils.isNotBlank(manuentryStr) && Integer.parseInt(manuentryStr) == seq)) {
						orderEntry = temp;
						break;
					}
				}
			}

			if (null != orderEntry) {
				long orderentryid = orderEntry.getLong("id");
				QFilter qf = new QFilter("orderentryid.id", "=", orderentryid);
				// The component list is found by the chosen order entry's id and must have status
				// "C" before any field is written.
				DynamicObject stockObj = BusinessDataServiceHelper.loadSingle(ENTITYID_STOCKBILL,
						"billno,billstatus,stockentry,stockentry.id", qf.toArray());
				if (stockObj != null) {
					if (!"C".equals(stockObj.getString("billstatus"))) {
						result = String.format(ResManager.loadKDString("委外组件清单%s未审核。", "OMReqOutBillEdit_5", "scmc-mm-mdc"), stockObj.getString("billno"));
					} else {
						// 编号
						getModel().setValue(KEY_MANUBILL, orderBill.getString("billno"), rowIndex);
						// 内码
						getModel().setValue(KEY_MANUBILLID, orderBill.getPkValue(), rowIndex);
						// 订单分录ID
						getModel().setValue(KEY_MANUENTRYID, orderEntry.getPkValue(), rowIndex);
						// 来源单据编号
						getModel().setValue("srcbillnumber", stockObj.getString("billno"), rowIndex);
						getModel().setValue("mainbillnumber", stockObj.getString("billno"), rowIndex);
						// 主单据ID
						getModel().setValue("mainbillid", stockObj.getString("id"), rowIndex);
						getModel().setValue("mainbillentity", ENTITYID_STOCKBILL, rowIndex);
						// 订单分录
						getModel().setValue(KEY_MANUENTRY, orderEntry.get("seq"), rowIndex);
						// 跟踪号
						getModel().setValue("tracknumber", orderEntry.get("tracknumber"), rowIndex);
						// 项目
						getModel().setValue("project", orderEntry.get("bdproject"), rowIndex);
					}

				} else {
					result = String.format(ResManager.loadKDString("委外工单%1$s第%2$s行无对应委外组件清单。", "OMReqOutBillEdit_9", "scmc-mm-mdc") , orderno,
							orderEntry.getInt("seq"));
				}

			} else {
				result = String.format(ResManager.loadKDString("委外工单[%1$s]%2$s行不满足[委外工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领料=是]或者无分录数据。", "OMReqOutBillEdit_10", "scmc-mm-mdc"), orderno, seqInfo);
			}
		}
		return result;
	}
	
	/**
	 * 设置是否返工
	 * 
	 * @param billEntry 单据分录
	 */
	private void setIsRework(DynamicObject billEntry) {
		
		if (null != billEntry) {
			boolean existsFlag = false;
			DynamicObject invMaterial = billEntry.getDynamicObject("material"); // 主产品
			if (null != invMaterial) {
				DynamicObject master = invMaterial.getDynamicObject("masterid");
				long masterid = master.getLong("id");
				long orderEntryId = billEntry.getLong(KEY_MANUENTRYID);
				if (masterid != 0 && orderEntryId != 0) {
					QFilter qFilter = new QFilter("treeentryentity.material.masterid", QCP.equals, masterid);
					qFilter.and("treeentryentity.id", QCP.equals, orderEntryId);
					existsFlag = QueryServiceHelper.exists(ENTITYID_MANUFACTUREBILL, qFilter.toArray());
				}
			}
			// The model is addressed by row index, taken as the entry's seq minus one; for
			// example, seq 3 writes row 2.
			this.getModel().setValue("isrework", existsFlag, billEntry.getInt("seq") - 1);
		}
	}
	
	@Override
	public void click(EventObject evt) {

		// Only the order-number field opens a list; clicks from other controls are ignored.
		Control sourceField = (Control)evt.getSource();
		
		if (StringUtils.equals(sourceField.getKey(), KEY_MANUBILL)) {
			
			this.showBillList(sourceField.getKey());
		}
		
	}
	
	/**
	 * 显示满足条件的单据序时簿
	 * 
	 */
	private void showBillList(String sourcekey) {
		
		// Lists orders using the same status, transaction-type, plan, business-status,
		// product-type and org filters as setOrderInfo, so any order picked here would also pass a
		// typed lookup under those filters.
		if (StringUtils.isEmpty(sourcekey)) {
			
			return;
		}
		
		List<QFilter> qFilters = new ArrayList<>();
		
		//单据状态审核	业务类型允许委外领料	生产计划状态为C	业务状态正常	产品类型为主产品
		
		qFilters.add(new QFilter("billstatus", "=", "C"));
		
		qFilters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
		
		qFilters.add(new QFilter("treeentryentity.planstatus" ,QCP.in,new Object[] { "C"}));
		
		qFilters.add(new QFilter("treeentryentity.bizstatus" ,QCP.equals, "A"));
		
		qFilters.add(new QFilter("treeentryentity.producttype", QCP.equals, "C"));
		
		DynamicObject org = (DynamicObject) getModel().getValue(KEY_BIZORG);
		
		QFilter orgFilter;
		
		if (org!=null) {
			
			orgFilter = new QFilter("org", "=", org.getPkValue());
			
		} else {
			
			orgFilter = new QFilter("org", "=", 0L);
		}
		
		qFilters.add(orgFilter);	//组织
		
		DynamicObject bizdept = (DynamicObject) getModel().getValue("bizdept");
		
		if(null != bizdept) {
			
			// Entries whose producing department id is 0 are listed along with those of the chosen
			// department.
			Set<Long> bizdeptIds = new HashSet<Long>(16);
			
			bizdeptIds.add(0L);
			
			bizdeptIds.add(bizdept.getLong("id"));
			
			QFilter bizdeptFilter = new QFilter("treeentryentity.producedept", QCP.in, bizdeptIds);
			
			qFilters.add(bizdeptFilter);
		}
		
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(ENTITYID_MANUFACTUREBILL, false);
		
		showParameter.getListFilterParameter().setQFilters(qFilters);
		
		// The action id is the source field key "manubill", which is what closedCallBack matches
		// on to fill rows.
		CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
		
		showParameter.setMultiSelect(true);	// 设置单据多选
		
		showParameter.setCloseCallBack(closeCallBack);
		
		this.getView().showForm(showParameter);
	}
}
