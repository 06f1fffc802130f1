/*
 * Supports an inventory requisition bill whose entry rows are linked to production orders and to
 * the component lists that reference them. It filters lookup lists, opens pickers for workshop,
 * production order, operation and work centre, and writes the picked data back into the header or
 * the selected entry row. Picker results come back through closedCallBack under the action id
 * given to each CloseCallBack, and the workshop, operation and work centre text fields are pushed
 * back to the value that callback cached. Page cache flags such as isIgnoreChangeListener and
 * isIgnoreChangeEntryIsAdd are set by one handler and read by another, so that property and row
 * events skip work while the code itself is changing data. Whenever an order link or material
 * changes, setIsRework or setReWorkByDynamicObject recomputes the rework flag.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.helper.AccountOrgHelper;
import kd.scmc.im.common.mdc.utils.MeasureUnitUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * One instance serves as listener for its own controls: registerListener adds it for F7 lookups,
 * hyperlink clicks on the entry grid and clicks on the workshop field and order column, so each
 * callback below checks which field or action id it was called for.
 */
public class MftReqOutBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener, ClickListener {

    private static Log logger = LogFactory.getLog(MftReqOutBillEdit.class);

    /**
     * 数量
     */
    public static final String KEY_QTY = "qty";

    /**
     * 业务类型
     */
    public static final String KEY_BIZTYPR = "biztype";

    /**
     * 车间
     */
    public static final String KEY_WORKSHOP = "workshop";

    /**
     * 车间ID
     */
    public static final String KEY_WORKSHOPID = "workshopid";

    /**
     * 生产工单
     */
    public static final String KEY_MANUBILL = "manubill";

    /**
     * 生产工单ID
     */
    public static final String KEY_MANUBILLID = "manubillid";

    /**
     * 生产工单分录
     */
    public static final String KEY_MANUENTRY = "manuentry";

    /**
     * 生产工单分录ID
     */
    public static final String KEY_MANUENTRYID = "manuentryid";

    /**
     * 工序
     */
    public static final String KEY_OPERATION = "operation";

    /**
     * 工序ID
     */
    public static final String KEY_OPERATIONID = "operationid";

    /**
     * 工作中心
     */
    public static final String KEY_WORKCENTER = "workcenter";

    /**
     * 工作中心ID
     */
    public static final String KEY_WORKCENTERID = "workcenterid";

    /**
     * 车间基础资料实体
     */
    public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";

    /**
     * 生产工单实体
     */
    public static final String ENTITYID_MANUFACTUREBILL = "pom_mftorder";

    /**
     * 工序实体
     */
    public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";

    /**
     * 工作中心实体
     */
    public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";

    public static final String KEY_WAREHOUSE = "warehouse";
	public static final String KEY_ORG = "org";
	public static final String KEY_BIZORG = "bizorg";
    /**
     * Key of the bill's entry, used both as the grid control key and as the entry collection name;
     * most row-level reads and writes go through it by row index.
     */
    public static final String KEY_ENTRY = "billentry";
    /**
     * Entry collection name on the production order; the filters and property paths in
     * setOrderInfo and showBillList spell out the same name as text.
     */
    public static final String KEY_MANUFACTUREBILLENTRY = "treeentryentity";

    private static final String KEY_BOS_ORG = "bos_org";

    /**
     * 参数是否初始化标识
     */
    public String isinital = "false";

    @Override
    public void initialize() {
        super.initialize();
        this.getPageCache().get("isinital");
    }

