/*
 * A bill form plugin for material requisition and outbound component bills. It fills the entry
 * fields for a replacement material and keeps related values consistent. Clicking the
 * materialreplace text field opens a list of stock entries filtered by the header's mainbillid.
 * The list entity depends on whether the bill is a feed order. The close callback copies the
 * chosen entry's material, id, row sequence and stock bill number into the current row.
 * propertyChanged clears those fields when the text is blanked or the linked bill changes, and
 * fills owner and keeper types from the inventory scheme. During import, operators are resolved by
 * operator number together with operator group.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;

public class MftReqOutBillComponentsEdit extends AbstractBillPlugIn implements ClickListener {

    public static final String ENTITY_MATERIALREPLACE = "materialreplace";
    public static final String ENTITY_MATERIALREP = "materialrep";
    public static final String ENTITY_STOCKENTRYID = "stockentryid";
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
    public static final String ENTITY_ENTITY = "billentry";
    /**
     * The stock bill entity read in closedCallBack when the bill is not a feed order.
     */
    public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
    /**
     * The stock bill entity read when the bill is a feed order.
     */
    public static final String KEY_STOCK_BILL="pom_mftstock";
    // 关联单据
    public static final String ENTITY_MANUBILL = "manubill";
    public static final String ENTITY_STOCKBILLNO = "stockbillno";

    /**
     * The list entity for feed orders; other bill types use the one below.
     */
    public static final String ENTITYID_MATERIALREPLACE_F7="im_mdc_mftstockf7";
    public static final String ENTITYID_OUTMATERIALREPLACE_F7="im_mdc_outmftstockf7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the click listener is what makes beforeClick fire for the materialreplace
        // field.
        TextEdit workshop = this.getView().getControl(ENTITY_MATERIALREPLACE);
        workshop.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores this form's entity name on the new bill in the billentity field.
        String billEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
        getModel().setValue("billentity", billEntityName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // 表格数据
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // The first pass collects every operator number and group number in the import rows, so
        // one query can resolve them all.
        Set<String> operatornumbers = new HashSet<>(sourceDataList.size());
        Set<String> operatorgroups = new HashSet<>(sourceDataList.size());
        Map<String, Long> operatorAndGroup2Id = new HashMap<>(sourceDataList.size());
        for (Map<String, Object> sourceData : sourceDataList) {
            Map<String, Object> operatorMap = (Map<String, Object>)sourceData.get("operator");
            if (operatorMap != null && operatorMap.get("operatornumber") != null) {
                operatornumbers.add(operatorMap.get("operatornumber").toString());
            }
            Map<String, Object> operatorgroupMap = (Map<String, Object>)sourceData.get("operatorgroup");
            if (operatorgroupMap != null && operatorgroupMap.get("number") != null) {
                operatorgroups.add(operatorgroupMap.get("number").toString());
            }
        }
        List<QFilter> qfilters = new ArrayList<>(2);
        qfilters.add(new QFilter("operatornumber", "in", operatornumbers));
        qfilters.add(new QFilter("opergrpnumber", "in", operatorgroups));
        // Both filters apply together, so only operators whose number and group are both in the
        // file come back.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("initImportData", "bd_operator",
            "id,operatornumber,opergrpnumber", qfilters.toArray(new QFilter[0]), null)) {
            for (Row row : dataset) {
                String operatornumber = row.getString("operatornumber");
                String opergrpnumber = row.getString("opergrpnumber");
                if (StringUtils.isNotEmpty(operatornumber) && StringUtils.isNotEmpty(opergrpnumber)) {
                    // The key is number-group; for example, operator 001 in group G1 gives
                    // "001-G1".
                    operatorAndGroup2Id.put(operatornumber + "-" + opergrpnumber, row.getLong("id"));
                }
            }
        }
        if (!operatorAndGroup2Id.isEmpty()) {
            // The second pass writes the resolved id into each row's operator map, so the import
            // binds the operator of that exact group. Rows with no match keep their original map.
            for (Map<String, Object> sourceData : sourceDataList) {
                Map<String, Object> operatorMap = (Map<String, Object>)sourceData.get("operator");
                Map<String, Object> operatorgroupMap = (Map<String, Object>)sourceData.get("operatorgroup");
                if (operatorMap == null || operatorMap.get("operatornumber") == null || operatorgroupMap == null
                    || operatorgroupMap.get("number") == null) {
                    continue;
                }
                String key =
                    operatorMap.get("operatornumber").toString() + "-" + operatorgroupMap.get("number").toString();
                if (operatorAndGroup2Id.get(key) != null) {
                    operatorMap.put("id", operatorAndGroup2Id.get(key));
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        // Only the materialreplace field is handled; other clicks pass through unchanged.
        if (key.equals(ENTITY_MATERIALREPLACE)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTITY_ENTITY);
            String manubill = (String)this.getModel().getValue(ENTITY_MANUBILL, entryCurrentRowIndex);
            String name = this.getModel().getDataEntityType().getName();
            // A row needs a linked bill before a replacement can be picked. If it has none, the
            // user sees a tip with the field's display name and the click is cancelled.
            if (StringUtils.isBlank(manubill)) {
                String orderNoName = queryName(ENTITY_MANUBILL, name);
                this.getView().showTipNotification(String.format(ResManager
                    .loadKDString("请先选择%2$s。", "MftReqOutBillComponentsEdit_0", "scmc-mm-mdc", new Object[0]),
                    entryCurrentRowIndex + 1, orderNoName));
                evt.setCancel(true);
                return;
            }

            // mainbillid is a header value; it limits the list below to entries whose entryid
            // equals it.
            Long mainbillid = (Long)this.getModel().getValue("mainbillid");

            // 根据单据类型选择F7列表
            String stockName = ENTITYID_OUTMATERIALREPLACE_F7;
            // Feed orders list production stock entries; every other bill type lists the
            // outsourcing ones.
            if (StringUtils.equals(name, BillTypeEnum.FEED_ORDER.getName())) {
                stockName = ENTITYID_MATERIALREPLACE_F7;
            }

            QFilter qfList = new QFilter("entryid", "=", mainbillid);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockName, false);
            // The action id materialreplace is what closedCallBack matches to handle the
            // selection.
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_MATERIALREPLACE);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(qfList.toArray()));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The handlers act on the row from the event.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        if (ENTITY_MATERIALREPLACE.equals(key)) {
            String materialreplace = (String)this.getModel().getValue(ENTITY_MATERIALREPLACE, rowIndex);
            // Blanking the replacement text also clears the material, stock entry id, sequence and
            // stock bill number, so none of them is left stale.
            if (StringUtils.isBlank(materialreplace)) {
                this.getModel().setValue(ENTITY_MATERIALREP, null, rowIndex);
                this.getModel().setValue(ENTITY_STOCKENTRYID, null, rowIndex);
                this.getModel().setValue(ENTITY_STOCKENTRYSEQ, null, rowIndex);
                this.getModel().setValue(ENTITY_STOCKBILLNO, null, rowIndex);
            }

        }
        // 如果修改关联单据，清空替换物料
        if ("manubill".equals(key)) {
            String orderno = (String)this.getModel().getValue(ENTITY_MANUBILL, rowIndex);
            // Setting the field through the model raises this handler again for materialreplace.
            // That branch then clears the linked fields as well.
            this.getModel().setValue(ENTITY_MATERIALREPLACE, null, rowIndex);
        }
        // Scans the header inventory scheme's outbound-type entries for the row's new type.
        // Entries whose owner type or keeper type is empty are skipped. If several match, the last
        // match decides the values.
        if ("outinvtype".equals(key)) {
            Object outinvType = this.getModel().getValue("outinvtype", rowIndex);
            Long outinvTypeId = getDyObjId(outinvType);
            DynamicObject invScheme = (DynamicObject)this.getModel().getValue("invscheme");
            DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
            for (DynamicObject dyn : outInvTypeEntry) {
                Object outinvtype = dyn.get("outinvtype");
                Long dyObjId = getDyObjId(outinvtype);
                String outOwnerType = dyn.getString("outownertype1");
                String outKeeperType = dyn.getString("outkeepertype1");
                if (dyObjId == null || !dyObjId.equals(outinvTypeId) ||
                        "".equals(outOwnerType) || "".equals(outKeeperType)) {
                    continue;
                }
                this.getModel().setValue("outownertype", outOwnerType, rowIndex);
                this.getModel().setValue("outkeepertype", outKeeperType, rowIndex);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (ENTITY_MATERIALREPLACE.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Writes to the row that is current when the list closes, which is taken to be the row
            // whose field was clicked.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTITY_ENTITY);
            if (rows != null && !rows.isEmpty()) {
                // Only the first selected row is used, even though the list was opened for single
                // selection.
                Object pkValue = rows.get(0).getPrimaryKeyValue();

                // Chooses the list entity with the same test as beforeClick, and also picks the
                // stock bill entity used for the bill number.
                String name = this.getModel().getDataEntityType().getName();
                String stockName = ENTITYID_OUTMATERIALREPLACE_F7;
                String stock = KEY_OUTSTOCK_BILL;
                if (StringUtils.equals(name, BillTypeEnum.FEED_ORDER.getName())) {
                    stockName = ENTITYID_MATERIALREPLACE_F7;
                    stock = KEY_STOCK_BILL;
                }

                DynamicObject mftstockf7 = BusinessDataServiceHelper.loadSingle(pkValue, stockName);

                // If the chosen record cannot be loaded, the row is left unchanged.
                if (mftstockf7 == null) {
                    return;
                }
                DynamicObject materialid = (DynamicObject)mftstockf7.get("materialid");
                if (materialid != null) {
                    DynamicObject masterid = materialid.getDynamicObject("masterid");
                    if(null!=masterid){
                        String number = masterid.getString("number");
                        // The text field shows the material master number; the material itself
                        // goes into materialrep below.
                        this.getModel().setValue(ENTITY_MATERIALREPLACE, number, entryCurrentRowIndex);
                    }
                   
                }
                this.getModel().setValue(ENTITY_MATERIALREP, materialid, entryCurrentRowIndex);
                this.getModel().setValue(ENTITY_STOCKENTRYID, pkValue, entryCurrentRowIndex);
                this.getModel().setValue(ENTITY_STOCKENTRYSEQ, mftstockf7.get("rowseq"), entryCurrentRowIndex);
                Long mainbillid = (Long)this.getModel().getValue("mainbillid");
                // 查询主单据编号
                DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(mainbillid, stock, "billno");
                if(null!=stockBill){
                    this.getModel().setValue(ENTITY_STOCKBILLNO, stockBill.get("billno"), entryCurrentRowIndex);
                }
                
            }
        }
    }

    /**
     * Returns the field's display name if it has one, otherwise the field key. Returns null if the
     * entity has no such field.
     */
    public static String queryName(String field, String entityNum) {
        Map<String, IDataEntityProperty> allFieldMap =
            EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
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
     * Accepts either a loaded object, read through its id, or a bare Long id, so both forms of
     * outinvtype compare as ids. Any other value gives null.
     */
    public static Long getDyObjId(Object dyObj){
        if(dyObj==null){
            return null;
        }
        if(dyObj instanceof DynamicObject){
            return ((DynamicObject)dyObj).getLong("id");
        }else if (dyObj instanceof Long){
            return (Long)dyObj;
        }
        return null;

    }
}
