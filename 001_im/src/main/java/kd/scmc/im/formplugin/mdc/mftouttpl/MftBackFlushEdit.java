/*
 * Runs a backflush workbench. The bfquery operation reads completed source documents of the kind
 * chosen in the header field "sourcebill" (A, B, C, D, F, G, or E for all kinds), expands them
 * into component rows through StockBackFlushUtils, or OMStockBackFlushUtils when the form entity
 * is im_mdc_ombackflushform, and loads them into the "billentry" grid. Each row is carried as a
 * List<Object> tuple that grows by position: bill, stock entry and stock header at 0–2, then
 * canbfqty and the source letter from batchGetEntry or omBatchGetEntry, then backflushed quantity,
 * close flag, remaining quantity, ratio and status flag from getStockBFInfo, which also filters
 * the rows before batchInsertEntry writes them. Row edit state and default selection are set after
 * each fill and again on each grid page bind. Before generate or unbackflush, a floating progress
 * form opens and the toolbar buttons lock; its close callback opens the backflush log, reruns the
 * query and unlocks them.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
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
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.utils.BigDecimalUtils;

/**
 * Registered in registerListener for grid hyperlinks, header-field clicks, F7 filtering and grid
 * page binding, so the framework calls the matching handlers below on the same instance.
 */
public class MftBackFlushEdit extends AbstractBillPlugIn
        implements ClickListener, BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(MftBackFlushEdit.class);

    /**
     * Column keys for TableValueSetter in batchInsertEntry, 42 in all. Each addRow array there is
     * positional and must list its values in exactly this order; for example biztime and
     * backflushtime both receive the source date, and unbfqty gets the raw remainder while
     * nowbfqty gets it clamped at zero. Adding or reordering a key means changing both addRow
     * arrays the same way.
     */
    private static final String[] keyStrs = {"orderno", "orderentryid", "transactiontypeid", "isbackflush", "productid",
            "sourcebillno", "billseq", "biztime", "backflushtime", "unitid", "productqty", "materialid",
            "stockentryid", "stockid", "sourcebillid", "sourcebillentryid", "sourcebillentry", "materielmasterid",
            "materialunitid", "supplyorgid", "warehouseid", "location", "qtytype", "supplymode", "supplierid",
            "canbfqty", "bfclose", "childauxpropertyid", "unissueqty", "actissueqty", "cansendqty", "actissuebfqty",
            "unbfqty", "nowbfqty", "bfratio", "bfflag", "entryconfiguredcode", "unit2nd", "qtyunit2nd", "entrytracknumber",
            "project", "batchno"};

    /**
     * Toolbar keys that setButtonEnable toggles together: locked when generate or unbackflush
     * starts and unlocked in closedCallBack after the progress form closes.
     */
    private static final String[] buttons  = {"query", "generate", "baritemap2", "baritemap3", "bar_close"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same grid control gets the hyperlink listener, which serves the orderno and
        // sourcebillno columns in hyperLinkClick, and the data bind listener that drives
        // entryGridBindData.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        // 单据体超链接
        entryGrid.addHyperClickListener(this);
        // 来源单据
        this.addClickListeners("sourcebillnomain");
        // 源头单据
        this.addClickListeners("orderbillno");
        // 车间
        BasedataEdit combox = this.getView().getControl("producedept");
        // The three F7 controls are looked up with null checks, so a layout without one of these
        // fields still registers the others.
        if (combox != null)
            combox.addBeforeF7SelectListener(this);
        BasedataEdit productidmain = this.getView().getControl("productidmain");
        if (productidmain != null) {
            productidmain.addBeforeF7SelectListener(this);
        }
        BasedataEdit tracknumber = this.getView().getControl("tracknumber");
        if (tracknumber != null) {
            tracknumber.addBeforeF7SelectListener(this);
        }
//        注册单据体绑定数据监听事件
        entryGrid.addDataBindListener(this);
    }

//    单据体绑定数据事件
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Runs for each block of rows the grid binds, so large result sets paged in
        // handleBillEntry still get edit state and default selection per page; the init bracket
        // keeps the enable and selection work from counting as user edits.
        this.getModel().beginInit();
        List<RowDataEntity> rows=e.getRows();
        this.setNowBFRows(rows);
        this.selectDefaultRows(rows);
        this.getModel().endInit();
    }
    /**
     * Maps each om completion inbound bill id to TRUE (inbound) or FALSE (outbound, scheme
     * bizdirection "1"). Ids the query does not return are absent, so callers get null for them
     * and must skip those rows.
     */
    private Map<Long, Boolean> getInBIllID_bizdirectionMap(Set<Long> inBIllIDs) {
        Map<Long, Boolean> inBIllID_bizdirection = new HashMap<>(16);
        String algoKey = "query-ominbill";
        String selects = "id,invscheme.bizdirection";
        QFilter[] qFilters = {new QFilter("id", "in", inBIllIDs)};

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill", selects, qFilters, null)) {
            while(dataSet.hasNext()) {
                Row next = dataSet.next();
                Long id = next.getLong("id");
                String bizdirection = next.getString("invscheme.bizdirection");
                // Any bizdirection other than "1", including null, counts as inbound.
                if("1".equals(bizdirection)) {
                    inBIllID_bizdirection.put(id, Boolean.FALSE);
                }else {
                    inBIllID_bizdirection.put(id, Boolean.TRUE);
                }
            }
        }
        return inBIllID_bizdirection;

    }

    /**
     * 默认单据体选中行
     * @param rows
     */
    private void selectDefaultRows(List<RowDataEntity> rows) {
        // Selects rows that still need backflushing: the order entry's bizstatus is "A" and
        // canbfqty is greater than actissuebfqty. Example: canbfqty 10 and actissuebfqty 4 is
        // selected, 10 and 10 is not. Rows without an order entry are skipped, and the first
        // selected row becomes the focused row.
        EntryGrid control = this.getView().getControl("billentry");
        List<Integer> select = new ArrayList<>();
        for (RowDataEntity row:rows){
            int i = row.getRowIndex();
            DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid", i);
            if (orderEntry == null) {
                continue;
            }
            String bizStatus = orderEntry.getString("bizstatus");
            BigDecimal actissueBFQty = (BigDecimal) this.getModel().getValue("actissuebfqty", i);
            BigDecimal canBFQty = (BigDecimal) this.getModel().getValue("canbfqty", i);
            // Both quantities are read as non-null BigDecimal; batchInsertEntry always fills them
            // for inserted rows.
            if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
                select.add(i);
            }
        }
        if (!select.isEmpty()) {
            int[] selectRows = new int[select.size()];
            for (int i = 0; i < select.size(); i++)
                selectRows[i] = select.get(i).intValue();
            // Only called with at least one index, so selectRows[0] exists.
            control.selectRows(selectRows, selectRows[0]);
        }
    }

