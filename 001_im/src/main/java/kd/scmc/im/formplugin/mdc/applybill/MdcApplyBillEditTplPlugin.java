/*
 * Drives the edit form of a material requisition application bill: it fills header defaults,
 * limits F7 pickers, reacts to field edits, and fills entry rows from orders picked in a list.
 * Framework events enter through the overridden hooks: afterCreateNewData and afterCopyData set
 * the applicant, department and settlement organization. propertyChanged and the closedCallBack
 * dialogs write row values back through the model, and beforeF7Select adds list filters before a
 * picker opens. The page cache carries state between steps, such as the old and new inventory
 * organization between propertyChanged and confirmCallBack. Row-level work uses the first selected
 * grid row, or -1 when nothing is selected.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.common.mdc.helper.MdcApplyBillImportHelper;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 领用申请单编辑页插件
 *
 */
public class MdcApplyBillEditTplPlugin extends AbstractBillPlugIn
    implements ClickListener, BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Controls that afterBindData, afterDoOperation and the enable/disable helpers switch
     * together; audited bills ("D") disable them all, and draft bills ("A") enable them all.
     */
    private static final String[] allkeys =
        {"billentry", "unit", "auditqty", "biztime", "applyuser", "settlecurrency", "comment", "accountorg",
            "applydept", "biztype", "invorg", "applyuser", "addrow", "deleterow", "fillbatch", "attachmentpanel",
            "billtype"};

    /**
     * Basedata fields that get this plugin as their before-F7 listener in registerListener;
     * beforeF7Select dispatches on the same keys.
     */
    private static final String[] f7Keys =
        {"supplierid", "outwarehouseid", "outlocation", "warehouse", "location"};

    /**
     * Requisition types whose feed-reason picker is limited to reason groups with attribute "B";
     * returntypes below map to attribute "A".
     */
    private static final List<String> reqtypes = Arrays.asList("A", "B", "E");

    private static final List<String> returntypes = Arrays.asList("C", "D");

    /**
     * List entity opened as the substitute-material picker for production requests; click and
     * closedCallBack both switch to the outsourcing variant below when the root layout is the
     * outsourcing request bill.
     */
    public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";

    /** 倒冲委外入库F7查询字段 */
    public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";

    /** 替代品实体 */
    public static final String ENTITY_MATERIALREPLACE = "materialreplace";

    /** 替代品实体 */
    public static final String ENTITY_MATERIALREP = "materialrep";

    /** 委外入库单分录id */
    public static final String ENTITY_STOCKENTRYID = "stockentryid";

    /** 委外入库单分录行号 */
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";

    /** 委外入库单编号 */
    public static final String ENTITY_STOCKBILLNO = "stockbillno";


    /**
     * Stock bill entity keys kept as constants; the entity actually queried is resolved at runtime
     * through MdcApplyBillUtils.getEntityName(model, 1).
     */
    public static final String KEY_OUTSTOCK_BILL = "om_mftstock";// 委外入库单

    public static final String KEY_STOCK_BILL = "pom_mftstock";// 生产入库单

    /**
     * Registers click handling for the order-number and substitute-material fields, and the
     * before-F7 hook for every key in f7Keys. Each key is cast to BasedataEdit, so each one must
     * be a basedata field on the layout.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("orderno", ENTITY_MATERIALREPLACE);

        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    /*
     * 订阅实体数据绑定
     * 
     */
    @Override
    public void initialize() {
        // Subscribes to the entry grid's bind event only when the grid exists; the handler itself
        // is empty.
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Sets the material type from the launching app: "pom" gives "A" and "om" gives "C". For those
     * two apps, a bill whose status is not "A" returns before the applicant is filled. For "om"
     * drafts, the bill type is forced to the cached bill type with the fixed number unless it is
     * already set to it, and the matching business type is set along with it. Other apps go
     * straight to applyUserInit.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // 生产订单、委外订单 领用申请单生成：用料类型默认为“生产领料”
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.equals("pom", appId)) {
            // 用料类型-生产领料
            model.setValue("materialtype", "A");
            if (!"A".equals(model.getValue("billstatus"))) {
                return;
            }
        } else if (StringUtils.equals("om", appId)) {
            // 用料类型-委外领料
            model.setValue("materialtype", "C");
            if (!"A".equals(model.getValue("billstatus"))) {
                return;
            }
            // 默认单据类型：委外领料申请单
            QFilter qf = new QFilter("number", "=", "im_mdc_omreqapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] {qf});
            DynamicObject billtype = (DynamicObject)model.getValue("billtype");
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                model.setValue("billtype", billTypeQuery);
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
                    new QFilter[] {new QFilter("number", "=", "WX110")});
                model.setValue("biztype", biztype);
            }
        }
        // 赋申请人信息
        applyUserInit();
    }

    /**
     * 负责人初始化
     */
    private void applyUserInit() {

        // 申请组织
        DynamicObject applyOrg = (DynamicObject)this.getModel().getValue("org");
        if (applyOrg == null) {
            return;
        }
        // 根据申请组织得到收款组织
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(applyOrg.getLong("id"), Boolean.FALSE, true);
        // Stays null when the organization service returns no company, so accountorg is cleared
        // rather than left stale.
        Object settleOrgId = null;

        if (map != null) {
            settleOrgId = map.get("id");
        }
        // 收款组织
        this.getModel().setValue("accountorg", settleOrgId);

        // 当前申请人
        long userId = UserServiceHelper.getCurrentUserId();
        // 过滤条件
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] {qFilter});
        // The department list is computed before applyuser is set, so it reflects the current user
        // loaded just above.
        List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
        this.getModel().setValue("applyuser", user);
        // 申请部门
        if (CollectionUtils.isNotEmpty(union)) {
            // Takes the first department, which getUserDeptAndOrgDeptUnion places as a full-time
            // post when one exists.
            this.getModel().setValue("applydept", union.get(0));
        } else {
            this.getModel().setValue("applydept", null);
        }
    }

    /**
     * 获取当前负责人的任职信息与申请组织的行政关系的交集
     *
     */
    private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {

        // Builds the applicant's departments that belong to the applying organization's admin
        // relation. An empty relation list accepts every department. Full-time posts are inserted
        // at index 0 and part-time ones appended. Example: posts part-time 10, full-time 20,
        // part-time 30 with no relation filter give [20, 10, 30]. Posts without a department are
        // skipped.
        List<Long> orgDepts = OrgUnitServiceHelper
            .getAdminOrgRelation(Collections.singletonList((Long)applyOrg.getPkValue()), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        // 人员部门
        List<Long> deptId = new ArrayList<>();
        // 获取负责人任职信息
        for (DynamicObject dept : deptList) {
            // 是否兼职
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");
            // 属于申请组织的部门
            if (CollectionUtils.isEmpty(orgDepts) || orgDepts.contains(id)) {
                // 非兼职的任职部门放在第一个
                if (isPartJob) {
                    deptId.add(id);
                } else {
                    deptId.add(0, id);
                }
            }
        }
        return deptId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Routes each picker to its filter method. The backfeedreason case has no break and
        // continues into default, which only breaks.
        switch (fieldKey) {
            case "supplierid":
                supplierFieldBeforeF7Select(e);
                break;
            case "outwarehouseid":
                outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocation":
                outlocationFieldBeforeF7Select(e);
                break;
            case "warehouse":
                warehouseFieldBeforeF7Select(e);
                break;
            case "location":
                locationFieldBeforeF7Select(e);
                break;
            case "backfeedreason":
                backfeedreasonBeforeF7Select(e);
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Status "D" locks every control in allkeys. Status "A" unlocks them and re-enables unit
        // and audit quantity on each row, because row-level enable state is set separately from
        // the header keys.
        String status = (String)getModel().getValue("billstatus");
        if ("D".equals(status)) {
            disableAll();
        } else if ("A".equals(status)) {
            enableAll();
            // 可编辑数量、可编辑单位可编辑
            setEntryEnable();
        }

        // Bills with creation type "4" keep the bill type read-only whatever their status.
        String billcretype = (String)getModel().getValue("billcretype");
        // 生成方式为4时禁录单据类型
        if (StringUtils.equals("4", billcretype)) {
            this.getView().setEnable(false, "billtype");
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        // Entry close and unclose need at least one selected row; otherwise the operation is
        // cancelled with a tip. The selected rows' primary keys are joined with a trailing "@"
        // each and passed to the operation as "entryids". Example: rows with keys 101 and 102 give
        // "101@102@".
        if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())) {
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择至少一行分录。", "MdcApplyBillEditTplPlugin_0", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                StringBuilder sb = new StringBuilder();
                DynamicObjectCollection billentrys = this.getModel().getEntryEntity("billentry");
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject billentry = (DynamicObject)billentrys.get(selectRows[i]);
                    sb.append(billentry.getPkValue());
                    sb.append("@");
                }
                op.getOption().setVariableValue("entryids", sb.toString());
            }
        }

        // Audit and unaudit pass the root layout key as "layoutname" so the operation knows which
        // layout started it.
        if ("audit".equals(op.getOperateKey()) || "unaudit".equals(op.getOperateKey())) {
            String name = ((BillView)this.getView()).getRootControl().getKey();
            op.getOption().setVariableValue("layoutname", name);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        // A successful entry close or unclose refreshes the whole view to show the new row states.
        if ("entryclose".equals(operate) || "entryunclose".equals(operate)) {
            if (e.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
        if ("unsubmit".equals(operate) || "unaudit".equals(operate)) {
            enableAll();
            setEntryEnable();
        }

        // After a row is added, the first selected row is marked with isadd "1"; nothing is marked
        // when no row is selected.
        if ("newentry".equals(operate)) {
            EntryGrid entryGrid = this.getView().getControl("billentry");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            // 增行标记
            this.getModel().setValue("isadd", "1", rowIndex);

        }

        if ("submit".equals(operate)) {

            setEntryEnable();
        }
    }

    // 可编辑数量、可编辑单位可编辑
    private void setEntryEnable() {
        // Enables unit and audit quantity per row index, because the header-level setEnable on
        // allkeys does not cover individual entry cells.
        DynamicObjectCollection billEntrys =
            this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntrys.size(); i++) {
            this.getView().setEnable(true, i, "unit", "auditqty");
        }
    }

    private void enableAll() {
        this.getView().setEnable(true, allkeys);
    }

    private void disableAll() {
        this.getView().setEnable(false, allkeys);
    }

    @Override
    public void click(EventObject evt) {
        // 申请组织为空不允许操作
        if (MdcApplyBillUtils.valOrgIsNull(this.getModel(), this.getView())) {
            return;
        }
        Control sourceField = (Control)evt.getSource();
        String key = sourceField.getKey();

        if (StringUtils.equals(key, "orderno")) {
            // 选单
            showBillList();
        }
        // The substitute picker needs an order number on the selected row. If it is missing, the
        // tip names the 1-based row number and the field's display caption, so row index 0 is
        // reported as row 1. The picker lists stock entries whose entryid equals the row's
        // mainbillid. Its result comes back through closedCallBack under action id
        // "materialreplace".
        if (StringUtils.equals(key, ENTITY_MATERIALREPLACE)) {
            // 替代品F7
            int entryCurrentRowIndex = getSelectEntryRowIndex();
            String manubill = (String)this.getModel().getValue("orderno", entryCurrentRowIndex);

            String dataEntityName = this.getModel().getDataEntityType().getName();
            String name = ((BillView)this.getView()).getRootControl().getKey();
            if (StringUtils.isBlank(manubill)) {
                String orderNoName = queryName("orderno", dataEntityName);
                this.getView()
                    .showTipNotification(String
                        .format(ResManager.loadKDString("请先选择%1$s%2$s。", "MdcApplyBillEditTplPlugin_6", "scmc-mm-mdc", new Object[0]),
                            entryCurrentRowIndex + 1, orderNoName));
                return;
            }
            // 委外领料申请单替代品需查询倒冲委外入库单，生产领料申请单替代品需查询生产入库单
            Long mainbillid = (Long)this.getModel().getValue("mainbillid", entryCurrentRowIndex);// 领料申请单id
            String stockName = ENTITYID_MATERIALREPLACE_F7;
            // Only the outsourcing request layout switches to the outsourcing stock F7. The
            // callback below chooses the same way.
            if (StringUtils.equals(name, "im_mdc_omreqapplybill")) {
                stockName = ENTITYID_OUTMATERIALREPLACE_F7;
            }
            QFilter qfList = new QFilter("entryid", "=", mainbillid);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockName, false);
            CloseCallBack closeCallBack = new CloseCallBack(this, "materialreplace");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().getQFilters().add(qfList);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the order list as a multi-select picker, restricted by the order filter from
     * MdcApplyBillUtils, plan status "C" and transaction types that allow requisitions. Selections
     * return to closedCallBack under action id "orderno".
     */
    private void showBillList() {
        ListShowParameter showParameter =
            ShowFormHelper.createShowListForm(MdcApplyBillUtils.getEntityName(getModel(), 0), true);

        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
        filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        filters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));

        // 获取其它额外的过滤条件
        QFilter extQFilter = getExtQFilter();
        if (extQFilter != null) {
            filters.add(extQFilter);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取其它额外的过滤条件
     * 
     * @return
     */
    public QFilter getExtQFilter() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Writes "1" to the page cache "flag" on every dialog close, whatever the action id.
        this.getPageCache().put("flag", "1");
        int currentRowIndex = getSelectEntryRowIndex();
        if ("orderno".equals(closedCallBackEvent.getActionId())) {
            // Order selections fill rows starting at the first selected grid row, and nothing is
            // filled when no row is selected. The stock bills linked to the picked order entries
            // are mapped by order entry id so each pick finds its stock bill.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                int rowIndex = entryGrid.getSelectRows()[0];
                DynamicObjectCollection billentry = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("billentry");
                List<Object> pkValues = new ArrayList<>();
                rows.forEach(t -> {
                    pkValues.add(t.getEntryPrimaryKeyValue());
                });
                DynamicObject[] stock = BusinessDataServiceHelper.load(MdcApplyBillUtils.getEntityName(getModel(), 1),//
                    "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber",
                    new QFilter[] {new QFilter("orderentryid", "in", pkValues)});
                Map<Long, DynamicObject> fieldMapping = new HashMap<Long, DynamicObject>(16);

                for (DynamicObject dynamicObject : stock) {
                    Long orderentryid = (Long)dynamicObject.getDynamicObject("orderentryid").getPkValue();
                    fieldMapping.put(orderentryid, dynamicObject);
                }

                boolean flag = true;
                // Adds a blank row through the newentry operation, takes the last row as a
                // template and removes it from the collection. The template is then cloned for
                // every pick after the first.
                this.getView().invokeOperation("newentry");
                DynamicObject tempt = (DynamicObject)billentry.get(billentry.size() - 1);
                billentry.remove(tempt);
                DynamicObject dynamicObject = new DynamicObject();
                String entityName = MdcApplyBillUtils.getEntityName(getModel(), 1);
                // The first pick overwrites the selected row; each later pick is a clone of the
                // template inserted right after the previous one. Example: selected row 2 with
                // three picks fills row 2 and inserts rows 3 and 4, shifting later rows down.
                for (int i = 0; i < pkValues.size(); i++) {
                    Long o = (Long)pkValues.get(i);
                    DynamicObject res = fieldMapping.get(o);

                    if (flag) {
                        dynamicObject = (DynamicObject)billentry.get(rowIndex);
                    } else {
                        dynamicObject = (DynamicObject)OrmUtils.clone(tempt, true, true);
                    }

                    dynamicObject.set("orderno", res.getString("orderno"));
                    dynamicObject.set("orderid", res.get("orderid"));
                    DynamicObject orderEntryf7 = res.getDynamicObject("orderentryid");
                    dynamicObject.set("orderentryid", orderEntryf7.getPkValue());
                    dynamicObject.set("orderentryseq", orderEntryf7.get("entryseq"));

                    // 源头单据编号
                    dynamicObject.set("srcbillnumber", res.get("billno"));
                    // 主单据编号
                    dynamicObject.set("mainbillnumber", res.get("billno"));
                    // 主单据id
                    dynamicObject.set("mainbillid", res.getPkValue());
                    // 主单据实体
                    dynamicObject.set("mainbillentity", MdcApplyBillUtils.getEntityName(getModel(), 1));
                    // pom_mrostock时复制订单分录上的客户、项目、工作卡
                    if ("pom_mrostock".equals(entityName)) {
                        DynamicObject project = orderEntryf7.getDynamicObject("project");
                        dynamicObject.set("customer", orderEntryf7.get("customer"));
                        dynamicObject.set("project", project);
                        dynamicObject.set("headproject", project);
                        dynamicObject.set("workcard", orderEntryf7.get("workcard"));
                    } else {
                        // 否则复制源头单据类型、物流跟踪号、项目
                        dynamicObject.set("srcbilltype", res.get("billtype"));
                        dynamicObject.set("srcbillnumber", res.get("billno"));
                        dynamicObject.set("srcbillid", res.get("id"));
                        dynamicObject.set("tracknumber", res.get("tracknumber"));
                        dynamicObject.set("project", res.get("bdproject"));
                    }
                    if (flag) {
                        flag = false;
                    } else {
                        rowIndex += 1;
                        billentry.add(rowIndex, dynamicObject);
                    }
                }
                // Rows were changed directly on the data entity, so the grid is refreshed
                // explicitly before the outbound warehouse is enabled or disabled from the header
                // outbound inventory organization.
                this.getView().updateView("billentry");

                // 校验调出库存组织
                Object outinvorg = this.getModel().getValue("outinvorg");
                if (null != outinvorg) {
                    this.getView().setEnable(Boolean.TRUE, getSelectEntryRowIndex(), "outwarehouseid");
                } else {
                    this.getView().setEnable(Boolean.FALSE, getSelectEntryRowIndex(), "outwarehouseid");
                }
            }
        } else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
            // A cached group other than "0" is copied into materialgroup on every selected row.
            String group = (String)this.getPageCache().get("mftreqbindgroup");
            if (!"0".equals(group)) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                int[] selectRows = entryGrid.getSelectRows();
                for (int i = 0; i < selectRows.length; i++) {
                    this.getModel().setValue("materialgroup", group, selectRows[i]);
                }
            }
        } else if (ENTITY_MATERIALREPLACE.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                // Only the first picked stock entry is used. It is reloaded from the same picker
                // entity that click chose for this layout, and the load must find it before any
                // field is written.
                Object pkValue = rows.get(0).getPrimaryKeyValue();
                // 委外领料申请单替代品需查询倒冲委外入库单，生产领料申请单替代品需查询生产入库单
                String name = ((BillView)this.getView()).getRootControl().getKey();
                String stockName = ENTITYID_MATERIALREPLACE_F7;
                if (StringUtils.equals(name, "im_mdc_omreqapplybill")) {
                    stockName = ENTITYID_OUTMATERIALREPLACE_F7;
                }
                DynamicObject mftstockf7 = BusinessDataServiceHelper.loadSingleFromCache(pkValue, stockName);
                if (mftstockf7 == null) {
                    return;
                }
                // The substitute number comes from the material's master record. materialrep takes
                // the material itself even when it is null, while materialreplace is only set when
                // the material and its master exist.
                DynamicObject materialid = (DynamicObject)mftstockf7.get("materialid");// 替代品
                if (materialid != null) {
                    DynamicObject masterid = materialid.getDynamicObject("masterid");
                    if (null != masterid) {
                        String number = masterid.getString("number");
                        this.getModel().setValue(ENTITY_MATERIALREPLACE, number, currentRowIndex);
                    }
                }
                this.getModel().setValue(ENTITY_MATERIALREP, materialid, currentRowIndex);// 替代品
                this.getModel().setValue(ENTITY_STOCKENTRYID, pkValue, currentRowIndex);// 入库单分录id
                this.getModel().setValue(ENTITY_STOCKENTRYSEQ, mftstockf7.get("rowseq"), currentRowIndex);// 入库单分录行号
                // 根据输入单据中的mainbillid获取单据编号
                Long mainbillid = (Long)this.getModel().getValue("mainbillid", currentRowIndex);
                String stock = MdcApplyBillUtils.getEntityName(getModel(), 1);
                DynamicObject stockBill =
                    QueryServiceHelper.queryOne(stock, "id,billno", new QFilter[] {new QFilter("id", "=", mainbillid)});
                if (null != stockBill) {
                    this.getModel().setValue(ENTITY_STOCKBILLNO, stockBill.get("billno"), currentRowIndex);// 入库单编号
                }
            }
        }
    }

    /**
     * Returns the field's display caption when it has one, otherwise its property name, and null
     * when the entity has no such field.
     */
    public static String queryName(String field, String entityNum) {
        Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        IDataEntityProperty iDataEntityProperty = allFieldMap.get(field);
        if (iDataEntityProperty != null) {
            String strname = iDataEntityProperty.getName();
            LocaleString name = iDataEntityProperty.getDisplayName();
            if (!name.isEmpty()) {
                strname = name.toString();
            }
            return strname;
        }
        return null;
    }

    /**
     * Returns the first selected entry row, or -1 when nothing is selected; callers pass this
     * index straight to model getters.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid =
            this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        // Every branch works on the row of the first change in the change set.
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            // A non-blank order number loads the order by bill number under the extension and
            // order filters. The first tree entry of that order then locates the stock bill used
            // by setStockInfo. An unknown or blank number clears the linked fields through
            // setStockInfo(null). Either way, the outbound warehouse is enabled only when the
            // header outbound inventory organization is set.
            case "orderno":
                String stockno = (String)this.getModel().getValue("orderno", changeIndex);

                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    // 获取其它额外的过滤条件
                    QFilter extQFilter = getExtQFilter();
                    if (extQFilter != null) {
                        filter.and(extQFilter);
                    }
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {

                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");

                        DynamicObject stockdym = BusinessDataServiceHelper
                            .loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 1),
                                "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                                new QFilter[] {new QFilter("orderentryid", "=", entrys.get(0).getPkValue())});
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    // 清空引单生成字段值
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                }
                // 校验调出库存组织
                Object outinvorg = this.getModel().getValue("outinvorg");
                if (null != outinvorg) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, "outwarehouseid");
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, "outwarehouseid");
                }

                break;
            // A material change re-derives the supplier default. It checks rework against the
            // order entry already linked on the row and clears the material version, because a
            // version belongs to the previous material.
            case "material":
                // 设置供应方默认值
                setSupplyDefalut(changeIndex);
                // 校验是否为返工，引单生成关联订单存在产成品产品，且领用物料等于订单产品则为返工领用
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
                    }
                }
                // 异动物料时，需要清空物料版本
                this.getModel().setValue("mversion", null, changeIndex);
                break;
            case "supplymode":
                setSupplyDefalut(changeIndex);
                break;
            // The location cell is editable only when the chosen warehouse has location management
            // on; clearing the warehouse locks it.
            case "warehouse":
                DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", changeIndex);
                if (warehouse != null) {
                    boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
                    this.getView().setEnable(isOpenLocation, changeIndex, "location");
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, "location");
                }
                break;
            // Any change to unit, quantity or audit quantity recomputes base quantities and
            // unpicked quantities through setBizQtyAndUnit.
            case "unit":
            case "qty":
            case "auditqty":
                setBizQtyAndUnit(changeIndex);
                break;
            case "qtyunit2nd":
                // Audit base quantity follows base quantity only while audit quantity equals
                // quantity. BigDecimal.equals also compares scale, so 5.0 and 5.00 are treated as
                // different here.
                if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);
                }
                break;
            case "outinvorg":
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (null != newValue) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, "outwarehouseid");
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, "outwarehouseid");
                }
                break;

            // The new and old organization keys are cached as strings, with "" for null, for
            // confirmCallBack to restore one of them. Because the old value was cached just before
            // the comparison, the check asks whether the key changed. Confirmation is asked only
            // when there was an old organization and the bill already has entry rows; otherwise
            // the change stands without a prompt.
            case "invorg":
                DynamicObject newObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
                DynamicObject oldObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
                String newtran = "";
                String oldtran = "";
                if (newObj != null) {
                    newtran = newObj.getPkValue().toString();
                }
                if (oldObj != null) {
                    oldtran = oldObj.getPkValue().toString();
                }
                this.getPageCache().put("newheadinvorg", newtran);
                this.getPageCache().put("oldheadinvorg", oldtran);

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");

                if (oldObj != null && !newtran.equals(this.getPageCache().get("oldheadinvorg"))
                    && entryEntity != null && !entryEntity.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("headinvorgchange", this);
                    String confirmTip =
                        ResManager.loadKDString("库存组织切换，将清除物料明细信息，是否确认切换？", "MdcApplyBillEditTplPlugin_7", "scmc-mm-mdc", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        confirmCallBacks);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Marks the header as rework when any order tree entry of product type "C" has the same
     * material master as the requested material. The flag is only ever set to true here, never
     * cleared, and an empty material skips the check.
     */
    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        DynamicObject material = (DynamicObject)obj;
        long reqMaterId = material.getDynamicObject("masterid").getLong("id");
        for (DynamicObject order : entrys) {

            if (StringUtils.equals("C", order.getString("producttype"))
                && reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
                // 返工标记
                this.getModel().setValue("rework", true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes clears all entry rows and keeps the new inventory organization. Any other answer
        // puts the old one back. The value comes from the cached primary key string, or "" when it
        // was null.
        if (StringUtils.equals("headinvorgchange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("billentry");
                setValueNoChange("invorg", this.getPageCache().get("newheadinvorg"));

            } else {
                setValueNoChange("invorg", this.getPageCache().get("oldheadinvorg"));
            }
        }
    }

    /**
     * Sets a field inside the model's beginInit/endInit bracket, so the assignment is made in init
     * mode rather than as a normal edit.
     */
    private void setValueNoChange(String keystr, Object oldObj) {
        this.getModel().beginInit();
        this.getModel().setValue(keystr, oldObj);
        this.getModel().endInit();
    }

    /**
     * 按单位换算基本数量，并更新未领数量
     * 
     * @param changeIndex
     */
    private void setBizQtyAndUnit(int changeIndex) {
        // Rows without a material are left unchanged.
        IDataModel model = getModel();
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", changeIndex);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");

        BigDecimal auditqty = (BigDecimal)model.getValue("auditqty", changeIndex);
        BigDecimal qty = (BigDecimal)model.getValue("qty", changeIndex);
        // 基本单位
        DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", changeIndex);
        // Both audit quantity and quantity are converted from the row unit to the base unit
        // through the material's conversion. The results are checked for BigDecimal range by
        // BigDecimalUtils before they are written.
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
            (DynamicObject)model.getValue("unit", changeIndex), auditqty, baseUnit);
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
            (DynamicObject)model.getValue("unit", changeIndex), qty, baseUnit);

        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "auditbaseqty");

        // The four writes happen in init mode and the row is then redrawn once. Unpicked quantity
        // is audit quantity minus quantity already issued. Example: audit 10 and issued 4 give
        // unpicked 6, and the base-unit pair is computed the same way.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        // 未领数量和基本单位未领数量
        model.setValue("unpickqty",
            auditqty.subtract((BigDecimal)model.getValue("useoutqty", changeIndex)), changeIndex);
        model.setValue("unpickbaseqty",
            auditbaseQty.subtract((BigDecimal)model.getValue("useoutbaseqty", changeIndex)), changeIndex);
        model.endInit();
        BillViewHelper.updateViewRow(getView(), changeIndex, "billentry");
    }

    /**
     * 根据供应方类型，动态设置供应方默认值
     * 
     * @param changeIndex
     */
    private void setSupplyDefalut(int changeIndex) {
        // Only the "bos_org" supply mode with a header inventory organization gets a default. The
        // first owner returned for that organization is used, and if there is none, the
        // organization itself is used when it is an accounting organization. Otherwise the
        // supplier is left as it is.
        String supplymode = (String)this.getModel().getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject)this.getModel().getValue("invorg");// 库存组织
        if ("bos_org".equals(supplymode) && invorg != null) {
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            if (!ownerArray.isEmpty()) {
                this.getModel().setValue("supplierid", ownerArray.get(0), changeIndex);// 供应方
            } else {
                // 如果库存组织为核算组织，则填充其本身
                if ((Boolean)invorg.get("fisaccounting")) {
                    this.getModel().setValue("supplierid", invorg, changeIndex);
                }
            }
        }
    }

    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The outbound location picker needs an outbound warehouse on the selected row; without
        // one the picker is cancelled with a tip.
        int seq = getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("outwarehouseid", seq);// 仓库
        if (warehouse == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入调出仓库", "MdcApplyBillEditTplPlugin_2", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }

    /**
     * Reads the location ids configured under the warehouse directly from t_bd_warehouseentry on
     * the "sys" route, skipping null and zero ids. The picker is then limited to those ids. The
     * DataSet is closed by try-with-resources.
     */
    private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<Object>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fentryid,flocationid from t_bd_warehouseentry where fid = ?",
            warehouseold.getPkValue());
        try (DataSet ds = DB.queryDataSet(MdcApplyBillEditTplPlugin.class.getName() + "locationFilter",
            DBRoute.of("sys"), sql)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Object flocationid = next.get("flocationid");
                if (flocationid != null && !flocationid.equals(0L)) {
                    locationList.add(flocationid);
                }
            }
        }
        // 加过滤条件
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

    }

    /**
     * 补料错误原因过滤
     * 
     * @param e
     */
    private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
        // Requisition types A, B and E get reason groups with attribute "B", types C and D get
        // attribute "A", and any other type opens the picker unfiltered.
        String reqtype = (String)this.getModel().getValue("reqtype");
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        if (reqtypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "B");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (returntypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "A");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * 调出仓库F7过滤
     * 
     * @param e
     */
    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The outbound warehouse picker reads the outbound inventory organization from the
        // selected row and refuses to open without it.
        int seq = getSelectEntryRowIndex();
        DynamicObject org = (DynamicObject)this.getModel().getValue("outinvorg", seq);// 库存组织
        if (org == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入调出库存组织", "MdcApplyBillEditTplPlugin_3", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouseFilter(org, e);
    }

    private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        // Lists the warehouses of the organization that have finished initialization, dropping
        // null ids. When none remain, the filter becomes a single equality on id 0 instead of an
        // empty in-list.
        Long[] warehouseids = MdcApplyBillUtils.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();// 仓库
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            // 加过滤条件
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            // 加过滤条件
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The supply location picker needs a supply warehouse on the selected row and shares
        // locationFilter with the outbound location picker.
        int seq = getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", seq);// 仓库
        if (warehouse == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入供货仓库", "MdcApplyBillEditTplPlugin_4", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }

    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The supply warehouse picker is scoped by the header inventory organization rather than a
        // row value.
        DynamicObject org = (DynamicObject)this.getModel().getValue("invorg");// 库存组织
        if (org == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入库存组织", "MdcApplyBillEditTplPlugin_5", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouseFilter(org, e);
    }

    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // In "bos_org" supply mode the supplier picker is limited to the inventory organization's
        // owners, plus the organization itself when it is an accounting organization. Other modes,
        // or a missing organization, leave the picker unfiltered.
        int index = getSelectEntryRowIndex();
        String supplyfield = (String)this.getModel().getValue("supplymode", index);
        DynamicObject invorg = (DynamicObject)this.getModel().getValue("invorg");// 库存组织
        if ("bos_org".equals(supplyfield) && invorg != null) {
            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            array.addAll(ownerArray);

            if ((Boolean)invorg.get("fisaccounting")) {
                array.add(invorg.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));

        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Imported rows are post-processed by MdcApplyBillImportHelper, which receives the model,
        // the view and this plugin.
        super.afterImportData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        MdcApplyBillImportHelper.afterImportData(e, model, view, this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill gets a fresh applicant, department, settlement organization and currency
        // for the current user and organization before its rows are rebuilt.
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 申请人信息
        applyUserInit();
        // 结算币别
        initCurrency();
        DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billentryColl) {
            // The row index is derived from the 1-based seq, so seq 1 maps to index 0. The steps
            // below repeat the material, order-number and second-unit branches of propertyChanged
            // because copying raises no change events. The order lookup here does not add
            // getExtQFilter.
            int changeIndex = entry.getInt("seq") - 1;
            Object materialObj = entry.get("material");
            Object orderno = entry.get("orderno");
            Object qtyunit2ndObj = entry.get("qtyunit2nd");
            if (materialObj != null) {
                // 设置供应方默认值
                setSupplyDefalut(changeIndex);
                // 校验是否为返工，引单生成关联订单存在产成品产品，且领用物料等于订单产品则为返工领用
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        setReworkFlag(materialObj, entrys, changeIndex);
                    }
                }
                // 异动物料时，需要清空物料版本
                this.getModel().setValue("mversion", null, changeIndex);
            }
            if (orderno != null) {
                String stockno = orderno.toString();

                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {

                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");

                        DynamicObject stockdym = BusinessDataServiceHelper
                            .loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 1),
                                "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                                new QFilter[] {new QFilter("orderentryid", "=", entrys.get(0).getPkValue())});
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    // 清空引单生成字段值
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                }

            }
            if (qtyunit2ndObj != null) {
                if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);
                }
            }

            // Runs for every copied row, so base and unpicked quantities are recomputed even when
            // no other field was present.
            setBizQtyAndUnit(changeIndex);

        }
    }

    /**
     * 初始化币别，按当前申请组织的本位币进行赋默认值。
     */
    private void initCurrency() {
        // 申请组织
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // A missing organization or missing currency data clears the settlement currency instead
        // of keeping the copied value. Otherwise the organization's base currency id is used.
        if (org == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        // 本位币和汇率表
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
        if (map == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        // 结算币别
        this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
    }
}