    /**
     * Must run before the user acts, because each lookup filter, click picker and hyperlink below
     * works only when its control has this plugin registered as a listener.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit workshop = this.getView().getControl(KEY_WORKSHOP);
        workshop.addClickListener(this);
        UnitEdit unitEdit = (UnitEdit) this.getView().getControl("unit");
        unitEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getView().getControl(KEY_BIZORG);
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit materialEdit = this.getView().getControl("material");
        materialEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addHyperClickListener(this);
        // Registers the order column with the base class, so a click on it arrives in click, which
        // opens the multi-select order list.
        super.addClickListeners(KEY_MANUBILL);
        
    }

    /**
     * Handles each lookup by the name of the property being edited. Cancelling the event keeps the
     * list from opening, and filters added to the show parameter narrow it. Warehouse and
     * production org depend on the header inventory org, unit on the selected row's material, and
     * material, on the feed order form only, on the production org.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // F7控件
        String key = e.getProperty().getName();
        // 列表显示参数
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Only warehouses that WarehouseHelper returns for the header inventory org can be picked,
        // so that org must be chosen first.
        if (StringUtils.equals(KEY_WAREHOUSE, key)) {
            DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue(KEY_ORG);
            if (supplyOrg == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入库存组织", "MftReqOutBillEdit_0", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // The org primary key is cast to Long, so the org must use a Long key.
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) supplyOrg.getPkValue());
            QFilter qfilter = new QFilter("id", "in", warehouseids);
            showParameter.getListFilterParameter().getQFilters().add(qfilter);

        } else if (StringUtils.equals(KEY_BIZORG, key)) {
            // Production org choices are limited to the ids that OrgUnitServiceHelper.getFromOrgs
            // returns for the inventory org, with the view numbers passed as literals here.
            DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue(KEY_ORG);
            if (supplyOrg == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先录入库存组织!", "MftReqOutBillEdit_1", "scmc-mm-mdc",
                                new Object[0]));
                e.setCancel(true);
                return;
            }
            // The same call and arguments appear in afterBindData, so the default production org
            // set there is one of the choices offered here.
            List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long) supplyOrg.getPkValue(), "04", true);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));

        } else if (StringUtils.equals("unit", key)) {
            // Unit lookup always acts on the first selected grid row, so a row must be selected
            // and must already carry a material.
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showMessage(ResManager.loadKDString("未选中分录。", "MftReqOutBillEdit_2", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (null == material) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择物料。", "MftReqOutBillEdit_4", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Collects the id of every unit that the material's unit list offers; each returned
            // element holds its unit under measureunitid.
            DynamicObject[] ids = MeasureUnitUtils.getMeasureUnit(material.getLong("id"));
            ArrayList<Long> idList = new ArrayList<>();
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    idList.add(Long.valueOf(ids[i].getDynamicObject("measureunitid").getLong("id")));
                }
            }
            // Instead of adding a new filter, the unit ids are appended to each existing filter of
            // the form id in ..., which widens what the list already allows. If no such filter is
            // present, the list is left as it was. For example, an existing id in [10] and
            // material units 20 and 30 give id in [10, 20, 30].
            if (CollectionUtils.isNotEmpty(idList)) {
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                List<QFilter> collect = qFilters.stream()
                        .filter(filter -> ("in".equals(filter.getCP()) && "id".equals(filter.getProperty())))
                        .collect(Collectors.toList());
                for (QFilter qFilter : collect) {
                    // The cast expects the filter value to be an ArrayList; any other collection
                    // type would fail here.
                    ArrayList value = (ArrayList) qFilter.getValue();
                    value.addAll(idList);
                }
            }
        } else if (StringUtils.equals("material", key)) {
            // Material filtering applies only on the feed order form, and only to rows whose isadd
            // flag is set (afterAddRow and the newentry operation set it). Other rows keep the
            // default material list.
            String formId = getModel().getDataEntityType().getName();
            boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
            if (isMftReqOut) {
                EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
                // With no row selected, the lookup opens without the extra filter and is not
                // cancelled.
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }

                int rowIndex = entryGrid.getSelectRows()[0];

                // The row's isadd value is unboxed to a boolean, so it has to be filled on every
                // row.
                boolean isadd = (boolean) getModel().getValue("isadd", rowIndex);
                if (isadd) {
                    DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
                    if (null == bizOrg) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择生产组织。",
                                "MftReqOutBillEdit_5", "scmc-mm-mdc", new Object[0]));
                        e.setCancel(true);
                        return;
                    }

                    // Limits materials to those whose manufacturing info (bd_materialmftinfo) is
                    // visible to the production org, using the base-data filter the helper builds
                    // for that org.
                    QFilter mftmaterialFilter = BaseDataServiceHelper
                            .getBaseDataFilter("bd_materialmftinfo", Long.parseLong(bizOrg.getPkValue().toString()));
                    ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                    listShowParameter.getListFilterParameter().getQFilters().add(mftmaterialFilter);
                }
            }
        }

    }

    /**
     * Skips everything while the page cache holds "true" for isIgnoreChangeListener, which
     * afterCreateNewData sets while it writes defaults. Later branches are independent ifs keyed
     * on the changed property, and they share the row index and entry row of the change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        // Only the first change in the set is read, here and for the row index below, so every
        // branch works on one row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 车间
        if (this.KEY_WORKSHOP.equals(key)) {
            // The workshop text field can hold only the name that closedCallBack cached. Clearing
            // the field clears the stored id. With no cached name, the id is always cleared.
            // Otherwise, any value that differs from the cached name is replaced by it, which
            // re-enters this handler with a matching value and stops there.
            if ("".equals(newValue) || newValue == null) {
                this.getModel().setValue(KEY_WORKSHOPID, null);
            }

            if (this.getPageCache().get(KEY_WORKSHOP) == null) {
                this.getModel().setValue(KEY_WORKSHOPID, null);
            } else {

                String cachedValue = this.getPageCache().get(KEY_WORKSHOP);
                if (!newValue.toString().equals(cachedValue)) {
                    this.getModel().setValue(KEY_WORKSHOP, cachedValue);
                }
            }
        }
        // 生产工单
        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex();
        // The entry row is read once, up front, because the order, sequence and material branches
        // all pass it to setIsRework.
        DynamicObject entryDyn = (DynamicObject) this.getModel().getEntryRowEntity("billentry", rowIndex);
        String entityName = this.getModel().getDataEntityType().getName();

        // Order handling runs only on the feed and return bill types, which are told apart by
        // comparing the entity name with the BillTypeEnum names.
        boolean isFeed = BillTypeEnum.FEED_ORDER.getName().equals(entityName);
        boolean isReturn = BillTypeEnum.RETURN_ORDER.getName().equals(entityName);

        // Order number edit. A blank number clears every field that setOrderInfo fills, except
        // tracknumber and project. A filled number is checked and applied. On failure the message
        // is shown and the number is cleared, which runs this branch again with a blank value and
        // clears the rest.
        if ((isFeed || isReturn) && this.KEY_MANUBILL.equals(key)) {
            String orderno = (String) this.getModel().getValue(KEY_MANUBILL, rowIndex);
            if (StringUtils.isBlank(orderno)) {
                this.getModel().setValue(KEY_MANUBILL, null, rowIndex);
                this.getModel().setValue(KEY_MANUBILLID, null, rowIndex);
                this.getModel().setValue(KEY_MANUENTRYID, null, rowIndex);
                this.getModel().setValue("srcbillnumber", null, rowIndex);
                this.getModel().setValue("mainbillnumber", null, rowIndex);
                this.getModel().setValue("mainbillid", null, rowIndex);
                this.getModel().setValue("mainbillentity", null, rowIndex);
                this.getModel().setValue("manuentry", null, rowIndex);
            } else {
                String manuentry = (String) this.getModel().getValue("manuentry", rowIndex);
                // Passes the row's current sequence text, so a number typed after a sequence is
                // checked against that row of the order.
                String setOrderInfo = this.setOrderInfo(rowIndex, orderno, manuentry);
                if (!StringUtils.isBlank(setOrderInfo)) {
                    this.getView().showTipNotification(setOrderInfo);
                    this.getModel().setValue(KEY_MANUBILL, null, rowIndex);
                } else {
                    // Rework is recomputed only after a successful fill, when manuentryid points
                    // at the new order row.
                    this.setIsRework(entryDyn);
                }
            }
            // Leaves isIgnoreChangeListener as "false" after the order branch, so the next edit is
            // handled normally.
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }

        // On the feed form, a change to the order row sequence (manuentry) runs the same check
        // with the row's current order number, unless the page cache holds "true" for
        // isIgnoreEntrySeqChange. A failed check clears the order number, which in turn clears the
        // row's order fields through the branch above.
        if (isFeed && "manuentry".equals(key)) {
            String isIgnoreEntrySeqChange = this.getPageCache().get("isIgnoreEntrySeqChange");
            if (!"true".equals(isIgnoreEntrySeqChange)) {
                String orderno = (String) this.getModel().getValue(KEY_MANUBILL, rowIndex);
                String manuentry = (String) this.getModel().getValue("manuentry", rowIndex);
                String setOrderInfo = this.setOrderInfo(rowIndex, orderno, manuentry);
                if (!StringUtils.isBlank(setOrderInfo)) {
                    this.getView().showTipNotification(setOrderInfo);
                    this.getModel().setValue(KEY_MANUBILL, null, rowIndex);
                } else {
                    this.setIsRework(entryDyn);
                }
            }
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }

        // 工序
        if (this.KEY_OPERATION.equals(key)) {
            // Same guard as for the workshop, applied to the changed row: the number cached by the
            // operation picker replaces any other typed text. An empty value is left as it is and
            // only clears the stored operation id.
            if ("".equals(newValue) || newValue == null) {
                this.getModel().setValue(KEY_OPERATIONID, null, rowIndex);
            }

            if (this.getPageCache().get(KEY_OPERATION) == null) {
                this.getModel().setValue(KEY_OPERATIONID, null, rowIndex);
            } else {

                String cachedValue = this.getPageCache().get(KEY_OPERATION);
                if (!"".equals(newValue)) {
                    if (!newValue.toString().equals(cachedValue)) {
                        this.getModel().setValue(KEY_OPERATION, cachedValue, rowIndex);
                    }
                }
            }
        }
        // 工作中心
        if (this.KEY_WORKCENTER.equals(key)) {
            // Same per-row guard for the work centre, comparing with the name cached when a work
            // centre was picked.
            if ("".equals(newValue) || newValue == null) {
                this.getModel().setValue(KEY_WORKCENTERID, null, rowIndex);
            }

            if (this.getPageCache().get(KEY_WORKCENTER) == null) {
                this.getModel().setValue(KEY_WORKCENTERID, null, rowIndex);
            } else {

                String cachedValue = this.getPageCache().get(KEY_WORKCENTER);
                if (!"".equals(newValue)) {
                    if (!newValue.toString().equals(cachedValue)) {
                        this.getModel().setValue(KEY_WORKCENTER, cachedValue, rowIndex);
                    }
                }
            }
        }
        // 当物料变动时，影响是否返工
        if ("material".equals(key)) {

            // A new material can change whether the row matches the order's product, so rework is
            // recomputed for the row.
            setIsRework(entryDyn);
        }

        // When the out-inventory type changes, owner and keeper types are copied from the matching
        // row of the header inventory scheme's outinvtypeentry. Scheme rows without a type, or
        // with a blank owner or keeper type, are skipped. If several rows match, the last one
        // wins. The header invscheme has to be set, because it is read without a check.
        if ("outinvtype".equals(key)) {
            Object outinvType = this.getModel().getValue("outinvtype", rowIndex);
            Long outinvTypeId = getDyObjId(outinvType);
            DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
            DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
            for (DynamicObject dyn : outInvTypeEntry) {
                Object outinvtype = dyn.get("outinvtype");
                Long dyObjId = getDyObjId(outinvtype);
                String outOwnerType = dyn.getString("outownertype1");
                String outKeeperType = dyn.getString("outkeepertype1");
                if (dyObjId == null) {
                    continue;
                }
                if (dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType)) {
                    this.getModel().setValue("outownertype", outOwnerType, rowIndex);
                    this.getModel().setValue("outkeepertype", outKeeperType, rowIndex);
                }
            }
        }

    }

    /**
     * Reduces a field value to an id whether it arrives as a loaded base-data object (its id
     * field) or already as a Long. Null and any other type give null, and callers skip those. For
     * example, a DynamicObject with id 7 and the Long 7 both give 7, so the equals test in
     * propertyChanged matches them.
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        }
        
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject) dyObj).getLong("id");
        }
        
        if (dyObj instanceof Long) {
            return (Long) dyObj;
        }
        return null;
    }

    /**
     * 分录-生产工单改变
     *
     * @param rowIndex
     * @param orderno
     */
    private String setOrderInfo(int rowIndex, String orderno, String manuentryStr) {
        // Returns an empty string when no order number is given or when the fill succeeds, and a
        // message to show otherwise. It finds an order that passes the same status filters as
        // showBillList, picks the order row, then loads the component list that references that
        // row. That list must be audited before the order, source, tracknumber and project fields
        // are written into the row.
        String result = "";
        if (StringUtils.isNotBlank(orderno)) {
            // 查询生下达单据状态为“已审核”，事务类型允许关联生产计划”- 领料，取得对应的生产订单组件清单
            QFilter filter = new QFilter("billno", "=", orderno);
            // seqInfo is used only in the final failure message: the general entry word when no
            // sequence was typed, or the sequence text when one was.
            String seqInfo = ResManager.loadKDString("分录", "MftReqOutBillEdit_10", "scmc-mm-mdc", new Object[0]);// 无分录提示
            if (StringUtils.isNotBlank(manuentryStr)) {
                seqInfo = String.format(
                        ResManager.loadKDString("第%1$s", "MftReqOutBillEdit_13", "scmc-mm-mdc", new Object[0]),
                        manuentryStr);
                // A non-numeric sequence text reads as -1, which matches no order row, so it is
                // reported below as an entry that does not qualify. With no sequence, the message
                // only mentions the entry in general.
                filter.and(new QFilter("treeentryentity.seq", "=", NumberUtils.toInt(manuentryStr, -1)));
            }
            // 生产工单，单据状态=已审核
            filter.and(new QFilter("billstatus", "=", "C"));
            // 生产事务类型允许组件清单外领料
            filter.and(new QFilter("transactiontype.isoffreqallowed", "=", true));
            // 分录计划状态为已下达
            filter.and(new QFilter("treeentryentity.planstatus", "in", new Object[] {"C"}));
            // 分录业务状态为正常
            filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));
            // 分录产品类型为主产品
            filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
            // 生产工单的组织和当前单据的生产组织相等
            QFilter orgFilter;
            // The org filter is built the same way as in showBillList, so an order chosen from
            // that list also passes here.
            DynamicObject bizOrg = (DynamicObject) this.getModel().getValue(KEY_BIZORG);
            if (bizOrg != null) {
                orgFilter = new QFilter("org", "=", bizOrg.getPkValue());
            } else {
                orgFilter = new QFilter("org", "=", 0L);
            }
            filter.and(orgFilter);