//    设置本次倒冲能否编辑
    private void setNowBFRows(List<RowDataEntity> rows) {
        // Applies setNowBFnable to each bound row so nowbfqty and qtyunit2nd editing matches that
        // row's status, close flag and aux unit.
        for (RowDataEntity row:rows) {
            int i = row.getRowIndex();
            this.setNowBFnable(i);
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        // Adds the bind listener once more at initialize; entryGridBindData is written to be safe
        // if it runs again for the same rows.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Handles several operation keys in sequence after the operation itself has run; each
        // block checks its own key.
        FormOperate op = (FormOperate) e.getSource();
        IDataModel model = this.getModel();
        String entityType_name = this.getModel().getDataEntityType().getName();
        // 查询
        if (StringUtils.equals("bfquery", op.getOperateKey())) {
            // org is required because getBFQFilter and the om filter in insertBillEntry call
            // getPkValue on it.
            Object org = this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。", "MftBackFlushEdit_8", "scmc-mm-mdc", new Object[0]));
                return;
            }
            OperationResult operationResult = e.getOperationResult();
            if (!operationResult.isSuccess()) {
                return;
            }
            long start = System.currentTimeMillis();
            // Old rows are removed first so a new query replaces the grid instead of adding to it.
            model.deleteEntryData("billentry");

            logger.info("生产倒冲平台清空单据体,，总耗时：" + (System.currentTimeMillis() - start));

            long start1 = System.currentTimeMillis();
            // insertBillEntry fills the grid, and setBatchNoEnable must come after it because it
            // reads the newly inserted rows.
            insertBillEntry();
            logger.info("生产倒冲平台填充单据体,总耗时：" + (System.currentTimeMillis() - start1));

//            批号需要分录行控制
            setBatchNoEnable();
        }
//        反倒冲后打开倒冲日志
        if ("unbackflush".equals(op.getOperateKey())) {
            // The id of the log created by unbackflush is read from the operation option
            // "backflushlog"; when it is absent, the default "0" skips opening the log list.
            String bfLogId = op.getOption().getVariableValue("backflushlog", "0");
            if ("0".equals(bfLogId)) {
                return;
            }
            ArrayList<QFilter> qfilterList = new ArrayList(16);
            QFilter qfilter = new QFilter("id", "=", Long.parseLong(bfLogId));
            qfilterList.add(qfilter);
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backflushlog", qfilterList);
            this.getView().showForm(showParameter);
        }
        // 查看倒冲领/退料单
        if ("viewproorder".equals(op.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            Set<Long> sourceBillEntryidSet = new HashSet(16);
            Set<Long> stockEntryIdSet = new HashSet(16);

            Set<Long> sourcebillIds = new HashSet(16);
            // Selected rows are split in two: on the om form, rows whose "sourcebill" is "A" are
            // grouped by source bill id so their direction can be looked up; all other rows go by
            // source entry id and stock entry id.
            for (int i = 0; i < selectRows.length; i++) {
                String sourcebill = (String) model.getValue("sourcebill", selectRows[i]);
                if("im_mdc_ombackflushform".equals(entityType_name) && "A".equals(sourcebill)) {
                    Long sourcebillId = (Long)model.getValue("sourcebillid", selectRows[i]);
                    sourcebillIds.add(sourcebillId);
                }else {
                    sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
                    stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
                }
            }

            //            om倒冲需要区分出入库单
            Set<Long> wwrk_sourceBillEntryidSet = new HashSet(16);
            Set<Long> wwrk_stockEntryIdSet = new HashSet(16);

            Set<Long> wwtk_sourceBillEntryidSet = new HashSet(16);
            Set<Long> wwtk_stockEntryIdSet = new HashSet(16);

            // Direction lookup is one query for all collected om bill ids; inbound rows are routed
            // to the om issue bill query, outbound rows to the om return bill query.
            if(! sourcebillIds.isEmpty()) {
//            om
//            入库 true
//            出库 false
                Map<Long, Boolean> inBIllID_bizdirectionMap = getInBIllID_bizdirectionMap(sourcebillIds);

                for (int i = 0; i < selectRows.length; i++) {
                    String sourcebill = (String) model.getValue("sourcebill", selectRows[i]);
                    if("im_mdc_ombackflushform".equals(entityType_name) && "A".equals(sourcebill)){
                        Long sourcebillId = (Long)model.getValue("sourcebillid", selectRows[i]);
                        Boolean isrk = inBIllID_bizdirectionMap.get(sourcebillId);
                        // A bill missing from the direction map contributes no ids to either set.
                        if(isrk == null) {
                            continue;
                        }
                        if(isrk) {
                            wwrk_sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
                            wwrk_stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
                        }else {
                            wwtk_sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
                            wwtk_stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
                        }

                    }
                }
            }





            // Stays true only if none of the three queries below finds a document, which triggers
            // the "no documents" tip at the end.
            boolean isAllEmpty = true;
            if (!sourceBillEntryidSet.isEmpty()) {
                // Matches documents whose entries carry one of the selected source entry ids and
                // one of the selected stock entry ids; the two IN lists are applied as separate
                // conditions.
                QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
                filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));

                String entityKey = "im_mdc_mftproorder";
                // Reads the header "sourcebill"; "G" switches to the return order entity, and the
                // om form then overrides either choice with im_mdc_omoutbill, because that
                // assignment comes last.
                if ("G".equals(model.getValue("sourcebill")))
                    entityKey = "im_mdc_mftreturnorder";
                if("im_mdc_ombackflushform".equals(entityType_name))
                    entityKey = "im_mdc_omoutbill";
                DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id,billno", new QFilter[]{filter});
                Set<Object> idList = new HashSet<>(bills.size());
                for (int i = 0; i < bills.size(); i++) {
                    idList.add(((DynamicObject) bills.get(i)).get("id"));
                }
                if (idList.size() != 0) {
                    // One matching id opens that bill directly; two or more open a list filtered
                    // to those ids. Example: ids {7} opens bill 7, ids {7, 9} opens a list of
                    // both.
                    if (idList.size() == 1) {
                        isAllEmpty = false;
                        BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entityKey, ((DynamicObject) bills.get(0)).get("id"));
                        this.getView().showForm(showParameter);
                    } else {
                        isAllEmpty = false;
                        ArrayList<QFilter> qfilterList = new ArrayList<>(16);
                        QFilter qfilter = new QFilter("id", "in", idList);
                        qfilterList.add(qfilter);
                        ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
                        this.getView().showForm(showParameter);
                    }
                }
            }


            //om入库方向对应委外领料单
            if (!wwrk_sourceBillEntryidSet.isEmpty()) {
                // Inbound om rows; on the om form the entity becomes im_mdc_omoutbill. The rest
                // mirrors the block above.
                QFilter filter = new QFilter("billentry.srcbillentryid", "in", wwrk_sourceBillEntryidSet);
                filter.and(new QFilter("billentry.mainbillentryid", "in", wwrk_stockEntryIdSet));

                String entityKey = "im_mdc_mftproorder";
                if("im_mdc_ombackflushform".equals(entityType_name))
                    entityKey = "im_mdc_omoutbill";
                DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id,billno", new QFilter[]{filter});
                Set<Object> idList = new HashSet<>(bills.size());
                for (int i = 0; i < bills.size(); i++) {
                    idList.add(((DynamicObject) bills.get(i)).get("id"));
                }
                if (idList.size() != 0) {
                    if (idList.size() == 1) {
                        isAllEmpty = false;
                        BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entityKey, ((DynamicObject) bills.get(0)).get("id"));
                        this.getView().showForm(showParameter);
                    } else {
                        isAllEmpty = false;
                        ArrayList<QFilter> qfilterList = new ArrayList<>(16);
                        QFilter qfilter = new QFilter("id", "in", idList);
                        qfilterList.add(qfilter);
                        ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
                        this.getView().showForm(showParameter);
                    }
                }
            }


            //om出库方向对应委外退料单
            if (!wwtk_sourceBillEntryidSet.isEmpty()) {
                // Outbound om rows; on the om form the entity becomes im_mdc_omreturnbill.
                QFilter filter = new QFilter("billentry.srcbillentryid", "in", wwtk_sourceBillEntryidSet);
                filter.and(new QFilter("billentry.mainbillentryid", "in", wwtk_stockEntryIdSet));

                String entityKey = "im_mdc_mftproorder";
                if("im_mdc_ombackflushform".equals(entityType_name))
                    entityKey = "im_mdc_omreturnbill";
                DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id,billno", new QFilter[]{filter});
                Set<Object> idList = new HashSet<>(bills.size());
                for (int i = 0; i < bills.size(); i++) {
                    idList.add(((DynamicObject) bills.get(i)).get("id"));
                }
                if (idList.size() != 0) {
                    if (idList.size() == 1) {
                        isAllEmpty = false;
                        BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entityKey, ((DynamicObject) bills.get(0)).get("id"));
                        this.getView().showForm(showParameter);
                    } else {
                        isAllEmpty = false;
                        ArrayList<QFilter> qfilterList = new ArrayList<>(16);
                        QFilter qfilter = new QFilter("id", "in", idList);
                        qfilterList.add(qfilter);
                        ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
                        this.getView().showForm(showParameter);
                    }
                }
            }

            // Shown only when every applicable query returned nothing or no query ran.
            if (isAllEmpty) {
                this.getView().showTipNotification(ResManager.loadKDString("没有倒冲领/退料单。", "MftBackFlushEdit_9", "scmc-mm-mdc", new Object[0]));
            }
        }
        if ("allselect".equals(op.getOperateKey())) {
            EntryGrid control = this.getView().getControl("billentry");
            int num = this.getModel().getEntryRowCount("billentry");
            if (num > 0) {
                // Builds indexes 0..num-1 and selects them all with row 0 as the focused row; an
                // empty grid does nothing.
                int[] rows = new int[num];
                for (int i = 0; i < num; i++)
                    rows[i] = i;
                control.selectRows(rows, 0);
            }
        }
        if ("cancelselect".equals(op.getOperateKey())) {
            EntryGrid control = this.getView().getControl("billentry");
            int num = this.getModel().getEntryRowCount("billentry");
            if (num > 0) {
                // Clears the grid selection state; skipped when the grid is empty.
                control.clearEntryState();
            }
        }
    }

    //    不启用批号管理的物料字段批号不用填写
    private void setBatchNoEnable() {
        // Makes batchno editable only on rows whose material master has enablelot true in its
        // inventory info. A material missing from the map, or with false, gets the field disabled.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("billentry");
        Map<Long, Boolean> materialidAndEnableLot = getMaterialidAndEnableLot(entrys);
        for (int i=0;i<entrys.size();i++) {
            Long materialid = ( (DynamicObject) entrys.get(i)).getLong("materialid.masterid.id");
            // The null check comes first because the map holds only masters that the inventory
            // query returned.
            if (materialidAndEnableLot.get(materialid) != null && materialidAndEnableLot.get(materialid) != false ) {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"batchno"});
            }else {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"batchno"});
            }
        }
    }

    private Map<Long, Boolean> getMaterialidAndEnableLot(DynamicObjectCollection entrys) {
        // Collects distinct master ids so a single IN query covers every row.
        Set<Long> materialids = Sets.newHashSetWithExpectedSize(entrys.size());
        Map<Long, Boolean> materialidAndEnableLot = Maps.newHashMapWithExpectedSize(entrys.size());

        for (DynamicObject entry:entrys) {
            materialids.add(entry.getLong("materialid.masterid.id"));
        }
        try (DataSet dataset =QueryServiceHelper.queryDataSet("getMaterialidAndEnableLot","bd_materialinventoryinfo",
                "masterid,enablelot",new QFilter("masterid","in",materialids).toArray(),null)) {
            for (Row row : dataset) {
                // If the query returns several rows for one master id, a later row overwrites an
                // earlier one in the map.
                materialidAndEnableLot.put(row.getLong("masterid"), row.getBoolean("enablelot"));
            }
        }

        return materialidAndEnableLot;
    }

    private void insertBillEntry() {
        IDataModel model = this.getModel();
        // entityKey tells the om form apart from the regular one; om branches use om entities and
        // inline filters, and the others use getBFQFilter.
        String entityKey = model.getDataEntityType().getName();
        String sourcebill = (String) model.getValue("sourcebill");
        // "E" queries every source kind the form supports and merges the rows; the other letters
        // query a single kind.
        if ("E".equals(sourcebill)) {
            DynamicObjectCollection mftmanuinbills = null;//A:生产入库
            DynamicObjectCollection mftreturnbills = null;
            DynamicObjectCollection mftorderreportbills = null;//B:生产汇报
            DynamicObjectCollection sfcprocessreportbills = null;//C:工序汇报
            DynamicObjectCollection sfcprotransferbills = null; //D:工序转移
            DynamicObjectCollection sfcmanftechbills = null;
            // On the om form only om completion inbound bills and om process reports are read; the
            // other collections stay null and the checks below skip them.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                QFilter filter = new QFilter("billentry.entryreqorg", "=", org.getPkValue());
                filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
                filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
                // The supplier condition is added only when a supplier is chosen; org must already
                // be set, which afterDoOperation checks before calling here.
                Object supplier = this.getModel().getValue("supplier");
                if (supplier instanceof DynamicObject) {
                    DynamicObject supObj = (DynamicObject) supplier;
                    filter.and(new QFilter("supplier", "=", supObj.getPkValue()));
                }
                String orderbillno = (String) this.getModel().getValue("orderbillno");
                String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
                List<String> orderbillnos = this.getBillnoList(orderbillno);
                List<String> sourceBillnoMains = this.getBillnoList(sourceBillnoMain);
                DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
                Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
                Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");
                filter.and(new QFilter("billstatus", "=", "C"));
                if (!orderbillnos.isEmpty())
                    filter.and(new QFilter("billentry.manubill", "in", orderbillnos));
                if(!sourceBillnoMains.isEmpty())
                    filter.and(new QFilter("billno", "in", sourceBillnoMains));
                if(startdate != null && enddate != null) {
                    filter.and(new QFilter("biztime", "<", addTime(enddate, 1)));
                    filter.and(new QFilter("biztime", ">=", startdate));
                }
                // The product filter compares against the master id of the chosen product, because
                // om bill entries store the master material.
                if(productidmain!= null)
                    filter.and(new QFilter("billentry.materialmasterid", "=", productidmain.getDynamicObject("masterid").getPkValue()));
                filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
                QFilter[] omQfs = {filter};
                // Each "field alias" pair exposes an om field under the alias name, such as
                // billentry.mainbillentryid, so later code can read om rows with the same keys it
                // uses for the regular inbound bills.
                String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,billentry.manuentryid billentry.mainbillentryid,billentry.baseqty,billentry.manuentryid,billentry.remainreturnbaseqty,billentry.returnbaseqty,billentry.materialmasterid,billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit,invscheme,invscheme.bizdirection";
                mftmanuinbills = QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);
                String sels = "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid,sumentry.completqty sumentry.completbsqty,sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";
                // om process reports reuse getBFQFilter with "B", so they are filtered on the
                // report fields: org, sumentry.manufacturenun and reportdate.
                mftorderreportbills = QueryServiceHelper.query("om_processreport", sels, new QFilter[]{getBFQFilter("B")});
            } else {
                // Each non-om kind is queried with its own letter passed to getBFQFilter, which
                // picks that document's org, order-number and date field names.
                mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{getBFQFilter("A")});
                mftreturnbills = QueryServiceHelper.query("im_mdc_mftreturnbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{getBFQFilter("G")});
                mftorderreportbills = QueryServiceHelper.query("pom_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(), new QFilter[]{getBFQFilter("B")});
                sfcprocessreportbills = QueryServiceHelper.query("sfc_processreportbill", StockBackFlushUtils.getSfcReportSelects(), new QFilter[]{getBFQFilter("C")});
                sfcprotransferbills = QueryServiceHelper.query("sfc_protransferbill", StockBackFlushUtils.getSfcProtransSelects(), new QFilter[]{getBFQFilter("D")});
                sfcmanftechbills = QueryServiceHelper.query("sfc_manftech", StockBackFlushUtils.getSfcManftechSelects(), new QFilter[]{getBFQFilter("F")});
            }
            // Rows are built only if at least one kind returned data; otherwise a "no data found"
            // tip is shown.
            if ((mftmanuinbills != null && (!mftmanuinbills.isEmpty())) ||
                    (mftorderreportbills != null && (!mftorderreportbills.isEmpty())) ||
                    (sfcprocessreportbills != null && (!sfcprocessreportbills.isEmpty())) ||
                    (sfcmanftechbills != null && (!sfcmanftechbills.isEmpty())) ||
                    (sfcprotransferbills != null && (!sfcprotransferbills.isEmpty())) ||
                    (mftreturnbills != null && (!mftreturnbills.isEmpty()))) {
                // A and B are expanded even when their collection is empty; the other kinds are
                // expanded only when present. The merged order is A rows, then C, D, F, G, with B
                // rows appended last, and each part is sorted by bill number only within itself.
                List<List<Object>> gridList = getBillEntry(mftmanuinbills, "A");
                List<List<Object>> gridListB = getBillEntry(mftorderreportbills, "B");
                List<List<Object>> gridListB2;
                if (sfcprocessreportbills != null && (!sfcprocessreportbills.isEmpty())) {
                    gridListB2 = getBillEntry(sfcprocessreportbills, "C");
                    gridList.addAll(gridListB2);
                }
                if (sfcprotransferbills != null && (!sfcprotransferbills.isEmpty())) {
                    gridListB2 = getBillEntry(sfcprotransferbills, "D");
                    gridList.addAll(gridListB2);
                }
                if (sfcmanftechbills != null && (!sfcmanftechbills.isEmpty())) {
                    gridListB2 = getBillEntry(sfcmanftechbills, "F");
                    gridList.addAll(gridListB2);
                }
                if (mftreturnbills != null && (!mftreturnbills.isEmpty())) {
                    gridListB2 = getBillEntry(mftreturnbills, "G");
                    gridList.addAll(gridListB2);
                }
                // gridList is the mutable list returned for A, so the other kinds are added onto
                // it before one filter and insert pass.
                gridList.addAll(gridListB);
                this.handleBillEntry(gridList);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
            }
        } else if ("A".equals(sourcebill)) {
            // A single kind: om completion inbound bills on the om form, otherwise regular
            // production inbound bills filtered by getBFQFilter("A").
            DynamicObjectCollection bills = null;
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                QFilter filter = new QFilter("billentry.entryreqorg", "=", org.getPkValue());
                filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
                filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
                Object supplier = this.getModel().getValue("supplier");
                if (supplier instanceof DynamicObject) {
                    DynamicObject supObj = (DynamicObject) supplier;
                    filter.and(new QFilter("supplier", "=", supObj.getPkValue()));
                }
                String orderbillno = (String) this.getModel().getValue("orderbillno");
                String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
                List<String> orderbillnos = this.getBillnoList(orderbillno);
                List<String> sourceBillnoMains = this.getBillnoList(sourceBillnoMain);
                DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
                Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
                Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");
                filter.and(new QFilter("billstatus", "=", "C"));
                if (!orderbillnos.isEmpty())
                    filter.and(new QFilter("billentry.manubill", "in", orderbillnos));
                if(!sourceBillnoMains.isEmpty())
                    filter.and(new QFilter("billno", "in", sourceBillnoMains));
                if(startdate != null && enddate != null) {
                    filter.and(new QFilter("biztime", "<", addTime(enddate, 1)));
                    filter.and(new QFilter("biztime", ">=", startdate));
                }
                if(productidmain!= null)
                    filter.and(new QFilter("billentry.materialmasterid", "=", productidmain.getDynamicObject("masterid").getPkValue()));
                filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
                QFilter[] omQfs = {filter};
                String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,billentry.manuentryid billentry.mainbillentryid,billentry.baseqty,billentry.manuentryid,billentry.remainreturnbaseqty,billentry.returnbaseqty,billentry.materialmasterid,billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit,invscheme,invscheme.bizdirection";
                bills = QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);
            } else {
                // sourcebill is "A" here, so getBFQFilter applies the inbound bill conditions.
                bills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{this.getBFQFilter(sourcebill)});
            }
            if (bills == null || bills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
                return;
            }
            List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
