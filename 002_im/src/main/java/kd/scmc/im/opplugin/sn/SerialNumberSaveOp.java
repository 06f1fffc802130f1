/*
 * Save plugin for inventory bills that carry serial numbers: it loads the accounting fields and
 * the sub-entry fields, and adds SerialNumberSaveValidator only for bills already in the database.
 * Within the transaction it stamps the last-update user and time on each bill, and afterwards it
 * maintains bill-to-serial-number relations. The isFromDataBase flag, taken from the first bill,
 * is set before the transaction. At the end it chooses between the surplus-relation cleanup for
 * existing bills and the serial-number carrying service for new ones, both called through remote
 * biz services.
 */
package kd.scmc.im.opplugin.sn;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.validator.tpl.SerialNumberSaveValidator;

public class SerialNumberSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Defaults to true; the first bill's database state overwrites it, and the whole batch is then
     * handled by that one value.
     */
    private boolean isFromDataBase = true;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        InvBillConst.getSelectorListForAcc().forEach(field -> e.getFieldKeys().add(field));
        getSubEntryList().forEach(field -> e.getFieldKeys().add(field));
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.afterentity.seq");
    }

    // 子分录字段名为基础字段名加后缀1
    public static List<String> getSubEntryList() {
        // Each name is replaced in place in the fixed-size list, so "owner" becomes "owner1",
        // which matches keys such as material1 read from afterentity rows; the names are distinct,
        // so indexOf always finds the element being visited.
        List<String> selectors = Arrays.asList("ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype",
                "material", "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate", "expirydate",
                "project", "baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment");
        selectors.forEach(field -> {
            String s = selectors.set(selectors.indexOf(field), field + "1");
        });
        return selectors;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only bills loaded from the database are validated; new bills skip
        // SerialNumberSaveValidator.
        isFromDataBase = dataEntities[0].getDataEntityState().getFromDatabase();
        if (isFromDataBase) {
            e.addValidator(new SerialNumberSaveValidator());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Set again so the flag is current for endOperationTransaction, even when onAddValidators
        // returned early on an empty batch without touching it.
        isFromDataBase = e.getDataEntities()[0].getDataEntityState().getFromDatabase();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject bill : entities) {
            bill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
            bill.set("lastupdatetime", new Date());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }
        String billtype = entities[0].getDataEntityType().getName();
        boolean isHasSubEntry = false;
        // Only these three bill types have their afterentity sub-entry rows scanned for
        // serial-enabled materials.
        if ("im_assembbill".equals(billtype) || "im_adjustbill".equals(billtype)
                || "im_disassemblebill".equals(billtype)) {
            isHasSubEntry = true;
        }
        // ids holds every bill key, and entryIds holds the keys of entry and sub-entry rows whose
        // material has enableserial; all are stored as strings.
        Set<Object> ids = new HashSet<>(16);
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject entity : entities) {
            ids.add(entity.getPkValue().toString());
            DynamicObjectCollection billentries = entity.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentries) {
                DynamicObject material = billentry.getDynamicObject("material");
                if (material != null && material.getBoolean("enableserial")) {
                    entryIds.add(billentry.getPkValue().toString());
                }
                if (isHasSubEntry) {
                    DynamicObjectCollection subentries = billentry.getDynamicObjectCollection("afterentity");
                    for (DynamicObject subentry : subentries) {
                        DynamicObject submaterial = subentry.getDynamicObject("material1");
                        if (submaterial != null && submaterial.getBoolean("enableserial")) {
                            entryIds.add(subentry.getPkValue().toString());
                        }
                    }
                }
            }
        }
        // For existing bills, the sbs BillSNRelationService is asked to delete surplus relations
        // for these bills and rows. New bills without sub-entries instead pass the whole batch to
        // CarryingSerialNumberService, and new bills with sub-entries call neither service.
        if (isFromDataBase) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "deleteSurplusRelation",
                    new Object[]{billtype, ids, entryIds});
        } else if (!isHasSubEntry) {
            if (entities == null || entities.length == 0) {
                return;
            }
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "CarryingSerialNumberService", "carryingSerialNumber",
                    new Object[]{entities});
        }
        // Runs for new and existing bills alike, but only when at least one serial-enabled row was
        // found and the bill type has no sub-entries; the copy works on the billentry rows.
        if (entryIds.size() > 0 && !isHasSubEntry) {
            SerialNumberHelper.copySerialnumToRel(entities, "billentry");
        }
    }
}