            // The selected fields cover everything read from the order below: number, row
            // sequence, id, product type, tracknumber and bdproject.
            DynamicObject orderBill = BusinessDataServiceHelper.loadSingleFromCache("pom_mftorder",
                    "billno,treeentryentity.seq,treeentryentity.id,treeentryentity.producttype,treeentryentity.tracknumber,treeentryentity.bdproject",
                    filter.toArray());
            DynamicObject orderEntry = null;
            // Picks the target order row. With no sequence typed, it takes the first row whose
            // producttype is C. With a sequence, it takes the row whose seq equals it. Example:
            // rows seq 1 and 2, both type C; no sequence gives row 1, and sequence "2" gives row
            // 2.
            if (null != orderBill) {
                DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject temp : orderEntrys) {
                    long seq = (long) temp.getInt("seq");
                    String producttype = temp.getString("producttype");
                    // 一个工单多个主产品行情况下，当前按第一行主产品处理，不需要控制。
                    if ((StringUtils.isBlank(manuentryStr) && StringUtils.equals("C", producttype))
                            || (StringUtils.isNotBlank(manuentryStr) && Integer.parseInt(manuentryStr) == seq)) {
                        orderEntry = temp;
                        break;
                    }
                }
            }
            // 是生产工单主产品并且无组件清单 生产工单.分录.产品类型=主产品, 生产工单[上游]->生产订单分录->组件清单[下游]
            if (null != orderEntry) {
                // The component list (pom_mftstock) is found by the order entry id it references,
                // which ties it to exactly the row picked above.
                long orderentryid = orderEntry.getLong("id");
                QFilter qf = new QFilter("orderentryid.id", "=", orderentryid);

                // Only the list's number, status and id are used; its entries are loaded but not
                // read here.
                DynamicObject stockObj = BusinessDataServiceHelper.loadSingle("pom_mftstock",
                        "billno,billstatus,stockentry,stockentry.id", qf.toArray());
                if (stockObj != null) {
                    // 是否审核（已审核）
                    if (!"C".equals(stockObj.getString("billstatus"))) {
                        // Returns before any field is written, so the row keeps its previous
                        // values apart from what the caller clears.
                        result = String.format(
                                ResManager.loadKDString("组件清单%s未审核。", "MftReqOutBillEdit_15", "scmc-mm-mdc", new Object[0]),
                                stockObj.getString("billno"));
                        return result;
                    }

                    // 单据编号
                    this.getModel().setValue(KEY_MANUBILL, orderBill.getString("billno"), rowIndex);
                    // 生产订单ID
                    this.getModel().setValue(KEY_MANUBILLID, orderBill.getPkValue(), rowIndex);
                    // 生产订单分录ID
                    this.getModel().setValue(KEY_MANUENTRYID, orderEntry.getPkValue(), rowIndex);
                    // 源单编号（组件清单）
                    this.getModel().setValue("srcbillnumber", stockObj.getString("billno"), rowIndex);
                    // 来源单据单号（组件清单）
                    this.getModel().setValue("mainbillnumber", stockObj.getString("billno"), rowIndex);
                    // 来源单据ID（组件清单ID）
                    this.getModel().setValue("mainbillid", stockObj.getString("id"), rowIndex);
                    // 来源单据标识 组件清单pom_mftstock
                    this.getModel().setValue("mainbillentity", "pom_mftstock", rowIndex);
                    // Stores the order row's seq in manuentry, so a row left without a sequence
                    // ends up with the number of the first main-product row that was picked.
                    this.getModel().setValue(KEY_MANUENTRY, orderEntry.get("seq"), rowIndex);
                    // 追踪号
                    this.getModel().setValue("tracknumber", orderEntry.get("tracknumber"), rowIndex);
                    // 项目
                    this.getModel().setValue("project", orderEntry.get("bdproject"), rowIndex);
                } else {
                    // The order row passed every filter, but no component list references it.
                    result = String.format(
                            ResManager.loadKDString("生产工单%1$s第%2$s行无对应组件清单。", "MftReqOutBillEdit_7", "scmc-mm-mdc",
                                    new Object[0]),
                            orderno, orderEntry.getInt("seq"));
                }
            } else {
                // Either no order matched the filters or no row matched the sequence; seqInfo
                // tells the user which row was asked for.
                result = String.format(
                        ResManager.loadKDString(
                                "生产工单[%1$s]%2$s行不满足[生产工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领料=是]或者无分录数据。",
                                "MftReqOutBillEdit_12", "scmc-mm-mdc", new Object[0]),
                        orderno, seqInfo);
            }
        }
        return result;
    }

    /**
     * Replaces editing of the workshop field with a picker. The production org, read here into
     * supplyOrg, must be set. The list shows only workshops with status C and enable 1 whose
     * createorg is that org or whose ctrlstrategy is 5. The callback id KEY_WORKSHOP sends the
     * choice to closedCallBack.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();

        if (key.equals("workshop")) {
            DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("bizorg");
            if (supplyOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织!", "MftReqOutBillEdit_3",
                        "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 组装过滤条件
            List<QFilter> qfList = new ArrayList<QFilter>();
            // These filters replace the list's filters rather than adding to them, because
            // setQFilters is given the whole list.
            QFilter auditFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // The or is built inside a single filter, so it is ANDed as one unit with the status
            // and enable filters.
            QFilter orgFilter = new QFilter("createorg", "=", supplyOrg.get("id")).or("ctrlstrategy", "=",
                    "5");
            qfList.add(auditFilter);
            qfList.add(enableFilter);
            qfList.add(orgFilter);

            ListShowParameter showParameter = ShowFormHelper.createShowListForm(ENTITYID_WORKSHOPSETUP, false);
            // The action id routes the result to the workshop branch of closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, KEY_WORKSHOP);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().setQFilters(qfList);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Dispatches picker results by action id: workshop, production order, operation and work
     * centre. Each branch returns when the picker gave back no rows. The order, operation and work
     * centre branches also return when no grid row is selected, and otherwise always work on the
     * first selected row. A return inside one branch skips the later branches, which cannot match
     * the same id anyway.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (KEY_WORKSHOP.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // Only the first chosen workshop is used, even if the list allowed more.
            Object pkValue = rows.get(0).getPrimaryKeyValue();
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKSHOPSETUP);
            if (obj == null) {
                return;
            }
            // The name is cached before the field is set, so propertyChanged sees a value equal to
            // the cache and keeps it, and it does not clear the id set on the next line.
            this.getPageCache().put(KEY_WORKSHOP, obj.getString("workshoporg.name"));
            this.getModel().setValue(KEY_WORKSHOP, obj.getString("workshoporg.name"));
            this.getModel().setValue(KEY_WORKSHOPID, obj.getPkValue());

        }
        if (KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {
            // Production order result from showBillList, which allows multi-select at order-entry
            // level. Each chosen order row becomes one bill row.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            StringBuilder errMessage = new StringBuilder();

            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            // The first selected bill row is the insertion point; filled rows go there and below
            // it.
            int rowIndex = entryGrid.getSelectRows()[0];

            // Works on the live entry collection of the data entity and changes it directly, so
            // the grid shows the result only after updateView at the end.
            DynamicObjectCollection billentry = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("billentry");
            List<Object> pkValues = new ArrayList<>();
            // Collects the chosen order entry ids in selection order; this order decides the order
            // of the new rows.
            rows.forEach(t -> pkValues.add(t.getEntryPrimaryKeyValue()));
            final String selectField = "id,billno,treeentryentity.seq as seq,treeentryentity.id as entryid";
            // Two queries, orders by entry id and component lists by referenced entry id, are
            // joined on that entry id into one row per order entry with its component list number,
            // status and id. Both DataSets are closed by try-with-resources.
            try (DataSet order = QueryServiceHelper.queryDataSet("query_mftorder", "pom_mftorder", selectField,
                    new QFilter[] {new QFilter("treeentryentity.id", "in", pkValues)}, "")) {
                try (DataSet stock = QueryServiceHelper.queryDataSet("query_mftstock", "pom_mftstock",
                        "billno as stockbillno,billstatus,id as stockid,orderentryid.id",
                        new QFilter[] {new QFilter("orderentryid.id", "in", pkValues)}, "")) {
                    DataSet res = order.join(stock).select(
                            new String[] {"id", "seq", "billno", "stockid", "billstatus", "stockbillno", "entryid"})
                            .on("entryid", "orderentryid.id").finish();
                    boolean flag = true;
                    // newentry adds a row with the form's defaults. That row is taken straight
                    // back out of the collection and kept only as a template for cloning. Because
                    // it is removed before any row is filled, rowIndex still points at the row the
                    // user selected.
                    this.getView().invokeOperation("newentry");
                    final DynamicObject tempt = (DynamicObject) billentry.get(billentry.size() - 1);
                    billentry.remove(tempt);
                    DynamicObject dynamicObject = new DynamicObject();
                    for (int i = 0; i < pkValues.size(); i++) {
                        Object o = pkValues.get(i);
                        // res is copied before each filter so that it can be filtered again for
                        // the next id; only the first joined row for an id is used.
                        DataSet select = res.copy().where("entryid =" + o);
                        if (select.hasNext()) {
                            Row next = select.next();
                            String stockbillno = next.getString("stockbillno");
                            if (StringUtils.isEmpty(stockbillno)) {
                                errMessage.append(String.format(ResManager.loadKDString(
                                        "生产工单[%1$s]第[%2$s]行无相应组件清单。", "MftReqOutBillEdit_9", "scmc-mm-mdc",
                                        new Object[0]), next.getString("billno"), next.get("seq")));
                                // Entries without a component list, or whose list status is not C,
                                // only add to the message and produce no row, so later entries
                                // take their place.
                                continue;
                            }
                            String billstatus = next.getString("billstatus");
                            if (!"C".equals(billstatus)) {
                                errMessage.append(String.format(ResManager.loadKDString(
                                        "生产工单[%1$s]所对应的组件清单[%2$s]未审核。", "MftReqOutBillEdit_6",
                                        "scmc-mm-mdc", new Object[0]), next.get("billno"), next.get("stockbillno")));
                                continue;
                            }
                            // 使用查询的结果塞到对应的分录行里,第一条在原来的现有行添加,其他的行通过copy原来分录行进行补充.
                            if (flag) {
                                dynamicObject = (DynamicObject) billentry.get(rowIndex);
                            } else {
                                dynamicObject = (DynamicObject) OrmUtils.clone(tempt, true, true);
                            }
                            // Leaves isIgnoreEntrySeqChange as "false" for each filled row, so
                            // later sequence edits are checked again in propertyChanged.
                            this.getPageCache().put("isIgnoreEntrySeqChange", "false");
                            // 单据编号
                            dynamicObject.set(KEY_MANUBILL, next.getString("billno"));
                            // 生产订单ID
                            dynamicObject.set(KEY_MANUBILLID, next.get("id"));
                            // 生产订单分录ID
                            dynamicObject.set(KEY_MANUENTRYID, next.get("entryid"));
                            dynamicObject.set(KEY_MANUENTRY, next.get("seq"));
                            // 源单编号（组件清单）
                            dynamicObject.set("srcbillnumber", next.get("stockbillno"));
                            // 来源单据单号（组件清单）
                            dynamicObject.set("mainbillnumber", next.get("stockbillno"));
                            // 来源单据ID（组件清单ID）
                            dynamicObject.set("mainbillid", next.get("stockid"));
                            // 来源单据标识
                            dynamicObject.set("mainbillentity", "pom_mftstock");
                            // 是否返工
                            this.setReWorkByDynamicObject(dynamicObject);
                            if (flag) {
                                flag = false;
                            } else {
                                rowIndex++;
                                // rowIndex moves forward before the insert, so each clone lands
                                // right after the one before it.
                                billentry.add(rowIndex, dynamicObject);
                            }
                        }
                    }
                }
            }
            // Refreshes the whole entry grid, because the rows were changed on the data objects
            // and not through setValue.
            this.getView().updateView(KEY_ENTRY);
            // All skipped entries are reported together in one tip after the rows are filled.
            if (!StringUtils.isBlank(errMessage)) {
                this.getView().showTipNotification(errMessage.toString());
            }
        }

        if ("operation".equals(closedCallBackEvent.getActionId())) {
            // Operation result: same pattern as the workshop, for the selected row. The operation
            // number is cached before it is set so that propertyChanged keeps it.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            // Only the first chosen operation is used.
            Object pkValue = rows.get(0).getPrimaryKeyValue();
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKPROCEDURE);
            if (obj == null) {
                return;
            }
            // KEY_OPERATION has the same value as the literal "operation" that this branch tests,
            // so propertyChanged compares with this cache entry.
            this.getPageCache().put(KEY_OPERATION, obj.getString("number"));
            this.getModel().setValue(KEY_OPERATION, obj.getString("number"), rowIndex);
            this.getModel().setValue(KEY_OPERATIONID, obj.getPkValue(), rowIndex);
        }

        if (KEY_WORKCENTER.equals(closedCallBackEvent.getActionId())) {
            // Work centre result: same pattern, caching and setting the work centre name for the
            // selected row.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            Object pkValue = rows.get(0).getPrimaryKeyValue();
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKCENTRE);
            if (obj == null) {
                return;
            }
            // The cache holds the last picked name for the whole page, not one per row, so
            // propertyChanged compares every row's work centre with the name picked last.
            this.getPageCache().put(KEY_WORKCENTER, obj.getString("name"));
            this.getModel().setValue(KEY_WORKCENTER, obj.getString("name"), rowIndex);
            this.getModel().setValue(KEY_WORKCENTERID, obj.getPkValue(), rowIndex);
        }

    }

    /**
     * Applies the same rework test as setIsRework, but writes isrework straight onto the given
     * entry object instead of through the model, for rows that are not in the collection yet.
     * isrework is true only when the production order row with the row's manuentryid has a
     * material whose master is the master of the row's material.
     */
    private void setReWorkByDynamicObject(DynamicObject billEntry) {
        if (null != billEntry) {
            boolean existsFlag = false;
            DynamicObject invMaterial = billEntry.getDynamicObject("material");
            if (null != invMaterial) {
                // A set material is expected to carry a masterid object; it is read without a
                // check.
                DynamicObject master = invMaterial.getDynamicObject("masterid");
                long masterid = master.getLong("id");
                long orderEntryId = billEntry.getLong("manuentryid");
                // With a master id or order entry id of 0, no query runs and the flag stays false.
                if (masterid != 0 && orderEntryId != 0 ) {
                    // 1.是否返工：若单据类型=生产领料，则查询单据对应的：生产订单的分录行的主产品物料=当前行的物料并且生产订单的分录行的id=当前行对应的生产订单分录id，则设置为true，反之为false。
                    QFilter qFilter = new QFilter("treeentryentity.material.masterid", "=", masterid);
                    qFilter.and("treeentryentity.id", "=", orderEntryId);
                    existsFlag = QueryServiceHelper.exists(ENTITYID_MANUFACTUREBILL, qFilter.toArray());
                }
            }
            // The flag is always written, so a row that no longer matches is reset to false.
            billEntry.set("isrework", existsFlag);
        }
    }

    /**
     * 新增单据后操作：默认设置供应货主 = 组织所属货主。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Suppresses propertyChanged while the default owner is written, so that change runs no
        // workshop, order or rework handling; the flag is turned off right after.
        getPageCache().put("isIgnoreChangeListener", "true");
        this.setSupplyOwner();
        getPageCache().put("isIgnoreChangeListener", "false");
        // 设置单据标识
        String billEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // Records the entity name of the form in the billentity field, so the saved bill carries
        // the entity that created it.
        this.getModel().setValue("billentity", billEntityName);
    }

    /***
     * 绑定完成后触发 给组织赋值
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getPageCache().put("isIgnoreChangeListener", "true");
        getPageCache().put("isIgnoreChangeListener", "false");
        // Feed and return forms are recognised by entity name here, not through BillTypeEnum as in
        // propertyChanged.
        String formId =  this.getModel().getDataEntityType().getName();
        boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
        boolean isMftReqReturn = "im_mdc_mftreturnorder".equals(formId);
        IFormView view = this.getView();
        // On the feed and return forms, addrow is enabled, and a missing production org is
        // defaulted from the inventory org.
        if (isMftReqOut || isMftReqReturn) {
            view.setEnable(true, "addrow");
            // 1、判断当前表单是否有组织的生产组织，若有，则赋值为生产组织，若没有，则获取默认的生产组织进行赋值
            DynamicObject bizorg = (DynamicObject) this.getModel().getValue(KEY_BIZORG);
            // Defaults only when no production org is set. It uses the inventory org itself if it
            // is among its usable production orgs, else the first of them, else the first org of
            // view "04". Example: inventory org 100 with usable orgs [200, 100] gives 100; with
            // [200, 300] it gives 200.
            if (null == bizorg) {
                DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue(KEY_ORG);
                if (supplyOrg != null) {
                    // 查看当前库存组织的可用生产组织，如包含当前库存组织，则默认设置为该组织，反之，则取列表第一个生产组织的ID
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long) supplyOrg.getPkValue(), "04",
                            true);
                    // A null or empty list falls through to the fallback over all orgs of the
                    // view.
                    if (null != idList && idList.size() > 0) {
                        Long supplyIrgId = supplyOrg.getLong("id");
                        if (idList.contains(supplyIrgId)) {
                            this.getModel().setValue(KEY_BIZORG, supplyIrgId);
                        } else {
                            this.getModel().setValue(KEY_BIZORG, idList.get(0));
                        }
                    } else {
                        // If that view also has no orgs, the production org stays empty, and
                        // lookups and order fills that need it will warn or find nothing.
                        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("04", false);
                        if (orgIds.size() > 0) {
                            this.getModel().setValue(KEY_BIZORG, orgIds.get(0));
                        }
                    }
                }
            }
        }
        final String[] fields = {"material"};
        // 当单据状态为草稿时，开放物料字段
        if (isMftReqOut && "A".equals(getModel().getValue("billstatus"))) {
            // On the feed form in draft status A, material is enabled cell by cell for each row,
            // so rows whose material would otherwise be locked can be edited.
            DynamicObjectCollection billentrys = getModel().getEntryEntity("billentry");
            for (DynamicObject billentry : billentrys) {
                // The row index is seq minus 1, which expects seq to number rows from 1 with no
                // gaps.
                int index = billentry.getInt("seq") - 1;
                for (String field : fields) {
                    view.setEnable(true, index, field);
                }
            }
        }
    }

    /**
     * 根据库存组织，获取货主。
     */
    private void setSupplyOwner() {
        // The inventory org and the current owner are read from the header before anything is set.
        DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
        DynamicObject supplyowner = (DynamicObject) this.getModel().getValue("supplyowner");
        // Fills supplyowner only when the inventory org is set and no owner is present, so an
        // owner already on the bill is kept. The owner comes from AccountOrgHelper for the org id
        // and the literal "05".
        if (!isNull(org) && isNull(supplyowner)) {
            supplyowner = AccountOrgHelper.getAccountByOrg(org.getLong("id"), "05");
            this.getModel().setValue("supplyowner", supplyowner);
        }
    }

    /**
     * Treats null, and strings that are blank after trimming, as empty; any other object,
     * including a DynamicObject, counts as empty only when null.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        }
        return obj == null;
    }

    /**
     * 数据加载之后，标记参数已初始化
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Stores "true" under isinital in the page cache, the key that initialize reads.
        this.getPageCache().put("isinital", Boolean.TRUE.toString());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String operateKey = source.getOperateKey();
        // Unaudit passes ismanual = "true" to the operation as an option variable, for use by the
        // code that runs the operation.
        if ("unaudit".equals(operateKey)) {
            source.getOption().setVariableValue("ismanual", "true");
        }

        // Raises isIgnoreChangeEntryIsAdd for the length of the copy, so afterAddRow does not set
        // isadd on copied rows; afterDoOperation turns it off again.
        if ("copyentryrow".equals(operateKey)) {
            getPageCache().put("isIgnoreChangeEntryIsAdd", "true");
        }

        // 批量回填跟单信息、单据来源、来源单据编码、来源单据内码、来源单据分录内码、源单单号、源单来源标识。
        if ("batchfillorderinfo".equals(operateKey)) {
            // Batch fill needs exactly one selected row as the source; with none or several, the
            // operation is cancelled after the tip.
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择一行分录。",
                                "MftReqOutBillEdit_14", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Handles each operation after it has run; the branches are independent, and several can
        // apply to one operation.
        if ("newentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            // The selected row is taken as the row that newentry added, and isadd is set with the
            // string "1", as afterAddRow does.
            this.getModel().setValue("isadd", "1", rowIndex);
        }

        // 审核、反审核、撤销提交后刷新界面
        if ("audit".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey())
                || "unsubmit".equals(e.getOperateKey())) {
            // Reloads the bill after a status change, so fields and locks match the new status.
            this.getView().invokeOperation("refresh");
        }

        String formId = this.getModel().getDataEntityType().getName();
        boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
        IFormView view = this.getView();
        final String[] fields = {"material"};
        // 当单据状态为草稿时，开放物料字段
        if (isMftReqOut && "A".equals(getModel().getValue("billstatus"))) {
            // Repeats the draft unlock from afterBindData, because operations can re-apply field
            // locks on the form.
            DynamicObjectCollection billentrys = getModel().getEntryEntity("billentry");
            for (DynamicObject billentry : billentrys) {
                int index = billentry.getInt("seq") - 1;
                for (String field : fields) {
                    view.setEnable(true, index, field);
                }
            }
        }

        // Ends the copy window opened in beforeDoOperation, so later added rows are marked again.
        if ("copyentryrow".equals(e.getOperateKey())) {
            getPageCache().put("isIgnoreChangeEntryIsAdd", "false");
        }

        // 批量回填跟单信息、单据来源、来源单据编码、来源单据内码、来源单据分录内码、源单单号、源单来源标识。
        if ("batchfillorderinfo".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            // beforeDoOperation cancelled the operation unless exactly one row was selected, so
            // index 0 is that row.
            int index = entryGrid.getSelectRows()[0];
            DynamicObject orderEntryDym = (DynamicObject) getModel().getEntryRowEntity(KEY_ENTRY, index);
            if (null != orderEntryDym) {
                DynamicObjectCollection billEntrys = getModel().getEntryEntity(KEY_ENTRY);
                // Rows that already have an order number are left as they are. Each blank row gets
                // all ten order, source, tracknumber and project fields of the selected row,
                // addressed by seq minus 1. Example: the selected row holds order X; rows 2 and 3
                // are blank, so both get X's values, while a row with order Y keeps Y.
                for (DynamicObject billEntry : billEntrys) {
                    String orderBillNo = billEntry.getString(KEY_MANUBILL);
                    if (StringUtils.isBlank(orderBillNo)) {
                        // Values are written through the model, so each order number set here
                        // raises the usual property change for that row.
                        int entryIndex = billEntry.getInt("seq") - 1;
                        getModel().setValue(KEY_MANUBILL, orderEntryDym.get(KEY_MANUBILL), entryIndex);
                        getModel().setValue(KEY_MANUBILLID, orderEntryDym.get(KEY_MANUBILLID), entryIndex);
                        getModel().setValue(KEY_MANUENTRYID, orderEntryDym.get(KEY_MANUENTRYID), entryIndex);
                        getModel().setValue("srcbillnumber", orderEntryDym.get("srcbillnumber"), entryIndex);
                        getModel().setValue("mainbillnumber", orderEntryDym.get("mainbillnumber"), entryIndex);
                        getModel().setValue("mainbillid", orderEntryDym.get("mainbillid"), entryIndex);
                        getModel().setValue("mainbillentity", orderEntryDym.get("mainbillentity"), entryIndex);
                        getModel().setValue(KEY_MANUENTRY, orderEntryDym.get(KEY_MANUENTRY), entryIndex);
                        getModel().setValue("tracknumber", orderEntryDym.get("tracknumber"), entryIndex);
                        getModel().setValue("project", orderEntryDym.get("project"), entryIndex);
                    }
                }
            }
        }

    }

    /**
     * A click on a row's order number opens that order (manubillid) read-only in a new main tab;
     * rows without an order id do nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        if (StringUtils.equals(KEY_MANUBILL, event.getFieldName())) {
            Object manubillid = this.getModel().getValue(KEY_MANUBILLID, event.getRowIndex());
            if (manubillid != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(this.ENTITYID_MANUFACTUREBILL);
                showParameter.setPkId(manubillid);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }


    /**
     * 单据标题点击事件，目前只有生产订单这一个字段有点击事件
     * @Param: [evt]
     */
    @Override
    public void click(EventObject evt) {
        // Only the order column reaches showBillList, and its key doubles as the callback action
        // id that closedCallBack tests.
        Control sourceField = (Control) evt.getSource();
        if (StringUtils.equals(sourceField.getKey(), KEY_MANUBILL)) {
            showBillList(sourceField.getKey());
        }
    }
    
    /**
     *  初始化生产订单列表的查询条件
     * @Param: [sourcekey] 控件key
     */
    private void showBillList(String sourcekey){
        // Opens a multi-select production order list with the same status, transaction type, plan
        // status, business status, product type and org filters that setOrderInfo applies, so a
        // picked order also passes that check. The selection returns to closedCallBack under the
        // given key.
        String entityNumber = ENTITYID_MANUFACTUREBILL;
        if (!StringUtils.isEmpty(sourcekey)) {
            List<QFilter> qFilters = new ArrayList<>();
            // 生产工单，单据状态=已审核
            qFilters.add(new QFilter("billstatus", "=", "C"));
            // 生产事务类型允许组件清单外领料
            qFilters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
            // 分录计划状态为已下达
            qFilters.add(new QFilter("treeentryentity.planstatus", "in", new Object[] {"C"}));
            // 分录业务状态为正常
            qFilters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));
            // 分录产品类型为主产品
            qFilters.add(new QFilter("treeentryentity.producttype", "=", "C"));
            // 生产工单的组织和当前单据的生产组织相等
            QFilter orgFilter;
            // The org filter compares the order's org with the production org's key, or with 0L
            // when none is set.
            DynamicObject bizOrg = (DynamicObject) this.getModel().getValue(KEY_BIZORG);
            if (bizOrg != null) {
                orgFilter = new QFilter("org", "=", bizOrg.getPkValue());
            } else {
                orgFilter = new QFilter("org", "=", 0L);
            }
            qFilters.add(orgFilter);
            
            // 生产部门
            DynamicObject bizdept = (DynamicObject) this.getModel().getValue("bizdept");
            // With a production department on the header, order rows must have either that
            // department's id or 0 as producedept; without one, no department filter is added.
            if (null != bizdept){
                Set<Long> bizdeptIds = new HashSet<>(16);
                bizdeptIds.add(0L);
                bizdeptIds.add(bizdept.getLong("id"));
                QFilter bizdeptFilter = new QFilter("treeentryentity.producedept", "in", bizdeptIds);
                qFilters.add(bizdeptFilter);
            }

            // 生成UI容器
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            // Multi-select lets one pick fill several bill rows, which closedCallBack inserts
            // after the selected row.
            showParameter.setMultiSelect(true);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }
    
    /**
     * 是否返工
     * 赋值：
     * 1.是否返工：若单据类型=生产领料，则查询单据对应的：生产订单的分录行的主产品物料=当前行的物料并且生产订单的分录行的id=当前行对应的生产订单分录id，则设置为true，反之为false。
     * param billEntry
     */
    private void setIsRework(DynamicObject billEntry) {
        // Same test as setReWorkByDynamicObject, but it writes through the model at index seq
        // minus 1, so the grid shows the new value. A null entry is ignored, and an entry without
        // material is set to false.
        if (null != billEntry) {
            boolean existsFlag = false;
            DynamicObject invMaterial = billEntry.getDynamicObject("material");
            if (null != invMaterial) {
                DynamicObject master = invMaterial.getDynamicObject("masterid");
                long masterid = master.getLong("id");
                long orderEntryId = billEntry.getLong("manuentryid");
                // A master id or order entry id of 0 means the row is not linked yet, so no query
                // runs and rework is false.
                if (masterid != 0 && orderEntryId != 0 ) {
                    QFilter qFilter = new QFilter("treeentryentity.material.masterid", "=", masterid);
                    qFilter.and("treeentryentity.id", "=", orderEntryId);
                    existsFlag = QueryServiceHelper.exists(ENTITYID_MANUFACTUREBILL, qFilter.toArray());
                }
            }
            // 设置是否返工
            this.getModel().setValue("isrework", existsFlag, billEntry.getInt("seq") - 1);
        }
    }


    /**
     * Marks new billentry rows as added (isadd "1") when they have no upstream link records in
     * billentry_lk; rows with links stay unmarked.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // While copyentryrow runs, beforeDoOperation has set this flag, so copied rows keep the
        // isadd value they were copied with.
        if ("true".equals(getPageCache().get("isIgnoreChangeEntryIsAdd"))) {
            return;
        }
        if (KEY_ENTRY.equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                // Each added row is read back from the model by its index to check its link
                // collection.
                DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity(KEY_ENTRY).get(rowIndex);
                DynamicObjectCollection linkColl = entry.getDynamicObjectCollection("billentry_lk");
                // 无上游关联记录的分录视为新增行
                if (linkColl == null || linkColl.size() == 0) {
                    // isadd is what beforeF7Select checks to decide whether the material lookup is
                    // limited to the production org.
                    getModel().setValue("isadd", "1", rowIndex);
                }
            }
        }
    }

}