//A：生产入库单
        } else if ("B".equals(sourcebill)) {
            DynamicObjectCollection bills = null;
            // On the om form no query runs for "B", so bills stays null and the "no data found"
            // tip is shown.
            if(! "im_mdc_ombackflushform".equals(entityKey)) {
                bills = QueryServiceHelper.query("pom_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(), new QFilter[]{this.getBFQFilter(sourcebill)});
            }
            if (bills == null || bills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
                return;
            }
            List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
//B：生产汇报单
        } else if ("C".equals(sourcebill)) {
            DynamicObjectCollection bills = null;
            if("im_mdc_ombackflushform".equals(entityKey)){
                String sels = "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid,sumentry.completqty sumentry.completbsqty,sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";
                bills = QueryServiceHelper.query("om_processreport", sels, new QFilter[]{getBFQFilter("B")});
                // On the om form, "C" reads om process reports and the letter is rewritten to "B",
                // so the rows are handled as B rows with sumentry fields, including the stored
                // letter used in keys and hyperlinks.
                sourcebill = "B";
            }else {
                bills = QueryServiceHelper.query("sfc_processreportbill", StockBackFlushUtils.getSfcReportSelects(), new QFilter[]{this.getBFQFilter(sourcebill)});
            }
            if (bills == null || bills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
                return;
            }
            List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
//C：工序汇报单
        } else if ("D".equals(sourcebill)) {
            DynamicObjectCollection bills = null;
            if(! "im_mdc_ombackflushform".equals(entityKey)) {
                bills = QueryServiceHelper.query("sfc_protransferbill", StockBackFlushUtils.getSfcProtransSelects(), new QFilter[]{this.getBFQFilter(sourcebill)});
            }
            if (bills == null || bills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
                return;
            }
            List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        } else if ("F".equals(sourcebill)) {
            DynamicObjectCollection bills = null;
            if(! "im_mdc_ombackflushform".equals(entityKey)) {
                bills = QueryServiceHelper.query("sfc_manftech", StockBackFlushUtils.getSfcManftechSelects(), new QFilter[]{this.getBFQFilter(sourcebill)});
            }
            if (bills == null || bills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
                return;
            }
            List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        } else if ("G".equals(sourcebill)) {//生产退料单
            DynamicObjectCollection bills = null;
            // Return bills are read with the inbound bill select list and getBFQFilter("G"), which
            // adds the return biz type.
            bills = QueryServiceHelper.query("im_mdc_mftreturnbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{this.getBFQFilter(sourcebill)});
            if (bills == null || bills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
                return;
            }
            List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // 需要选中行的操作
        if (("generate".equals(operateKey)) || ("unbackflush".equals(operateKey)) || ("viewproorder".equals(operateKey)) || ("bfclose".equals(operateKey)) || ("bfunclose".equals(operateKey)) || ("scmcinvquery".equals(operateKey))) {
            // The operations listed above act on selected rows, so with no selection the operation
            // is cancelled and a tip is shown.
            if (selectRows.length == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MftBackFlushEdit_3", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        if ("generate".equals(op.getOperateKey())) {
            Boolean isPassed = Boolean.valueOf(false);
            for (int i = 0; i < selectRows.length; i++) {
                String bfflag = (String) this.getModel().getValue("bfflag", selectRows[i]);
                boolean bfCloseEntry = ((Boolean) this.getModel().getValue("bfclose", selectRows[i]));
                // generate goes ahead if at least one selected row is not closed and has status
                // "A" (nothing backflushed yet) or "B" (partly backflushed); rows with "C" or
                // "EE", or closed rows, do not count.
                if ((( !bfCloseEntry)) && ("A".equals(bfflag) || "B".equals(bfflag))) {
                    isPassed = Boolean.valueOf(true);
                    break;
                }
            }
            if (!isPassed) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前所选数据行都已倒冲完成或倒冲关闭。", "MftBackFlushEdit_4", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Passes this page id to the operation under "opProgressCache" before the progress
            // form opens.
            op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
            // start opens the floating progress form before the operation runs; its close callback
            // "progressbarap" later opens the log and refreshes the grid.
            start(op.getOperateKey());
        }

        // unbackflush needs only a selection before the progress form opens.
        if ("unbackflush".equals(op.getOperateKey()))
            start(op.getOperateKey());
        // Close and unclose change the rows and save the close state here, before the operation
        // itself runs; bfClose can still cancel it.
        if (("bfclose".equals(op.getOperateKey())) || ("bfunclose".equals(op.getOperateKey())))
            bfClose(selectRows, e);

        //按钮锁定
        if(("generate".equals(operateKey)) || ("unbackflush".equals(operateKey)))
            setButtonEnable(Boolean.FALSE);
    }

    /**
     * 倒冲关闭
     *
     * @param selectRows
     * @param e
     */
    private void bfClose(int[] selectRows, BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // bfclose holds the close state a row must currently have to be affected: true (closed)
        // for unclose and false (open) for close.
        boolean bfclose = false;
        String tip = ResManager.loadKDString("所选数据无需取消关闭操作。", "MftBackFlushEdit_5", "scmc-mm-mdc", new Object[0]);
        if ("bfunclose".equals(operateKey)) {
            bfclose = true;
            tip = ResManager.loadKDString("所选数据无需取消关闭操作。", "MftBackFlushEdit_5", "scmc-mm-mdc", new Object[0]);
        } else if ("bfclose".equals(operateKey)) {
            bfclose = false;
            tip = ResManager.loadKDString("所选数据无需倒冲关闭操作。", "MftBackFlushEdit_6", "scmc-mm-mdc", new Object[0]);
        }

        List<Integer> rows = new ArrayList<>();
        for (int rowIndex : selectRows) {
            boolean bfCloseEntry = ((Boolean) this.getModel().getValue("bfclose", rowIndex));
            // Rows already in the target state are left out. Example: closing three rows of which
            // one is already closed acts only on the two open ones.
            if (bfclose == bfCloseEntry) {
                rows.add(Integer.valueOf(rowIndex));
            }
        }
        // If no selected row needs the change, the tip is shown and the operation is cancelled.
        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(tip, "MftBackFlushEdit_8", "MftBackFlushEdit_7", new Object[0]));
            e.setCancel(true);
            return;
        }
        doClose(rows, bfclose);
    }

    private void doClose(List<Integer> rows, boolean bfclose) {
        // Each affected row yields a key "letter,sourceEntryId,stockEntryId", the same format
        // getStockBFInfo and getBFResById use to match stored backflush records.
        List<String> unExistEntryIds = new ArrayList<>(rows.size());
        for (Integer row : rows) {
            // The row flag is flipped to the target state and the row's edit state refreshed;
            // closed rows lose nowbfqty editing in setNowBFnable.
            this.getModel().setValue("bfclose", Boolean.valueOf(!bfclose), row.intValue());
            String sourcebillentry = this.getModel().getValue("sourcebillentry", row.intValue()).toString();
            String sourcebillentryid = this.getModel().getValue("sourcebillentryid", row.intValue()).toString();
            String stockentryid = this.getModel().getValue("stockentryid", row.intValue()).toString();
            // toString is called on the three values, so an affected row must have source entry,
            // source entry id and stock entry id set, which batchInsertEntry fills for every
            // inserted row.
            unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);
            setNowBFnable(row);
        }
        // The stored state is passed as "A" when closing and "B" when unclosing.
        String str = "A";
        if (bfclose) {
            str = "B";
        }
        String name = this.getModel().getDataEntityType().getName();
        // om rows are saved through OMStockBackFlushUtils and all others through
        // StockBackFlushUtils, matching the helper that built the rows.
        if("im_mdc_ombackflushform".equals(name)) {
            OMStockBackFlushUtils.updateStockBFInfo(unExistEntryIds, str);
        }else {
            StockBackFlushUtils.updateStockBFInfo(unExistEntryIds, str);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When another form opens the workbench with the custom params bfBillnosList and
        // productionOrg, the header is preset and bfquery runs at once.
        List<String> bfBillnosList = (List<String>) this.getView().getFormShowParameter().getCustomParam("bfBillnosList");
        Object productionOrg = this.getView().getFormShowParameter().getCustomParam("productionOrg");
        String billType = (String)this.getView().getFormShowParameter().getCustomParam("billType");
        // The caller's billType picks the source letter: return bills map to "G", production or om
        // completion inbound bills to "A", and anything else to "E" (all kinds).
        String sourceBill = "E";
        if(StringUtils.equals("im_mdc_mftreturnbill", billType)) {
            sourceBill = "G";
        }else if(StringUtils.equals("im_mdc_mftmanuinbill", billType) ||
                StringUtils.equals("im_mdc_omcmplinbill", billType)){
            sourceBill="A";
        }
        // Both params must be present; otherwise the form starts empty with only the bill-number
        // field's edit state set.
        if (bfBillnosList != null && productionOrg != null) {
            StringBuilder sb = new StringBuilder();
            for (String bfBillnos : bfBillnosList) {
                sb.append(bfBillnos);
                sb.append(";");
            }
            // backflushflag "E" means any status passes the flag test in getStockBFInfo.
            this.getModel().setValue("backflushflag", "E");
            this.getModel().setValue("sourcebill", sourceBill);
            // Joins the bill numbers with ";" and drops the trailing separator, so ["n1", "n2"]
            // becomes "n1;n2", the format getBillnoList splits. The list is expected to hold at
            // least one entry; with none, substring(0, -1) throws.
            this.getModel().setValue("sourcebillnomain", sb.substring(0, sb.length() - 1));
            this.getModel().setValue("org", productionOrg);
            this.getModel().setValue("closeorder", Boolean.valueOf(true));
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"sourcebillnomain"});
            // Runs the query operation as if clicked, which leads to afterDoOperation and
            // insertBillEntry.
            this.getView().invokeOperation("bfquery");
        } else {
            // Without preset params, the bill-number field's edit state follows the current source
            // letter.
            this.setSourceBillEnable();
        }
    }

    //设置来源单据是否可编辑
    private void setSourceBillEnable() {
        // With "E" (all kinds) no single entity exists to pick bill numbers from, so the field is
        // locked.
        if ("E".equals((String) this.getModel().getValue("sourcebill"))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"sourcebillnomain"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"sourcebillnomain"});
        }
        // The bill numbers are cleared on every call, including each change of sourcebill, because
        // numbers from one document kind do not apply to another.
        this.getModel().setValue("sourcebillnomain", "");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Resets the dirty flag after every change, so edits on this workbench do not mark the
        // page as modified.
        this.getView().getModel().setDataChanged(false);
        String key = e.getProperty().getName();
        if ("sourcebill".equals(key)) {
            this.setSourceBillEnable();
        } else if ("nowbfqty".equals(key)) {
            // Editing the base-unit backflush quantity converts it into the aux-unit quantity, but
            // only when the material converts from base to aux (UINV_U2ND or UINVANDU2ND) and the
            // row has an aux unit.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();

            DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("materialunitid", rowIndex);
            DynamicObject material = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);// 物料
            String unitConvertDir = material.getString("unitconvertdir");// 单位换算方向
            // The check reads the "unitconvertdir" string from the row's material master; any
            // other value leaves qtyunit2nd untouched.
            boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);//单位换算方向 UINV_U2ND--> 基本辅助单位， U2ND_UINV--> 辅助基本单位，UINVANDU2ND-->双向

            DynamicObject auxptyUnit = (DynamicObject)this.getModel().getValue("unit2nd", rowIndex);
            if(isConvert && auxptyUnit != null) {
                // Zero converts to zero, so the conversion call and view refresh are skipped.
                if(BigDecimal.ZERO.compareTo(newValue) == 0) {
//                性能优化
                    this.getModel().beginInit();
                    this.getModel().setValue("qtyunit2nd", BigDecimal.ZERO, rowIndex);
                    this.getModel().endInit();
                    return;
                }
                // getDesQtyConv converts newValue from the base unit to the aux unit using the
                // material's conversion; showBigDecimalErrorTip reports a result the field cannot
                // hold.
                BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, newValue, auxptyUnit);
                BigDecimalUtils.showBigDecimalErrorTip(getModel(), qtyUnit2nd, "qtyunit2nd");
