/*
 * Runs the edit form of a bill whose header holds orgs and whose billentry grid holds material
 * rows. It fills header defaults when a bill is created or copied: bill type, business type,
 * applicant, department, settlement org, currency and each row's inspection org. Clicking orderno
 * opens a multi-select order list, and the chosen order entries are written into grid rows from
 * stock records matched by order entry id. F7 pickers for supplier, warehouses and locations are
 * narrowed by the inventory org, the selected row and the supply mode. Operations get checks and
 * option variables before they run, and lock states are reset after. The page cache carries the
 * old and new header inventory org from propertyChanged to confirmCallBack.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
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

public class MdcReturnApplyBillEditTplPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Controls switched together by enableAll and disableAll: the grid, its row buttons and the
     * header fields that afterBindData locks for status D and unlocks for status A.
     */
    private static final String[] allkeys = new String[]{"billentry", "unit", "auditqty", "biztime", "applyuser", "settlecurrency", "comment", "accountorg", "applydept", "biztype", "invorg", "applyuser", "addrow", "deleterow", "fillbatch", "attachmentpanel", "billtype"};
    /**
     * Fields that get this plugin as their BeforeF7Select listener in registerListener; each key
     * must resolve to a BasedataEdit control, or the cast or the listener call there fails.
     */
    private static final String[] f7Keys = new String[]{"supplierid", "outwarehouseid", "outlocation","warehouse","location"};
    /**
     * Request type codes for which the backfeedreason F7 shows only reasons whose group attribute
     * is B.
     */
    private static final List<String> reqtypes = Arrays.asList("A","B","E");
    /**
     * Request type codes for which the backfeedreason F7 shows only group attribute A; a code in
     * neither list adds no filter.
     */
    private static final List<String> returntypes = Arrays.asList("C","D");
    private static final Log logger = LogFactory.getLog(MdcReturnApplyBillEditTplPlugin.class);

    public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";
    public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";
    public static final String ENTITY_MATERIALREPLACE = "materialreplace";
    public static final String ENTITY_MATERIALREP = "materialrep";
    public static final String ENTITY_STOCKENTRYID = "stockentryid";
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
    public static final String ENTITY_STOCKBILLNO = "stockbillno";
    public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
    public static final String KEY_STOCK_BILL = "pom_mftstock";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"orderno"});
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        String appId = getView().getFormShowParameter().getAppId();
        getModel().getValue("billtype");

        if (StringUtils.equals("om", appId)) {
            model.setValue("materialtype", "C");
            if (!"A".equals(model.getValue("billstatus"))) {
                return;
            }

            QFilter qf = new QFilter("number", "=", "im_mdc_mftomreapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{qf});
            DynamicObject billtype = (DynamicObject) model.getValue("billtype");
            // An empty bill type or one whose pk differs from the loaded record triggers the
            // reset; the loaded record must exist, since its pk is read unconditionally.
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                // Both values are written inside beginInit/endInit so that setting them does not
                // run the change handlers of this plugin.
                model.beginInit();
                model.setValue("billtype", billTypeQuery);
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[]{new QFilter("number", "=", "WX110")});
                model.setValue("biztype", biztype);
                model.endInit();
            }
        } else if (StringUtils.equals("pom", appId)) {
            model.setValue("materialtype", "A");
            if (!"A".equals(model.getValue("billstatus"))) {
                return;
            }
            QFilter qf = new QFilter("number", "=", "im_mdc_mftreturnapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{qf});
            DynamicObject billtype = (DynamicObject) model.getValue("billtype");
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                model.beginInit();
                model.setValue("billtype", billTypeQuery);
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[]{new QFilter("number", "=", "WX110")});
                model.setValue("biztype", biztype);
                model.endInit();
            }
        }
        this.applyUserInit();

        this.initInspectOrg();
    }


    /**
     * Reads just the orgRole column of the org from the cache and returns its boolean; an org not
     * found gives false. Example: orgRole "fisqc" returns that org's fisqc flag.
     */
    public static boolean checkOrgWithFisqc(Long orgId, String orgRole) {
        boolean result = false;
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", orgRole);
        if (null != org) {
            result = org.getBoolean(orgRole);
        }
        return result;
    }

    private void initInspectOrg() {
        // The header org goes to setInspectOrg for each row in turn; an empty grid means nothing
        // is set.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            setInspectOrg(org , i);
        }
    }

    /**
     * Clears qcorg on row i, then fills it with the first of three candidates: the header
     * inventory org itself when its fisqc flag is true; else the first org that getAllToOrg
     * returns for view "06" from that org; else the first org of view "06" overall. With none
     * found the row keeps an empty qcorg. It returns before any lookup only when both the header
     * inventory org and the given org are empty.
     */
    private void setInspectOrg(DynamicObject org ,int i) {
        // Clearing first means a row never keeps an old inspection org when the lookups below find
        // nothing.
        getModel().setValue("qcorg", null, i);
        // 如果存货组织字段没值，则不查数据库
        DynamicObject entryReqOrg = (DynamicObject) this.getModel().getValue("invorg");
        if (entryReqOrg == null && org == null) {
            return;
        }
        Object invorg = this.getModel().getValue("invorg");
        Long invOrgId = getDyObjId(invorg);
        if (checkOrgWithFisqc(invOrgId, "fisqc")) {
            getModel().setValue("qcorg", invOrgId, i);
            logger.info("initOrgId:invOrgId");
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", invOrgId, true);
            if (fromOrgs.size() > 0) {
                getModel().setValue("qcorg", fromOrgs.get(0), i);
                logger.info("initOrgId:fromOrgs.get(0)");
            } else {
                List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("06", false);
                if (orgIds.size() > 0) {
                    getModel().setValue("qcorg", orgIds.get(0), i);
                    logger.info("initOrgId:orgIds.get(0)");
                }
            }
        }

    }


    /**
     * Returns keys "masterId_orgId" for materials whose inspection config (status C, enabled,
     * visible to the org through the base data filter) has at least one entry of inspect type
     * qcpp-005_S with nocheckflag false. Example: master 100 in org 5 with such an entry gives
     * {"100_5"}. Null comes back for an empty or null id set, a null or zero org, or a null result
     * from the cache.
     */
    public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIDSet, Long orgID) {
        if (materialIDSet == null || materialIDSet.size() < 1 || orgID == null || orgID == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("masterid", "in", materialIDSet);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg", orgID));
        // Only the listed properties are loaded; the map is keyed by config pk, so each config
        // counts once.
        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg", "id,entryentity,entryentity.inspecttype,entryentity.nocheckflag,masterid", qFilter.toArray());
        if (dyMap == null) {
            return null;
        }
        Set<String> returnMaterialIDSet = new HashSet<>(10);
        for (Map.Entry<Object, DynamicObject> entry : dyMap.entrySet()) {
            boolean isUpdateFlag = false;
            DynamicObject inspectObj = entry.getValue();
            DynamicObjectCollection entryeEntity = inspectObj.getDynamicObjectCollection("entryentity");
            // Scanning continues after a match; any single matching entry is enough to add the
            // material.
            for (DynamicObject dyn : entryeEntity) {
                DynamicObject inspectType = dyn.getDynamicObject("inspecttype");
                Object number = inspectType.get("number");
                boolean nocheckflag = dyn.getBoolean("nocheckflag");
                if ("qcpp-005_S".equals(number) && (!nocheckflag)) {
                    isUpdateFlag = true;
                }
            }
            if (isUpdateFlag) {
                returnMaterialIDSet.add(inspectObj.getDynamicObject("masterid").getPkValue() + "_" + orgID);
            }
        }
        return returnMaterialIDSet;
    }




    /**
     * Takes either a DynamicObject, returning its "id", or a Long as it is; null and any other
     * type, such as a String or Integer, give null.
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



    /**
     * Needs the header org; without it nothing is set. Sets accountorg to the id from
     * getCompanyByOrg (null when no map comes back), applyuser to the current user, and applydept
     * to the first department from getUserDeptAndOrgDeptUnion, or null when that list is empty.
     */
    private void applyUserInit() {
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("org");
        if (applyOrg == null) {
            return;
        }

        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(applyOrg.getLong("id"), Boolean.FALSE, Boolean.TRUE);
        Object settleOrgId = null;
        if (map != null) {
            settleOrgId = map.get("id");
        }

        this.getModel().setValue("accountorg", settleOrgId);
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{qFilter});
        List<Long> union = this.getUserDeptAndOrgDeptUnion(user, applyOrg);
        this.getModel().setValue("applyuser", user);

        if (CollectionUtils.isNotEmpty(union)) {
            this.getModel().setValue("applydept", union.get(0));
        } else {
            this.getModel().setValue("applydept", (Object) null);
        }

    }

    /**
     * Lists the user's departments from the user's entryentity, keeping only those in the admin
     * org relations of the apply org; when that relation list is empty no department is dropped.
     * Rows without a department are skipped.
     */
    private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {
        List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long) applyOrg.getPkValue()), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<Long> deptId = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");
            if (!CollectionUtils.isEmpty(orgDepts) && !orgDepts.contains(id)) {
                continue;
            }
            // main-job departments go first
            if (isPartJob) {
                deptId.add(id);
            } else {
                deptId.add(0, id);
            }
        }
        return deptId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "supplierid":
                this.supplierFieldBeforeF7Select(evt);
                break;
            case "outwarehouseid":
                this.outwareHouseFieldBeforeF7Select(evt);
                break;
            case "outlocation":
                this.outlocationFieldBeforeF7Select(evt);
                break;
            case "warehouse":
                this.warehouseFieldBeforeF7Select(evt);
                break;
            case "location":
                this.locationFieldBeforeF7Select(evt);
                break;
            case "backfeedreason":
                this.backfeedreasonBeforeF7Select(evt);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String) this.getModel().getValue("billstatus");
        if ("D".equals(status)) {
            this.disableAll();
        } else if ("A".equals(status)) {
            this.enableAll();
            this.setEntryEnable();
        }

        String billcretype = (String) this.getModel().getValue("billcretype");
        // Runs after the status handling, so for billcretype "4" the bill type stays locked even
        // when enableAll has just run.
        if (StringUtils.equals("4", billcretype)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"billtype"});
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())) {
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一行分录。", "MdcReturnApplyBillEditTplPlugin_0", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
                return;
            }

            StringBuilder sb = new StringBuilder();
            DynamicObjectCollection billentrys = this.getModel().getEntryEntity("billentry");

            // Each pk is followed by "@", so rows with pks 11 and 13 give "11@13@", trailing
            // separator included.
            for (int i = 0; i < selectRows.length; ++i) {
                DynamicObject billentry = (DynamicObject) billentrys.get(selectRows[i]);
                sb.append(billentry.getPkValue());
                sb.append("@");
            }

            op.getOption().setVariableValue("entryids", sb.toString());
        }

        if ("audit".equals(op.getOperateKey()) || "unaudit".equals(op.getOperateKey())) {
            String name = ((BillView) this.getView()).getRootControl().getKey();
            op.getOption().setVariableValue("layoutname", name);
        }

        if ("newentry".equals(op.getOperateKey())) {
            Object invorg = this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("库存组织为空，不能新增行。", "MdcReturnApplyBillEditTplPlugin_1", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        if (!"entryclose".equals(operate) && !"entryunclose".equals(operate)) {
            if ("unsubmit".equals(operate) || "unaudit".equals(operate)) {
                this.enableAll();
                this.setEntryEnable();
            }
        } else if (e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

        if ("newentry".equals(operate)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
            // With no selected row the new row gets no isadd mark.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            this.getModel().setValue("isadd", "1", rowIndex);
        }

        if ("submit".equals(operate)) {
            this.setEntryEnable();
        }

    }

    /**
     * Only enables unit and auditqty per row; it never disables a field, so locks set elsewhere on
     * other fields stay.
     */
    private void setEntryEnable() {
        DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");

        for (int i = 0; i < billEntrys.size(); ++i) {
            this.getView().setEnable(Boolean.TRUE, i, new String[]{"unit", "auditqty"});
        }

    }

    private void enableAll() {
        this.getView().setEnable(Boolean.valueOf(true), allkeys);
    }

    private void disableAll() {
        this.getView().setEnable(Boolean.valueOf(false), allkeys);
    }

    public void click(EventObject evt) {
        // Returns before reading the source control whenever MdcApplyBillUtils.valOrgIsNull
        // reports true for the current model.
        if (MdcApplyBillUtils.valOrgIsNull(this.getModel(), this.getView())) {
            return;
        }
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
        if (StringUtils.equals(key, "orderno")) {
            this.showBillList();
        }


    }

    private void showBillList() {
        // The list opens in multi-select mode for the order entity that getEntityName returns for
        // 0, filtered by the order filter from the model, plan status C, transaction types with
        // isoffreqallowed true, and getExtQFilter when it is non-null. The callback id "orderno"
        // brings the choice back to closedCallBack.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(MdcApplyBillUtils.getEntityName(this.getModel(), 0), true);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
        filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        filters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
        QFilter extQFilter = this.getExtQFilter();
        if (extQFilter != null) {
            filters.add(extQFilter);
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Public and non-final, so a subclass can add a filter to both the order list and the orderno
     * lookup in propertyChanged; returning null adds none.
     */
    public QFilter getExtQFilter() {
        return null;
    }


    /**
     * Puts "1" under "flag" in the page cache on every close. For "orderno" the chosen order
     * entries become grid rows; for "mftreqbind" the cached group is written to materialgroup of
     * every selected row, unless that group is "0".
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getPageCache().put("flag", "1");
        this.getSelectEntryRowIndex();
        if ("orderno".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A list closed with no rows, or a grid with no selected row, changes nothing.
            if (rows == null || rows.isEmpty()) {
                return;
            }

            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObjectCollection billentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
            List<Object> pkValues = new ArrayList<>();
            rows.forEach((t) -> {
                pkValues.add(t.getEntryPrimaryKeyValue());
            });
            // Stock records are loaded from the entity getEntityName returns for 1, by order entry
            // id; the map is keyed by that id, so if two records share one entry the later one
            // wins.
            DynamicObject[] stock = BusinessDataServiceHelper.load(MdcApplyBillUtils.getEntityName(this.getModel(), 1), "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber", new QFilter[]{new QFilter("orderentryid", "in", pkValues)});
            Map<Long, DynamicObject> fieldMapping = new HashMap<>(16);

            for (DynamicObject dynamicObject : stock) {
                Long orderentryid = (Long)dynamicObject.getDynamicObject("orderentryid").getPkValue();
                fieldMapping.put(orderentryid, dynamicObject);
            }

            boolean flag = true;
            // New entry appends a blank row to the collection; it is taken off again at once and
            // kept as a template that later clones copy.
            this.getView().invokeOperation("newentry");
            DynamicObject tempt = (DynamicObject)billentry.get(billentry.size() - 1);
            billentry.remove(tempt);
            DynamicObject dynamicObject = new DynamicObject();
            String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);

            // the first selected order fills the current row, the others are inserted after it
            for(int i = 0; i < pkValues.size(); ++i) {
                Long o = (Long)pkValues.get(i);
                DynamicObject res = fieldMapping.get(o);
                if (flag) {
                    dynamicObject = (DynamicObject)billentry.get(rowIndex);
                } else {
                    dynamicObject = (DynamicObject) OrmUtils.clone(tempt, true, true);
                }
                dynamicObject.set("orderno", res.getString("orderno"));
                dynamicObject.set("orderid", res.get("orderid"));
                DynamicObject orderEntryf7 = res.getDynamicObject("orderentryid");
                dynamicObject.set("orderentryid", orderEntryf7.getPkValue());
                dynamicObject.set("orderentryseq", orderEntryf7.get("entryseq"));
                dynamicObject.set("srcbillnumber", res.get("billno"));
                dynamicObject.set("mainbillnumber", res.get("billno"));
                dynamicObject.set("mainbillid", res.getPkValue());
                dynamicObject.set("mainbillentity", MdcApplyBillUtils.getEntityName(this.getModel(), 1));
                // For pom_mrostock the customer, project, header project and work card come from
                // the order entry; any other entity takes source bill type, number and id, track
                // number and project from the stock record.
                if ("pom_mrostock".equals(entityName)) {
                    DynamicObject project = orderEntryf7.getDynamicObject("project");
                    dynamicObject.set("customer", orderEntryf7.get("customer"));
                    dynamicObject.set("project", project);
                    dynamicObject.set("headproject", project);
                    dynamicObject.set("workcard", orderEntryf7.get("workcard"));
                } else {
                    dynamicObject.set("srcbilltype", res.get("billtype"));
                    dynamicObject.set("srcbillnumber", res.get("billno"));
                    dynamicObject.set("srcbillid", res.get("id"));
                    dynamicObject.set("tracknumber", res.get("tracknumber"));
                    dynamicObject.set("project", res.get("bdproject"));
                }

                if (flag) {
                    flag = false;
                } else {
                    ++rowIndex;
                    billentry.add(rowIndex, dynamicObject);
                }
            }

            // The rows were changed on the data collection itself, so the grid is redrawn here to
            // show them.
            this.getView().updateView("billentry");
            Object outinvorg = this.getModel().getValue("outinvorg");
            // The out-warehouse field on the selected row is editable only while outinvorg holds a
            // value.
            if (null != outinvorg) {
                this.getView().setEnable(Boolean.TRUE, this.getSelectEntryRowIndex(), new String[]{"outwarehouseid"});
            } else {
                this.getView().setEnable(Boolean.FALSE, this.getSelectEntryRowIndex(), new String[]{"outwarehouseid"});
            }
        } else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
            // The cached group is read as a string; "0" means the rows are left as they are.
            String group = (String)this.getPageCache().get("mftreqbindgroup");
            if ("0".equals(group)) {
                return;
            }

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();

            for(int i = 0; i < selectRows.length; ++i) {
                this.getModel().setValue("materialgroup", group, selectRows[i]);
            }
        }

    }

    /**
     * Returns the first selected grid row, or -1 when none is selected; callers pass the result as
     * a row index.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }

        return currentEntryIndex;
    }


    /**
     * Only the first entry of the change set is read, so its row index serves every case below.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        String stockno;
        switch (key) {
            // A non-blank order number is looked up with the order filter and any getExtQFilter;
            // when found, stock info comes from the stock record of the order's first tree entry
            // and the rework flag is checked. A blank number or no match clears the stock info
            // through setStockInfo(null).
            case "orderno":
                stockno = (String) this.getModel().getValue("orderno", changeIndex);
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    QFilter extQFilter = this.getExtQFilter();
                    if (extQFilter != null) {
                        filter.and(extQFilter);
                    }

                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo((DynamicObject)null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // Only the first tree entry's id is used to find the stock record,
                        // whatever the other entries hold.
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1), "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject", new QFilter[]{new QFilter("orderentryid", "=", ((DynamicObject)entrys.get(0)).getPkValue())});
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    MdcApplyBillUtils.setStockInfo((DynamicObject)null, changeIndex, this.getModel());
                }

                Object outinvorg = this.getModel().getValue("outinvorg");
                if (null != outinvorg) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, new String[]{"outwarehouseid"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[]{"outwarehouseid"});
                }
                break;
            case "material":
                // A new material resets the supplier default, checks the rework flag against the
                // order found by the row's order entry id, clears mversion, and recalculates
                // checkback from the row's inventory org.
                this.setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                DynamicObject order;
                DynamicObjectCollection entrys;
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (null != order) {
                        entrys = order.getDynamicObjectCollection("treeentryentity");
                        this.setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
                    }
                }

                this.getModel().setValue("mversion", (Object) null , changeIndex);
                //字段相关质检抽检
                DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg", changeIndex);
                setCheckBack(invorg, changeIndex);
                break;
            case "supplymode":
                this.setSupplyDefalut(changeIndex);
                break;
            case "warehouse":
                // Location is editable only when a warehouse is set and its isopenlocation flag is
                // true.
                DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", changeIndex);
                if (warehouse != null) {
                    boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
                    this.getView().setEnable(isOpenLocation, changeIndex, new String[]{"location"});
                }else{
                    this.getView().setEnable(Boolean.FALSE ,changeIndex,new String[]{"location"});
                }
                break;
            case "unit":
            case "qty":
            case "auditqty":
                // Any change to unit, qty or auditqty recalculates both base quantities and the
                // unpicked quantities of that row.
                this.setBizQtyAndUnit(changeIndex);
                break;
            case "qtyunit2nd":
                // BigDecimal equals also compares scale, so 5.0 and 5.00 count as different and
                // auditbaseqty is then not copied from baseqty.
                if(this.getModel().getValue("auditqty" , changeIndex).equals(this.getModel().getValue("qty",changeIndex))){
                    this.getModel().setValue("auditbaseqty",this.getModel().getValue("baseqty" , changeIndex),changeIndex);
                }
                break;
            case "outinvorg" :
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (null != newValue) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, new String[]{"outwarehouseid"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[]{"outwarehouseid"});
                }
                break;
            case "invorg":
                // Pk strings, or "" for an empty org, are cached for confirmCallBack. The confirm
                // appears only when there was an old org, the new pk string differs from it and
                // the grid has rows; example old 100, new 200 with rows present shows it.
                DynamicObject newObj = (DynamicObject)(e.getChangeSet()[0].getNewValue());
                DynamicObject oldObj = (DynamicObject)(e.getChangeSet()[0].getOldValue());
                String newtran = "";
                String oldtran = "";
                if (newObj!=null) {
                    newtran = newObj.getPkValue().toString();
                }
                if(oldObj!=null) {
                    oldtran = oldObj.getPkValue().toString();
                }
                this.getPageCache().put("newheadinvorg",newtran);
                this.getPageCache().put("oldheadinvorg",oldtran);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
                if (oldObj != null && !newtran.equals(this.getPageCache().get("oldheadinvorg")) && entryEntity != null && !entryEntity.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("headinvorgchange", this );
                    String confirmTip = ResManager.loadKDString("库存组织切换，将清除物料明细信息，是否确认切换？", "MdcReturnApplyBillEditTplPlugin_2", "scmc-mm-mdc", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            case "qcorg" :
                // A new inspection org recalculates checkback for that row against the new org.
                DynamicObject newOrg = (DynamicObject)(e.getChangeSet()[0].getNewValue());
                setCheckBack(newOrg, changeIndex);
        }

    }

    //字段相关质检抽检
    private void setCheckBack(DynamicObject newOrg, int changeIndex) {
        Object material = getModel().getValue("materialmasterid", changeIndex);
        Long materialMasterId = getDyObjId(material);
        Long invOrgId = getDyObjId(newOrg);
        Set<Object> materialMasterIds = new HashSet<>(16);
        materialMasterIds.add(materialMasterId);

        Set<String> materialQCIsTrueInfo = queryMaterialQCIsTrueInfo(materialMasterIds, invOrgId);
        if(materialQCIsTrueInfo != null && materialQCIsTrueInfo.size() > 0){
            getModel().setValue("checkback", true, changeIndex);
        } else {
            getModel().setValue("checkback", false, changeIndex);
        }
    }



    /**
     * Sets the header field rework to true when any tree entry of product type C has the same
     * material master id as the given material; it never sets it back to false, and an empty
     * material does nothing.
     */
    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }

        DynamicObject material = (DynamicObject) obj;
        long reqMaterId = material.getDynamicObject("masterid").getLong("id");
        for (DynamicObject order : entrys) {
            if (StringUtils.equals("C", order.getString("producttype")) && reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
                this.getModel().setValue("rework", true);
            }
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The org is already changed when this runs. Yes clears every row and keeps the new org;
        // any other answer puts the old org back. Both write through setValueNoChange, so
        // propertyChanged does not raise the confirm again.
        if (StringUtils.equals("headinvorgchange",messageBoxClosedEvent.getCallBackId())) {
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().deleteEntryData("billentry");
            this.setValueNoChange("invorg",this.getPageCache().get("newheadinvorg"));
        } else {setValueNoChange("invorg",this.getPageCache().get("oldheadinvorg"));}
        }
    }

    /**
     * Writes a cached pk string to the field inside beginInit/endInit and then redraws it. ""
     * becomes null, and any other string is parsed as a Long, so "100" sets org 100 and a
     * non-numeric string throws NumberFormatException.
     */
    private void setValueNoChange(String keystr, Object oldObj) {
        getModel().beginInit();
        Long newOrg ;
        if ("".equals((String) oldObj)) {
            newOrg = null;
        } else {
            newOrg = Long.valueOf((String) oldObj);
        }
        getModel().setValue(keystr,newOrg);
        getModel().endInit();
        getView().updateView(keystr);
    }

    /**
     * Converts auditqty and qty from the row unit to the base unit through getDesQtyConv, then
     * sets unpickqty = auditqty - useoutqty and unpickbaseqty = auditbaseqty - useoutbaseqty.
     * Example: auditqty 10 with useoutqty 3 gives unpickqty 7. A row without a material is left
     * alone.
     */
    private void setBizQtyAndUnit(int changeIndex) {
        IDataModel model = this.getModel();
        DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", changeIndex);
        if (materialInvInfo == null) {
            return;
        }

        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        BigDecimal auditqty = (BigDecimal) model.getValue("auditqty", changeIndex);
        BigDecimal qty = (BigDecimal) model.getValue("qty", changeIndex);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", changeIndex);
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject) model.getValue("unit", changeIndex), auditqty, baseUnit);
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject) model.getValue("unit", changeIndex), qty, baseUnit);
        // The error tips run on the converted values before they are written.
        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "auditbaseqty");
        // The writes happen inside init, so they raise no change events; updateViewRow then
        // redraws the row to show them.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        model.setValue("unpickqty", auditqty.subtract((BigDecimal) model.getValue("useoutqty", changeIndex)), changeIndex);
        model.setValue("unpickbaseqty", auditbaseQty.subtract((BigDecimal) model.getValue("useoutbaseqty", changeIndex)), changeIndex);
        model.endInit();
        BillViewHelper.updateViewRow(this.getView(), changeIndex, "billentry");
    }

    private void setSupplyDefalut(int changeIndex) {
        // Only for supply mode "bos_org" with a header inventory org: the supplier becomes the
        // first owner from getOwners, or the org itself when there are no owners and its
        // fisaccounting flag is true. In any other case supplierid is left unchanged.
        String supplymode = (String) this.getModel().getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
        if ("bos_org".equals(supplymode) && invorg != null ) {
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            if (!ownerArray.isEmpty()) {
                this.getModel().setValue("supplierid", ownerArray.get(0), changeIndex);
            }else if ((Boolean) invorg.get("fisaccounting")){
                this.getModel().setValue("supplierid", invorg, changeIndex);
            }
        }

    }


    // 库位
    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e){
        // The out-location picker needs an out-warehouse on the selected row; without one it is
        // cancelled with a tip.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("outwarehouseid", seq);
        if(warehouse==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入调出仓库", "MdcReturnApplyBillEditTplPlugin_3", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }

    /**
     * Reloads the warehouse in full and limits the picker to the locations listed in its
     * entryentity, skipping rows with no location.
     */
    private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>(16);
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseold.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = (DynamicObject) col.get(i);
            DynamicObject location = (DynamicObject) obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

    }


    private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
        // The header reqtype decides which reason group attribute the picker shows; see reqtypes
        // and returntypes.
        String reqtype = (String) this.getModel().getValue("reqtype");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (reqtypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "B");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (returntypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "A");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }


    }

    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The out-warehouse picker needs outinvorg on the selected row; without it the picker is
        // cancelled with a tip.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject org = (DynamicObject) this.getModel().getValue("outinvorg", seq);
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入调出库存组织", "MdcReturnApplyBillEditTplPlugin_4", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }

        warehouseFilter(org, e);
    }

    private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        // Limits the picker to the warehouse ids that getAllFinishInitWarehouseIDs returns for the
        // org, with null ids dropped; when none remain the filter id = 0 is added instead of the
        // list.
        Long[] warehouseids = MdcApplyBillUtils.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();

        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=",Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

        }
    }

    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The location picker needs a warehouse on the selected row and then shows only that
        // warehouse's locations.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入仓库", "MdcReturnApplyBillEditTplPlugin_5", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }


    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The warehouse picker is keyed on the header inventory org, not a row value; without it
        // the picker is cancelled with a tip.
        DynamicObject org = (DynamicObject) this.getModel().getValue("invorg");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "MdcReturnApplyBillEditTplPlugin_6", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }

        warehouseFilter(org, e);
    }




    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // For supply mode "bos_org" with a header inventory org, the supplier list is limited to
        // its owners plus the org itself when fisaccounting is true. Otherwise no filter is added.
        int index =  this.getSelectEntryRowIndex();
        String supplyfield = (String) this.getModel().getValue("supplymode", index);
        DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
        if ("bos_org".equals(supplyfield) && invorg != null ) {
            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            array.addAll(ownerArray);
            if ((Boolean) invorg.get("fisaccounting")){
                array.add(invorg.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));
        }


    }


    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        MdcApplyBillImportHelper.afterImportData(e, model, view, this);
    }

    //复制
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();

        this.applyUserInit();
        this.initCurrency();

        DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billentryColl) {
            int changeIndex = entry.getInt("seq")-1;
            Object materialObj = entry.get("material");
            Object orderno = entry.get("orderno");
            Object qtyunit2ndObj = entry.get("qtyunit2nd");
            String stockno;
            if (materialObj != null){
                this.setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (null != order){
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        this.setReworkFlag(materialObj, entrys, changeIndex);
                    }
                }
                this.getModel().setValue("mversion", (Object) null , changeIndex);
            }
            if (orderno != null) {
                stockno = orderno.toString();
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo((DynamicObject)null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1), "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject", new QFilter[]{new QFilter("orderentryid", "=", ((DynamicObject)entrys.get(0)).getPkValue())});
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    MdcApplyBillUtils.setStockInfo((DynamicObject)null, changeIndex, this.getModel());
                }
            }
            // Same scale-sensitive equals as in propertyChanged; the copy runs only when
            // qtyunit2nd is set.
            if(qtyunit2ndObj !=null && this.getModel().getValue("auditqty" , changeIndex).equals(this.getModel().getValue("qty",changeIndex))){
                this.getModel().setValue("auditbaseqty",this.getModel().getValue("baseqty" , changeIndex),changeIndex);
            }
            this.setBizQtyAndUnit(changeIndex);

        }

    }



    /**
     * Sets settlecurrency to the baseCurrencyID entry of the header org's currency table; an empty
     * org or a null map clears the currency.
     */
    private void initCurrency() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("settlecurrency", (Object)null);
        } else {
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
            if (map == null) {
                this.getModel().setValue("settlecurrency", (Object)null);
            } else {
                this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
            }

        }
    }

}