//                性能优化
                this.getModel().beginInit();
                this.getModel().setValue("qtyunit2nd", qtyUnit2nd, rowIndex);
                this.getModel().endInit();
                // The row is redrawn because the value was set in init mode.
                BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
            }

        } else if ("autobackflush".equals(key)) {
            // Turning automatic backflush on or off changes which backflush-type rows may be
            // edited, so every row's edit state is recomputed.
            this.setNowBF();
        } else if("qtyunit2nd".equals(key)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("materialunitid", rowIndex);
            DynamicObject material = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);// 物料
            String unitConvertDir = material.getString("unitconvertdir");// 单位换算方向
            // The reverse conversion, aux to base, is allowed for U2ND_UINV or UINVANDU2ND.
            boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);//单位换算方向 UINV_U2ND--> 基本辅助单位， U2ND_UINV--> 辅助基本单位，UINVANDU2ND-->双向
            // Materials that do not convert from aux to base leave nowbfqty as it is.
            if(!isConvert) {
                return;
            }
            DynamicObject auxptyUnit = (DynamicObject)this.getModel().getValue("unit2nd", rowIndex);
            // Converts the aux quantity back to base units and writes it to nowbfqty in init mode,
            // so the nowbfqty branch does not convert it again.
            BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, auxptyUnit, newValue, baseUnit);
            BigDecimalUtils.showBigDecimalErrorTip(getModel(), baseQty, "nowbfqty");
//                性能优化
            this.getModel().beginInit();
            this.getModel().setValue("nowbfqty", baseQty, rowIndex);
            this.getModel().endInit();
            BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control sourceField = (Control) evt.getSource();
        // Clicking the bill-number field opens a picker for the current source kind; clicking the
        // order-number field opens a production order picker.
        if (StringUtils.equals(sourceField.getKey(), "sourcebillnomain"))
            showBillList("sourcebill");
        else if (StringUtils.equals(sourceField.getKey(), "orderbillno")) {
            showBillList("orderbillno");
        }
    }

    private void showBillList(String sourcekey) {
        String entityKey = this.getModel().getDataEntityType().getName();
        if ("sourcebill".equals(sourcekey)) {
            // The letter picks the entity to pick from; the om form uses om entities for A and B.
            // E and D leave entityNumber null, so no list opens.
            String entityNumber = null;
            String sourcebill = (String) this.getModel().getValue(sourcekey);
            if (StringUtils.equalsIgnoreCase(sourcebill, "A")) {
                entityNumber = "im_mdc_mftmanuinbill";
                if("im_mdc_ombackflushform".equals(entityKey)) {
                    entityNumber = "im_mdc_omcmplinbill";
                }
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "B")) {
                entityNumber = "pom_mftorderreport";
                if("im_mdc_ombackflushform".equals(entityKey)) {
                    entityNumber = "om_processreport";
                }
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "C"))
                entityNumber = "sfc_processreportbill";
            else if (StringUtils.equalsIgnoreCase(sourcebill, "F")) {
                entityNumber = "sfc_manftech";
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "G")) {
                entityNumber = "im_mdc_mftreturnbill";
            }
            // "D" 工序转移单没有选单入口
            if (!StringUtils.isEmpty(entityNumber)) {
                // The list uses the same status and org filter as getSelectedPk, so the rows
                // preselected there are ones the list can show.
                List<QFilter> filters = new ArrayList<>();
                filters.add(this.getSourceBillFilter(entityNumber));
                this.openList(filters, entityNumber, sourcekey);
            }
        } else if ("orderbillno".equals(sourcekey)) {
            // Production orders come from pom_mftorder, or om_mftorder on the om form, filtered by
            // getBillFilter.
            String entityNumber = "pom_mftorder";
            if("im_mdc_ombackflushform".equals(entityKey)) {
                entityNumber = "om_mftorder";
            }
            List<QFilter> filters = this.getBillFilter();
            this.openList(filters, entityNumber, sourcekey);
        }
    }

    private QFilter getSourceBillFilter(String entityNumber) {
        // Every source list requires billstatus "C".
        QFilter filter = new QFilter("billstatus", "=", "C");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Production inbound bills are further limited by biz type number and by entries whose
        // main bill entity is pom_mftorder; the production org condition applies only when org is
        // set.
        if ("im_mdc_mftmanuinbill".equals(entityNumber)) {
            filter.and(new QFilter("biztype.number", "=", "330"));
            filter.and(new QFilter("billentry.mainbillentity", "=", "pom_mftorder"));
            if (org != null)
                filter.and(new QFilter("productionorg", "=", org.getPkValue()));
        } else if ("sfc_manftech".equals(entityNumber) || "pom_mftorderreport".equals(entityNumber) || "sfc_processreportbill".equals(entityNumber)) {
            // Reports and process tech documents are limited to the header org when one is set;
            // the om entities and return bills get only the status condition.
            if (org != null) {
                filter.and(new QFilter("org", "=", org.getPkValue()));
            }
        }
        return filter;
    }

    private void openList(List<QFilter> filters, String entityNumber, String sourcekey) {
        // The list is created single-select and then switched to multi-select; the chosen rows
        // come back to closedCallBack.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        showParameter.getListFilterParameter().setQFilters(filters);
        // The action id is the sourcekey ("sourcebill" or "orderbillno"), which closedCallBack
        // uses to decide which header field receives the numbers.
        CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setMultiSelect(true);
        // Preselects the bills already named in the header field, so reopening the picker shows
        // the current choice.
        showParameter.setSelectedRows(getSelectedPk(entityNumber, sourcekey));
        this.getView().showForm(showParameter);
    }

    private Object[] getSelectedPk(String entityNumber, String sourcekey) {
        Object[] pks = null;
        if ("sourcebill".equals(sourcekey)) {
            // Loads the ids of bills that pass the list filter and whose billno is among those
            // typed in the field; an empty field gives an empty IN list.
            QFilter filter = this.getSourceBillFilter(entityNumber);
            List<String> billnos = getBillnoList((String) this.getModel().getValue("sourcebillnomain"));
            // Adds the bill-number condition to the filter just built, so only bills the list
            // would show are preselected.
            filter.and(new QFilter("billno", "in", billnos));
            DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[]{filter});
            pks = new Object[load.length];
            for (int i = 0; i < load.length; i++) {
                pks[i] = ((DynamicObject) load[i]).getPkValue();
            }
            return pks;
        }
        if ("orderbillno".equals(sourcekey)) {
            List<QFilter> filters = this.getBillFilter();
            List<String> billnos = getBillnoList((String) this.getModel().getValue("orderbillno"));
            filters.add(new QFilter("billno", "in", billnos));
            DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id", filters.toArray(new QFilter[filters.size()]));
            pks = new Object[load.length];
            for (int i = 0; i < load.length; i++) {
                pks[i] = ((DynamicObject) load[i]).getPkValue();
            }
            return pks;
        }
        // Reached only for an unknown sourcekey; showBillList passes one of the two keys handled
        // above.
        return new Object[]{0};
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        // Picker returns are ListSelectedRowCollection; the joined bill numbers replace the header
        // field chosen by the action id.
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // Duplicate bill numbers from several selected rows collapse into one entry.
            String billno = getRowsBillno(rows);
            if (StringUtils.equalsIgnoreCase("sourcebill", actionKey)) {
                this.getModel().setValue("sourcebillnomain", billno);
            }else if(StringUtils.equalsIgnoreCase("orderbillno", actionKey)){
                this.getModel().setValue("orderbillno", billno);
            }
        }
        // Runs when the progress form opened by start closes.
        if(StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
            long start1 = System.currentTimeMillis();
            // The log id is read from the page cache key "backflushlog"; a missing entry counts as
            // "0", and then nothing further happens.
            String bfLogId = this.getPageCache().get("backflushlog") ==null ? "0":this.getPageCache().get("backflushlog");
            if ("0".equals(bfLogId)) {
                return;
            }
            long start4 = System.currentTimeMillis();
            // Opens a list filtered to the single log record, then reruns bfquery so the grid
            // shows the new backflushed quantities.
            ArrayList<QFilter> qfilterList = new ArrayList(16);
            QFilter qfilter = new QFilter("id", "=", Long.parseLong(bfLogId));
            qfilterList.add(qfilter);
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backflushlog", qfilterList);
            this.getView().showForm(showParameter);
            //            查询倒冲单据
            this.getView().invokeOperation("bfquery");

            logger.info("生产倒冲平台进度条打开倒冲日志，耗时：" + (System.currentTimeMillis() - start4));
            logger.info("生产倒冲平台进度条打开倒冲日志，总耗时：" + (System.currentTimeMillis() - start1));
            // Unlocks the toolbar buttons locked in beforeDoOperation.
            setButtonEnable(Boolean.TRUE);
        }
    }

    private String getRowsBillno(ListSelectedRowCollection rows) {
        // A HashSet drops repeats but does not keep selection order, so the joined string's order
        // can differ from the picking order.
        Set<String> billnos = new HashSet<>(rows.size());
        for (ListSelectedRow row : rows) {
            billnos.add(row.getBillNo());
        }
        StringBuilder sb = new StringBuilder();
        for (String billno : billnos) {
            sb.append(billno);
            sb.append(";");
        }

        // Removes the trailing ";", so {n1, n2} becomes "n1;n2"; at least one selected row is
        // expected.
        return sb.substring(0, sb.length() - 1);
    }

//    根据来源单据查询组件清单
    private List<List<Object>> getBillEntry(DynamicObjectCollection bills, String sourcebill) {
        List<List<Object>> gridList;
        long start = System.currentTimeMillis();
        String name = this.getModel().getDataEntityType().getName();
        if("im_mdc_ombackflushform".equals(name)) {
            // The om helper expands om bills into component tuples; the regular helper does the
            // same for the other kinds.
            gridList = OMStockBackFlushUtils.getBFBillInfo(bills, sourcebill, getModel());
            // sortByBillno returns a new list that holds the same tuple objects, so the quantities
            // appended by omBatchGetEntry and batchGetEntry also appear in gridList, which is
            // returned in its original, unsorted order.
            omBatchGetEntry(sortByBillno(gridList), sourcebill);
        }else {

            long start1 = System.currentTimeMillis();
            gridList = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, getModel());
            logger.info("生产倒冲平台查询组件清单结束，耗时：" + (System.currentTimeMillis() - start1));
            batchGetEntry(sortByBillno(gridList), sourcebill);
        }
        logger.info("生产倒冲平台获取应倒冲数量,耗时：" + (System.currentTimeMillis() - start));
        // Every tuple now has canbfqty at index 3 and the source letter at index 4, which
        // getStockBFInfo and batchInsertEntry read.
        return gridList;
    }

    private void batchGetEntry(List<List<Object>> gridList, String sourcebill) {
        // Picks the quantity field of each document kind; for example D reads
        // outentryentity.transferbaseqty and F reads baseqty.
        String baseqtyName = "billentry.baseqty";
        if ("A".equals(sourcebill) || "G".equals(sourcebill))
            baseqtyName = "billentry.baseqty";
        else if ("B".equals(sourcebill))
            baseqtyName = "sumentry.completbsqty";
        else if ("C".equals(sourcebill))
            baseqtyName = "sumentry.completbaseqty";
        else if ("D".equals(sourcebill))
            baseqtyName = "outentryentity.transferbaseqty";
        else if ("F".equals(sourcebill))
            baseqtyName = "baseqty";
        // Keeps the per-kind field name, because baseqtyName is reassigned for each row below.
        String tempBaseqty = baseqtyName;
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject) grid.get(1);
            DynamicObject stockDym = (DynamicObject) grid.get(2);

            boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
            // For "A" rows whose transaction type is not set for return backflush, the quantity
            // left after returns (remainreturnbaseqty) is used instead of the full quantity.
            // Example: inbound 10 with 3 returned yields a base of 7 for getCanBFQty.
            baseqtyName = isReturnBackFlush || !"A".equals(sourcebill) ? tempBaseqty : "billentry.remainreturnbaseqty";

            BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
            // A zero or negative result is stored as zero, so later comparisons and the ratio
            // never see a negative canbfqty.
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                canbfqty = BigDecimal.ZERO;
            }
            // Appends index 3 (canbfqty) and index 4 (source letter); batchInsertEntry reads these
            // positions.
            grid.add(canbfqty);
            grid.add(sourcebill);
        }
    }

    private void omBatchGetEntry(List<List<Object>> gridList, String sourcebill) {
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject) grid.get(1);
            DynamicObject stockDym = (DynamicObject) grid.get(2);

            boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
            // om rows use remainreturnbaseqty only for "A" bills with bizdirection "0" whose
            // transaction type is not set for return backflush; every other om row uses
            // billentry.baseqty.
            String baseqtyName = isReturnBackFlush || !"A".equals(sourcebill)
                                 || !("0".equals(bill.getString("invscheme.bizdirection")))
                                   ? "billentry.baseqty" : "billentry.remainreturnbaseqty";
            BigDecimal canbfqty = OMStockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                canbfqty = BigDecimal.ZERO;
            }
            grid.add(canbfqty);
            grid.add(sourcebill);
        }
    }

//    过滤并填充单据体
    private void handleBillEntry(List<List<Object>> gridList) {
        long start = System.currentTimeMillis();
        // getStockBFInfo adds the backflushed quantities and drops rows that fail the header
        // filters before anything is inserted.
        List<List<Object>> newGridList = getStockBFInfo(gridList);
        logger.info("生产倒冲平台单据体过滤,耗时：" + (System.currentTimeMillis() - start));
        long start1 = System.currentTimeMillis();
        batchInsertEntry(newGridList);
        logger.info("生产倒冲平台单据体插入,耗时：" + (System.currentTimeMillis() - start1));
        int num = this.getModel().getEntryRowCount("billentry");
        EntryGrid grid = (EntryGrid)this.getView().getControl("billentry");
        // For more rows than one page holds, paging is set and entryGridBindData sets edit state
        // per bound page; otherwise every row's state is set here at once.
        if (num > grid.getPageRow()) {
            grid.setPageRows(grid.getPageRow());
        } else {
            this.setNowBF();
        }
        //默认选中 性能优化
        this.selectDefault();
        logger.info("生产倒冲平台单据体过滤,总耗时：" + (System.currentTimeMillis() - start));
        // An empty grid after filtering shows the same "no data found" tip as an empty query.
        if(num == 0){
            this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
        }
    }

    /**
     * 按来源单据编号排序
     *
     * @param gridList
     */
    private List<List<Object>> sortByBillno(List<List<Object>> gridList) {
        List<List<Object>> newGridList = new ArrayList<>(gridList.size());

        // Pairs each tuple's index with its bill number, so the sort moves indexes and the
        // original tuples are reused as they are.
        Map<Integer, String> map = new HashMap<>(gridList.size());
        for (int i = 0; i < gridList.size(); i++) {
            List<Object> grid = gridList.get(i);
            DynamicObject bill = (DynamicObject) grid.get(0);
            map.put(Integer.valueOf(i), bill.getString("billno"));
        }
        HashMap<Integer, String> finalOut = new LinkedHashMap<>(gridList.size());
        // Sorts by bill number in string order, so "10" comes before "9"; the LinkedHashMap keeps
        // that order for the loop below.
        map.entrySet().stream()
                .sorted((p1, p2) -> p1.getValue().compareTo(p2.getValue()))
                .collect(Collectors.toList())
                .forEach(ele -> finalOut.put(ele.getKey(), ele.getValue()));

        // Rebuilds the list in sorted order; rows of the same bill stay next to each other.
        for (Map.Entry<Integer, String> entry : finalOut.entrySet()) {
            newGridList.add(gridList.get(entry.getKey().intValue()));
        }
        return newGridList;

    }

//    批量填充单据体 gridList
    private void batchInsertEntry(List<List<Object>> gridList) {
        String baseqtyName = "billentry.baseqty";
        String sourcebillEntryName = "billentry";
        String biztimeName = "biztime";
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Columns are added in keyStrs order, plus invscheme last on the om form, matching the
        // extra last value in the om addRow array.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String keyStr : keyStrs)
            vs.addField(keyStr, new Object[0]);
        if("im_mdc_ombackflushform".equals(this.getModel().getDataEntityType().getName())) {
            vs.addField("invscheme", new Object[0]);
        }

            // Each surviving tuple becomes one grid row; all rows are created in one batch after
            // the loop.
            for (List<Object> grid : gridList) {
                DynamicObject bill = (DynamicObject) grid.get(0);
                DynamicObject stockEntry = (DynamicObject) grid.get(1);
                DynamicObject stockDym = (DynamicObject) grid.get(2);
                String sourcebill = (String) grid.get(4);
                boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
                // Skips "A" rows without return backflush that have been fully returned. Example:
                // baseqty 5 and returnbaseqty 5 is skipped, 5 and 2 is kept.
                if (!isReturnBackFlush && StringUtils.equals("A", sourcebill)) {
                    BigDecimal baseQty = bill.getBigDecimal("billentry.baseqty");
                    BigDecimal returnBaseQty = bill.getBigDecimal("billentry.returnbaseqty");
                    // baseqty and returnbaseqty are compared directly, so both must be present on
                    // those inbound rows.
                    if (baseQty.compareTo(returnBaseQty) <= 0) {
                        continue;
                    }

                }
                // Indexes 3–9 are the values appended by batchGetEntry or omBatchGetEntry and by
                // getStockBFInfo, in that order.
                BigDecimal canbfqty = (BigDecimal) grid.get(3);
                BigDecimal actissueBFQty = (BigDecimal) grid.get(5);
                boolean bfclose = ((Boolean) grid.get(6)).booleanValue();
                BigDecimal unBFQty = (BigDecimal) grid.get(7);
                BigDecimal useratio = (BigDecimal) grid.get(8);
                String bfflag = (String) grid.get(9);
                // Rows from "A" and "G" keep an empty source row number; the other kinds fill it
                // below.
                String billseq = "";
                // The field names carry over between iterations, so every branch must reset all
                // three; the last branch restores the "billentry" fields for "A" and "G" rows.
                if ("B".equals(sourcebill)) {
                    baseqtyName = "sumentry.completbsqty";
                    sourcebillEntryName = "sumentry";
                    biztimeName = "reportdate";
                    // For reports and transfers the source row number is the entry's seq.
                    billseq = bill.get(sourcebillEntryName + ".seq").toString();
                } else if ("C".equals(sourcebill)) {
                    baseqtyName = "sumentry.completbaseqty";
                    sourcebillEntryName = "sumentry";
                    biztimeName = "reportdate";
                    billseq = bill.get(sourcebillEntryName + ".seq").toString();
                } else if ("D".equals(sourcebill)) {
                    baseqtyName = "outentryentity.transferbaseqty";
                    sourcebillEntryName = "outentryentity";
                    biztimeName = "bizdate";
                    billseq = bill.get(sourcebillEntryName + ".seq").toString();
                } else if ("F".equals(sourcebill)) {
                    baseqtyName = "baseqty";
                    sourcebillEntryName = "oprentryentity";
                    biztimeName = "createtime";
                    // Process tech rows are labelled "oprparent,oprno", read from the operation
                    // entry.
                    billseq = bill.get(sourcebillEntryName + ".oprparent") + "," + bill.get(sourcebillEntryName + ".oprno");
                } else {
                    baseqtyName = "billentry.baseqty";
                    sourcebillEntryName = "billentry";
                    biztimeName = "biztime";
                }
                // The om and regular arrays match except that the om array ends with the bill's
                // invscheme value.
                if("im_mdc_ombackflushform".equals(this.getModel().getDataEntityType().getName())) {
                    vs.addRow(new Object[]{stockDym.get("orderno"), getId(stockDym, "orderentryid"),
                            getId(stockDym, "transactiontypeid"),
                            Boolean.valueOf(stockDym.getDynamicObject("transactiontypeid").getBoolean("isbackflush")), getId(stockDym.getDynamicObject("productid"), "masterid"),
                            bill.get("billno"),
                            billseq,
                            bill.get(biztimeName),
                            bill.get(biztimeName),
                            getId(stockDym, "baseunitid"),
                            new BigDecimal(bill.getString(baseqtyName)).abs(),
                            getId(stockEntry, "materialid"),
                            stockEntry.getPkValue(),
                            stockDym.getPkValue(),
                            bill.get("id"),
                            bill.get(sourcebillEntryName + ".id"),

                            sourcebill,
                            getId(stockEntry, "materielmasterid"),

                            getId(stockEntry, "materialunitid"),
                            getId(stockEntry, "supplyorgid"),
                            getId(stockEntry, "warehouseid"),
                            getId(stockEntry, "location"),
                            stockEntry.get("qtytype"),
                            stockEntry.get("supplymode"),
                            getId(stockEntry, "supplierid"),
                            canbfqty,
                            Boolean.valueOf(bfclose),
                            getId(stockEntry, "childauxpropertyid"),
                            stockEntry.get("unissueqty"),
                            stockEntry.get("actissueqty"),
                            stockEntry.get("cansendqty"),
                            actissueBFQty,
                            unBFQty,
                            unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty,
                            useratio,
                            bfflag,
                            getId(stockEntry, "entryconfiguredcode"),

                            getId(stockEntry.getDynamicObject("materielmasterid"), "auxptyunit"),
                            getAuxQty(stockEntry.getDynamicObject("materielmasterid"), unBFQty),
                            getId(stockDym.getDynamicObject("orderentryid"), "tracknumber"),
                            getId(stockDym, "bdproject"),
                            stockEntry.getString("batchno"),
                            bill.get("invscheme")

                    });
                }else {
                    // The value at each position must match keyStrs; productqty is the absolute
                    // source quantity, so a negative document quantity shows as positive.
                    vs.addRow(new Object[]{stockDym.get("orderno"), getId(stockDym, "orderentryid"),
                            getId(stockDym, "transactiontypeid"),
                            Boolean.valueOf(stockDym.getDynamicObject("transactiontypeid").getBoolean("isbackflush")), getId(stockDym.getDynamicObject("productid"), "masterid"),
                            bill.get("billno"),
                            billseq,
                            bill.get(biztimeName),
                            bill.get(biztimeName),
                            getId(stockDym, "baseunitid"),
                            new BigDecimal(bill.getString(baseqtyName)).abs(),
                            getId(stockEntry, "materialid"),
                            stockEntry.getPkValue(),
                            stockDym.getPkValue(),
                            bill.get("id"),
                            bill.get(sourcebillEntryName + ".id"),

                            sourcebill,
                            getId(stockEntry, "materielmasterid"),

                            getId(stockEntry, "materialunitid"),
                            getId(stockEntry, "supplyorgid"),
                            getId(stockEntry, "warehouseid"),
                            getId(stockEntry, "location"),
                            stockEntry.get("qtytype"),
                            stockEntry.get("supplymode"),
                            getId(stockEntry, "supplierid"),
                            canbfqty,
                            Boolean.valueOf(bfclose),
                            getId(stockEntry, "childauxpropertyid"),
                            stockEntry.get("unissueqty"),
                            stockEntry.get("actissueqty"),
                            stockEntry.get("cansendqty"),
                            actissueBFQty,
                            unBFQty,
                            unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty,
                            useratio,
                            bfflag,
                            getId(stockEntry, "entryconfiguredcode"),

                            getId(stockEntry.getDynamicObject("materielmasterid"), "auxptyunit"),
                            getAuxQty(stockEntry.getDynamicObject("materielmasterid"), unBFQty),
                            getId(stockDym.getDynamicObject("orderentryid"), "tracknumber"),
                            getId(stockDym, "bdproject"),
                            stockEntry.getString("batchno"),

                    });
                }

            }
            // One batch creation for all rows; init mode ends only afterwards, and the grid view
            // is then refreshed.
            model.batchCreateNewEntryRow("billentry", vs);
            model.endInit();
            // The grid is redrawn because rows were added in init mode.
            this.getView().updateView("billentry");

    }

//    辅助单位数量
    private Object getAuxQty(DynamicObject masterMaterial, BigDecimal unBFQty) {
        // Converts the remaining quantity into the material's aux unit; a material with no aux
        // unit gets zero.
        DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
        DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
        Boolean isUseAuxptyUnit = auxptyUnit != null;
        // Negative remainders are passed through unchanged; only nowbfqty is clamped at zero in
        // batchInsertEntry.
        if(isUseAuxptyUnit) {
            return BillUnitAndQtytHelper.getDesQtyConv(masterMaterial, baseUnit, unBFQty, auxptyUnit);
        }else{
            return BigDecimal.ZERO;
        }
    }

    private Object getId(DynamicObject stockDym, String keyName) {
        // A null object or a null reference both yield 0L, so grid reference columns receive 0
        // instead of null.
        if (stockDym == null) {
            return Long.valueOf(0L);
        }
        return stockDym.getDynamicObject(keyName) == null ? Long.valueOf(0L) : stockDym.getDynamicObject(keyName).getPkValue();
    }

    //默认选中
    private void selectDefault() {
        // Same selection rule as selectDefaultRows (order entry bizstatus "A" and canbfqty greater
        // than actissuebfqty), applied to every row of the grid after a fill.
        int num = this.getModel().getEntryRowCount("billentry");
        EntryGrid control = this.getView().getControl("billentry");
        List<Integer> select = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid", i);
            if (orderEntry == null) {
                continue;
            }
            String bizStatus = orderEntry.getString("bizstatus");
            BigDecimal actissueBFQty = (BigDecimal) this.getModel().getValue("actissuebfqty", i);
            BigDecimal canBFQty = (BigDecimal) this.getModel().getValue("canbfqty", i);
            if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
                select.add(i);
            }
        }
        if (!select.isEmpty()) {
            int[] rows = new int[select.size()];
            for (int i = 0; i < select.size(); i++)
                rows[i] = select.get(i).intValue();
            control.selectRows(rows, rows[0]);
        }
    }

    /**
     * 倒冲关闭标识
     *
     * @param bfClose
     * @return
     */
    private String getBFClose(boolean bfClose) {
        // Converts a row's stored close flag into the codes of the header filter backflushclose:
        // true gives "B", false gives "C"; the header value "A" is handled in getStockBFInfo as
        // "any".
        String bfCloseStr = "";
        if (bfClose) {
            bfCloseStr = "B";
        } else {
            bfCloseStr = "C";
        }
        return bfCloseStr;
    }

    // 已倒冲数量 处理逻辑
    private List<List<Object>> getStockBFInfo(List<List<Object>> gridList) {
        // First pass: builds one key per tuple and the ID sets used to read stored backflush
        // records. Second pass: appends the quantity fields and keeps rows that pass the filters.
        List<List<Object>> newGridList = new ArrayList<>(16);
        logger.info("---1145--- gridList size: " + gridList.size());
        // Maps "letter,sourceEntryId,stockEntryId" to [backflushed quantity, closed]; every key
        // starts as null and getBFResById fills it.
        Map<String, List<Object>> res = new HashMap<>(gridList.size());
        Set<String> sourceBillEntrySet = new HashSet<>(16);
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        String sourcebillEntryName = "billentry";
        for (List<Object> grid : gridList) {

            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject) grid.get(1);
            String sourcebill = (String) grid.get(4);
            List<Object> info = new ArrayList<>(3);

            // Picks the entry name used in the source bill's select fields for each kind, so the
            // entry id below is read from the right collection.
            if ("B".equals(sourcebill) || "C".equals(sourcebill))
                sourcebillEntryName = "sumentry";
            else if ("D".equals(sourcebill)) {
                sourcebillEntryName = "outentryentity";
            } else if ("F".equals(sourcebill))
                sourcebillEntryName = "oprentryentity";
            else
                sourcebillEntryName = "billentry";
            String sourcebillentry = sourcebill;
            Object sourcebillentryid = bill.get(sourcebillEntryName + ".id");
            Object stockentryid = stockEntry.getPkValue();
            info.add(sourcebillentry);
            info.add(sourcebillentryid);
            info.add(stockentryid);

            sourceBillEntrySet.add(sourcebillentry);
            // The entry id and stock entry id are cast to Long; the IN filters in getBFResById are
            // built on these values.
            sourceBillEntryidSet.add((Long) sourcebillentryid);
            stockEntryIdSet.add((Long) stockentryid);
            // The key matches the one built from stored records in getBFResById and the one
            // doClose saves, so the three must keep the same format.
            String idStr = sourcebillentry + "," + sourcebillentryid.toString() + "," + stockentryid.toString();
            res.put(idStr, null);
        }

        // After this call every key built above maps to a two-element list, never null.
        getBFResById(sourceBillEntrySet, sourceBillEntryidSet, stockEntryIdSet, res);
        IDataModel model = this.getModel();
        // Header filters: backflushflag picks a status ("E" any), backflushclose picks a close
        // state ("A" any), and querynum caps the number of rows kept.
        String backflushflag = (String) model.getValue("backflushflag");
        String bfClose = (String) model.getValue("backflushclose");
        Integer querynum = (Integer) model.getValue("querynum");

        // Second pass over the same tuples in the same order, appending indexes 5–9.
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject) grid.get(1);
            DynamicObject stockDyObj = (DynamicObject) grid.get(2);
            BigDecimal canbfqty = (BigDecimal) grid.get(3);
            String sourcebill = (String) grid.get(4);
            if ("B".equals(sourcebill) || "C".equals(sourcebill))
                sourcebillEntryName = "sumentry";
            else if ("D".equals(sourcebill)) {
                sourcebillEntryName = "outentryentity";
            } else if ("F".equals(sourcebill))
                sourcebillEntryName = "oprentryentity";
            else
                sourcebillEntryName = "billentry";
            String sourcebillentry = sourcebill;
            Object sourcebillentryid = bill.get(sourcebillEntryName + ".id");
            Object stockentryid = stockEntry.getPkValue();
            String idStr = sourcebillentry + "," + sourcebillentryid.toString() + "," + stockentryid.toString();
            // The lookup uses the same key format as the first pass, so an entry exists for it.
            List<Object> list = res.get(idStr);

            BigDecimal actissueBFQty = (BigDecimal) list.get(0);
            // Rows whose stock entry qtytype is "B" take the quantity already issued on the stock
            // entry as their backflushed quantity instead of the stored total.
            if ("B".equals(stockEntry.getString("qtytype"))) {
                actissueBFQty = stockEntry.getBigDecimal("actissueqty");
            }
            grid.add(actissueBFQty);

            // Remaining quantity can be negative when more than canbfqty was backflushed;
            // batchInsertEntry clamps only nowbfqty at zero.
            BigDecimal unbfqty = canbfqty.subtract(actissueBFQty);
            // A row backflushed in full or more is treated as closed; otherwise the stored close
            // flag is used.
            if (actissueBFQty.compareTo(canbfqty) >= 0) {
                grid.add(Boolean.valueOf(true));
            } else {
                grid.add(list.get(1));
            }
            grid.add(unbfqty);
            // Ratio is 0 when canbfqty is 0; otherwise backflushed ÷ canbfqty is rounded to 4
            // decimals with rounding mode 4 (HALF_UP) and multiplied by 100. Example: 3 of 8 gives
            // 0.3750 and then 37.5000.
            if (BigDecimal.ZERO.compareTo(canbfqty) == 0) {
                grid.add(BigDecimal.ZERO);
            } else {
                // Example with a repeating fraction: 1 of 3 gives 0.3333 and then 33.3300.
                grid.add(actissueBFQty.divide(canbfqty, 4, 4).multiply(new BigDecimal(100)));
            }

            String bfflag = "";
            // Status flag: "A" when nothing has been backflushed, "B" when partly, "C" when
            // exactly equal, "EE" when over. Example with canbfqty 10: 0 gives A, 4 gives B, 10
            // gives C, 12 gives EE. A zero quantity gives "A" even when canbfqty is also zero.
            if (actissueBFQty.compareTo(BigDecimal.ZERO) == 0) {
                bfflag = "A";
            } else if (actissueBFQty.compareTo(canbfqty) < 0) {
                bfflag = "B";
            } else if (actissueBFQty.compareTo(canbfqty) == 0) {
                bfflag = "C";
            } else if (actissueBFQty.compareTo(canbfqty) > 0) {
                bfflag = "EE";
            }
            grid.add(bfflag);

            // The close filter uses the stored close flag, not the forced flag from the
            // full-backflush case above.
            String bfCloseEntry = getBFClose(((Boolean) list.get(1)).booleanValue());
            boolean isDel = false;
            // A row passes when its status matches backflushflag (or it is "E") and its close code
            // matches backflushclose (or it is "A"); passing rows are still dropped if both
            // canbfqty and the backflushed quantity are zero or below.
            if ((("E".equals(backflushflag)) || (backflushflag.equals(bfflag))) && (("A".equals(bfClose)) || (bfCloseEntry.equals(bfClose)))) {
                // Rows with nothing to backflush and nothing backflushed carry no information, so
                // they are dropped even when they match the filters.
                if ((canbfqty.compareTo(BigDecimal.ZERO) <= 0) && (actissueBFQty.compareTo(BigDecimal.ZERO) <= 0)) {
                    isDel = true;
                    logger.info("1231---canbfqty:" + canbfqty);
                }
            } else {
                isDel = true;
                logger.info("1231---canbfqty:" + canbfqty);
            }

            //om倒冲/om退冲 根据库存方向区分
//            om倒冲生产入库单
            String entityKey = model.getDataEntityType().getName();
            // On the om form, "A" rows from outbound bills (bizdirection "1") are return flows, so
            // they must also pass the return-backflush check; "G" return bill rows face the same
            // check.
            if("im_mdc_ombackflushform".equals(entityKey) && "A".equals(sourcebill)) {
                String bizdirection = bill.getString("invscheme.bizdirection");
                if("1".equals(bizdirection)) {
//                    退库方向
                    isDel = isDelByTransReturnBackFlushParam(stockDyObj, stockEntry, isDel);
                }
            }else if ("G".equals(sourcebill)) {
                // Return bill rows stay only when their transaction type allows return backflush
                // and their quantity type is not "B".
                isDel = isDelByTransReturnBackFlushParam(stockDyObj, stockEntry, isDel);
            }


            // Rows are kept until querynum is reached; once the list reaches it the loop stops, so
            // later tuples are never checked.
            if ((!isDel) && newGridList.size() < querynum.intValue()) {
                newGridList.add(grid);
                logger.info("1258---newGridList add");
            }
            // querynum must be set; a value of 0 stops the loop after the first tuple with no rows
            // kept.
            if (newGridList.size() == querynum.intValue()) {
                break;
            }
        }
        logger.info("---1263--- newGridList size:" + newGridList.size());
        return newGridList;
    }

    private boolean isDelByTransReturnBackFlushParam(DynamicObject stockDyObj, DynamicObject stockEntry, boolean isDel) {
        // Returns true (drop) when the transaction type is missing, has no returnbackflush
        // property, or has it false; otherwise it drops rows whose qtytype is "B".
        DynamicObject trans = stockDyObj.getDynamicObject("transactiontypeid");
        // containsProperty is checked before getBoolean, so a type without the property counts as
        // not allowing return backflush.
        if ((trans == null) || (!trans.containsProperty("returnbackflush"))
                || (!trans.getBoolean("returnbackflush"))) {
            isDel = true;
            logger.info("1250---组件清单.生产事务类型不满足条件");
        } else {
            // If the type passes and qtytype is not "B", the incoming isDel is returned unchanged,
            // so a row already dropped stays dropped.
            String qtytype = stockEntry.getString("qtytype");
            if ("B".equals(qtytype)) {
                isDel = true;
                logger.info("1246---组件清单组件明细.用量类型=固定");
            }
        }
        // The result can only turn a kept row into a dropped one.
        return isDel;
    }

    private void getBFResById(Set<String> sourceBillEntrySet, Set<Long> sourceBillEntryidSet, Set<Long> stockEntryIdSet,
                              Map<String, List<Object>> res) {
        // Reads stored backflush records by three separate IN lists: source letters, source entry
        // ids and stock entry ids.
        QFilter filter = new QFilter("sourcebillentry", "in", sourceBillEntrySet);
        filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryidSet));
        filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));
        long start = System.currentTimeMillis();
        DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_backflushstock",
                "sourcebillentry,sourcebillentryid,stockentryid,bfclose", new QFilter[]{filter});
        logger.info("生产倒冲平台根据过滤条件查询组件倒冲信息，耗时：" + (System.currentTimeMillis() - start));
        String sourcebillentry;
        String sourcebillentryid;
        String stockentryid;
        Object bfclose;
        // Each stored record sets its key to [0, stored close flag]; the quantity is filled later
        // from the helper result.
        for (DynamicObject bill : bills) {
            sourcebillentry = bill.getString("sourcebillentry");
            sourcebillentryid = bill.getString("sourcebillentryid");
            stockentryid = bill.getString("stockentryid");
            bfclose = bill.get("bfclose");
            String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
            List<Object> info = new ArrayList<>(2);
            // The quantity starts at zero here and is replaced in updateResClose.
            info.add(BigDecimal.ZERO);
            info.add(bfclose);
            res.put(idStr, info);
        }

        String key;
        List<Object> value;
        List<String> entryIds = new ArrayList<>(16);
        // Every key, with or without a stored record, goes into entryIds so the helper returns
        // quantities for all of them.
        for (Map.Entry<String, List<Object>> resInfo : res.entrySet()) {
            key = resInfo.getKey();
            value = resInfo.getValue();
            entryIds.add(key);
            // Keys with no stored record default to [0, false]: nothing backflushed and not
            // closed.
            if (null == value) {
                List<Object> info = new ArrayList<>(2);
                info.add(BigDecimal.ZERO);
                info.add(Boolean.valueOf(false));
                res.put(key, info);
            }
        }

        // The om or regular helper returns quantities for the keys; they are merged into res by
        // updateResClose.
        String name = this.getModel().getDataEntityType().getName();
        if("im_mdc_ombackflushform".equals(name)) {
            Map<String, List<Object>> unExistRes = OMStockBackFlushUtils.getUnExistBFInfo(entryIds);
            updateResClose(unExistRes, res);
        }else {
            Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(entryIds);
            updateResClose(unExistRes, res);
        }

    }

    private void updateResClose(Map<String, List<Object>> existRes, Map<String, List<Object>> res) {
        String key;
        List<Object> value;
        List<Object> list;
        // Copies only the quantity (index 0) from the helper result into res; the close flag read
        // from the stored records stays as it is.
        for (Map.Entry<String, List<Object>> resInfo : existRes.entrySet()) {
            key = resInfo.getKey();
            value = resInfo.getValue();
            list = res.get(key);
            // The copy happens only when res already has a list for the key and the helper's value
            // is non-null.
            if((null != res.get(key)) && (null != value)) {
                list.set(0, value.get(0));
            }
            // Writes the same list object back for keys res already had; a key res lacks is stored
            // with a null value.
            res.put(key, list);
        }
    }

    /**
     * 数量可编辑，不可编辑有判断
     */
    private void setNowBF() {
        // Recomputes nowbfqty and qtyunit2nd edit state for every row inside one init bracket.
        this.getModel().beginInit();
        int num = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < num; i++) {
            setNowBFnable(i);
        }
        this.getModel().endInit();
    }

    private void setNowBFnable(int index) {
        // Reads the row's status, close flag and backflush-type flag plus the header autobackflush
        // flag; isbackflush was copied from the transaction type when the row was inserted.
        String bfflag = (String) this.getModel().getValue("bfflag", index);
        boolean bfclose = ((Boolean) this.getModel().getValue("bfclose", index)).booleanValue();
        boolean isbackflush = ((Boolean)this.getModel().getValue("isbackflush", index)).booleanValue();
        boolean autobackflush = ((Boolean)this.getModel().getValue("autobackflush")).booleanValue();

        // Fully backflushed ("C") or closed rows cannot take a new quantity; "EE" rows are not
        // locked by this test.
        if ((("C".equals(bfflag)) || (bfclose) )) {
            this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"nowbfqty", "qtyunit2nd"});
        } else if (!autobackflush && isbackflush) {
            // With automatic backflush off, rows whose transaction type is a backflush type are
            // locked as well.
            this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"nowbfqty", "qtyunit2nd"});
        }else {
            // Otherwise nowbfqty is editable.
            this.getView().setEnable(Boolean.valueOf(true), index, new String[]{"nowbfqty"});
            // qtyunit2nd is editable only on rows that have an aux unit.
            if(this.getModel().getValue("unit2nd", index) != null) {
                this.getView().setEnable(Boolean.valueOf(true), index, new String[]{"qtyunit2nd"});
            }else {
                this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"qtyunit2nd"});
            }
        }
    }

//    查询源头单据
    private List<QFilter> getBillFilter() {
        // Production orders must belong to the header org, with plan status "C", bill status "C",
        // and entry bizstatus "C" or "A".
        List<QFilter> filters = new ArrayList<>();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        filter.and(new QFilter("treeentryentity.planstatus", "=", "C"));
        filter.and(new QFilter("billstatus", "=", "C"));
        filters.add(filter);
        // The bizstatus OR pair is a separate filter in the list, so it applies together with the
        // conditions above instead of being ORed with them.
        QFilter bizFilter = new QFilter("treeentryentity.bizstatus", "=", "C");
        bizFilter.or(new QFilter("treeentryentity.bizstatus", "=", "A"));
        filters.add(bizFilter);
        return filters;
    }

    // 来源单据查询条件
    private QFilter getBFQFilter(String sourcebill) {
        // Builds the query filter for one source kind from the header fields: org, order numbers,
        // bill numbers, date range and product.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orderbillno = (String) this.getModel().getValue("orderbillno");
        String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
        List<String> orderbillnos = this.getBillnoList(orderbillno);
        List<String> sourceBillnoMains = this.getBillnoList(sourceBillnoMain);
        DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
        Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
        Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");
        String proOrgName = "";
        String orderName = "";
        String biztimeName = "biztime";
        // Field names differ per kind; for example "D" uses org, outentryentity.manufacturenun and
        // bizdate, and "F" uses org, mftentryseq.headbillno and createtime.
        if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
            proOrgName = "productionorg";
            orderName = "billentry.mainbillnumber";
        } else if ("B".equals(sourcebill) || "C".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "sumentry.manufacturenun";
            biztimeName = "reportdate";
        } else if ("D".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "outentryentity.manufacturenun";
            biztimeName = "bizdate";
        } else if ("F".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "mftentryseq.headbillno";
            biztimeName = "createtime";
        }
        // org must be set; getPkValue is called on it directly.
        QFilter filter = new QFilter(proOrgName, "=", org.getPkValue());
        if ("A".equals(sourcebill)) {
            filter.and(new QFilter("biztype.number", "=", "330"));
            filter.and(new QFilter("billentry.mainbillentity", "=", "pom_mftorder"));
            filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
            filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
            filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
        } else if (("B".equals(sourcebill)) || ("C".equals(sourcebill))) {
            filter.and(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
            filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        } else if ("D".equals(sourcebill)) {
            // Transfer bills need entry biz type "1" and one of the six transfer types listed
            // below.
            filter.and(new QFilter("outentryentity.biztype", "=", "1"));
            // The six transfer type codes are matched as strings with an IN condition.
            Set<String> ferType = new HashSet<>(6);
            ferType.add("31");
            ferType.add("33");
            ferType.add("32");
            ferType.add("21");
            ferType.add("22");
            ferType.add("23");
            filter.and(new QFilter("outentryentity.transfertype", "in", ferType));
        } else if ("F".equals(sourcebill))
            filter.and(new QFilter("oprentryentity.oprstatus", "in", new String[]{"E", "F", "G"}));
        else if ("G".equals(sourcebill)) {//生产退料
            filter.and(new QFilter("biztype.number", "=", "3301"));
            filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
            filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
            filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
        }
        // Bill status "C" applies to every kind.
        filter.and(new QFilter("billstatus", "=", "C"));
        // Empty number lists add no condition, so a blank field means no limit.
        if (!orderbillnos.isEmpty()) {
            filter.and(new QFilter(orderName, "in", orderbillnos));
        }
        if (!sourceBillnoMains.isEmpty()) {
            filter.and(new QFilter("billno", "in", sourceBillnoMains));
        }
        if (startdate != null && enddate != null) {
            // The end date is advanced one day and compared with "<" so the whole end day is
            // included. The om query in insertBillEntry does the same.
            filter.and(new QFilter(biztimeName, "<", addTime(enddate, 1)));
            filter.and(new QFilter(biztimeName, ">=", startdate));
        }
        // The product match differs per kind: "A" compares the product's master id, B, C, D and F
        // compare the product id, and "G" adds no product condition.
        if (productidmain != null) {
           // Inbound bill entries store the master material, hence the masterid lookup.
           if ("A".equals(sourcebill)) {
                filter.and(new QFilter("billentry.materialmasterid", "=",
                        productidmain.getDynamicObject("masterid").getPkValue()));
            } else if (("B".equals(sourcebill)) || ("C".equals(sourcebill))) {
                filter.and(new QFilter("sumentry.material", "=",
                        productidmain.getPkValue()));
            } else if ("D".equals(sourcebill))
                filter.and(new QFilter("outentryentity.outprocessplan.material", "=", productidmain.getPkValue()));
            else if ("F".equals(sourcebill))
                filter.and(new QFilter("material", "=", productidmain.getPkValue()));
        }
        return filter;
    }

    private List<String> getBillnoList(String orderbillno) {
        // Splits a ";"-separated field and drops empty pieces. Example: "n1;;n2;" gives [n1, n2],
        // and "" gives an empty list. A null value is not accepted.
        String[] splits = orderbillno.split(";");
        List<String> orderbillnos = new ArrayList<>(splits.length);
        for (String split : splits) {
            // Empty pieces are dropped so they never become empty strings inside an IN condition.
            if (!"".equals(split)) {
                orderbillnos.add(split);
            }
        }
        return orderbillnos;
    }

    private Date addTime(Date enddate, int i) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(enddate);
        // Field 5 is Calendar.DATE, so i days are added. Example: an end date with i = 1 becomes
        // the next day at the same time.
        calendar.add(5, i);
        return calendar.getTime();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        // The workshop picker lists workshops set up for the header org that are approved (status
        // "C") and enabled.
        if ("producedept".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = Long.valueOf(0L);
            if (org != null) {
                orgId = (Long) org.getPkValue();
            }
            // org falls back to id 0 when none is chosen, so the filter query still runs.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg",
                    new QFilter[]{qFilter});
            // When workshops are configured, the list is limited to their workshop orgs.
            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = (DynamicObject) col.get(i);
                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", idSet));
            } else {
                // With no workshop setup, the list falls back to the orgs that getAllToOrg returns
                // for the header org; if that is empty too, no id limit is added.
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
                }
            }
            // Every picker here allows sub-level entries and single selection.
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }else if ("productidmain".equals(source)) {
            // The product picker shows only main products (ismainproduct "1").
            QFilter qFilter = new QFilter("ismainproduct", "=", "1");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else if ("tracknumber".equals(source))  {
            // The tracking number picker shows only enabled numbers with trackstatus "0".
            QFilter qFilter = new QFilter("trackstatus", "=", "0");
            qFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        String entityKey = this.getModel().getDataEntityType().getName();
        // Opens the order or source document named in the clicked cell, looking it up by bill
        // number.
        if (("orderno".equals(key)) || ("sourcebillno".equals(key))) {
            String entity = "";
            // The row's stored source letter decides the entity, and the om form uses om entities
            // for A, B and C. om rows with D, F or G get no entity mapping.
            String sourcebillType = (String) this.getModel().getValue("sourcebillentry", evt.getRowIndex());
            String billno = (String) this.getModel().getValue(key, evt.getRowIndex());
            if ("orderno".equals(key)) {
                if("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "om_mftorder";
                }else {
                    entity = "pom_mftorder";
                }
            } else if (("sourcebillno".equals(key)) && ("A".equals(sourcebillType))) {

                if("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "im_mdc_omcmplinbill";
                }else {
                    entity = "im_mdc_mftmanuinbill";
                }
            } else if (("sourcebillno".equals(key)) && ("B".equals(sourcebillType))) {
                if("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "om_processreport";
                }else {
                    entity = "pom_mftorderreport";
                }
            } else if (("sourcebillno".equals(key)) && ("C".equals(sourcebillType))) {
                if("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "om_processreport";
                }else {
                    entity = "sfc_processreportbill";
                }
            } else if (("sourcebillno".equals(key)) && ("D".equals(sourcebillType) && !"im_mdc_ombackflushform".equals(entityKey))) {
                entity = "sfc_protransferbill";
            } else if (("sourcebillno".equals(key)) && ("F".equals(sourcebillType) && !"im_mdc_ombackflushform".equals(entityKey))) {
                entity = "sfc_manftech";
            } else if (("sourcebillno".equals(key)) && ("G".equals(sourcebillType) && !"im_mdc_ombackflushform".equals(entityKey))) {
                entity = "im_mdc_mftreturnbill";
            }

            // Only the id is loaded; the first bill with a matching number is opened.
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[]{new QFilter("billno", "=", billno)});
            // Nothing opens when no bill has that number.
            if ((bills != null) && (bills.length > 0)) {
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entity,
                        ((DynamicObject) bills[0]).getPkValue());
                this.getView().showForm(showParameter);
            }
        }
    }

    private void start(String opKey) {
        // Opens the progress form im_mdc_backflushpro with the operation key, so that form knows
        // which operation it tracks.
        Map<String, Object> para = new HashMap(16);
        para.put("formId", "im_mdc_backflushpro");
        para.put("opKey", opKey);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        // The callback id "progressbarap" makes closedCallBack open the backflush log, requery and
        // unlock the buttons when this form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        // Shown floating, on top of the workbench.
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(showParameter);


    }

    private void setButtonEnable(Boolean lock) {
        // Sets each key in buttons to the same enabled state, one setEnable call per key.
        Arrays.stream(buttons).forEach(button -> this.getView().setEnable(lock, new String[]{button}));
    }

}
