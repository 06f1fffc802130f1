/*
 * Checks inventory bills against the cost accounting module's per-owner period start dates, close
 * dates and finished initializations, and does nothing when that module is not present. validate()
 * first gathers each bill's owners from its entries, then fetches all three date maps in one
 * remote call keyed by those owner ids. Initial stock bills are also checked for owners whose
 * initialization has ended and for entry stock-in dates. Every bill's book date is then compared
 * with each of its owners' start and close dates, and on submit, with parameter INV0008 on, the
 * book date is moved past the latest close date instead of being reported. The fields are filled
 * during validate() and read by the helpers, so getAllOwnerIds() must run before getCloseDate().
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.utils.DateUtils;

@SuppressWarnings("deprecation")
public class BillTplCalCloseCheckValidator extends AbstractValidator {

    protected static final Log logger = LogFactory.getLog(BillTplCalCloseCheckValidator.class);

    /**
     * Every owner id found on non-skipped bills; this set is the argument of the remote date
     * query.
     */
    private Set<Long>          ownerIds     = new HashSet<>(16);
    /**
     * Owner id to "number.name"; isAfterCloseDate splits this on dots and uses parts 0 and 1 as
     * number and name in its message.
     */
    private Map<Long, String>  ownerInfo    = new HashMap<>(16);
    /**
     * Replaced by the "startDate" map from getCloseDate(); per owner, element 0 is the period
     * start date and elements 1 and 2 are shown in messages as the cost book code and name.
     */
    private Map<Long, Object[]> startDateMap = new HashMap<>(16);
    /**
     * Replaced by the "closeDate" map from getCloseDate(); per owner, element 0 is the close date.
     */
    private Map<Long, Object[]> closeDateMap = new HashMap<>(16);
    // <单据pkid,matchOwnerIds>
    private Map<Long, Set<Long>> billOwners = new HashMap<>(16);

    // 存货核算结束初始化的主体
    private Map<Long, Object[]> hasInitMap = new HashMap<>(16);

    @Override
    public void validate() {
        // The trace span is closed by try-with-resources, including on the early returns below.
        try (TraceSpan span = Tracer.create("BillTplCalCloseCheckValidator", "validate")) {
            if (!MetaDataHelper.isBizAppExistCal()) {
                return;
            }
            // Only the submit operation may shift the book date; every other operation reports
            // close-date conflicts as errors.
            boolean updateEnable = "submit".equals(this.getOperateKey());
            getAllOwnerIds();
            getCloseDate();
            final String entityName = this.getValidateContext().getBillEntityType().getName();
            // Initial stock bills get two extra checks before the common book-date checks.
            if ("im_initbill".equals(entityName)) {
                // 存货核算结束初始化判断
                checkOwnerInit();
                // Any error already in the result ends validation here, so stock-in dates and book
                // dates are not checked for a batch with a finished-initialization owner.
                ValidateResult validateResult = getValidateResult();
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                if (!allErrorInfo.isEmpty()) {
                    return;
                }
                checkStockInDate();// 入库日期和存货核算日期判断
            }
            // INV0008 turns close-date conflicts on submit into a date shift; INV0004 makes
            // biztime follow the shifted book date.
            boolean closeNextDayEnable = SupplyChainParameterHelper.getEnableScmParam("INV0008");
            boolean dateEqualsEnable = SupplyChainParameterHelper.getEnableScmParam("INV0004");
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject invBill = entity.getDataEntity();
                // Bills flagged as initial bills are skipped here, as they were in
                // getAllOwnerIds(), so billOwners has an entry for each bill that reaches the loop
                // below.
                if (null == invBill || this.isSkip(invBill)) {
                    continue;
                }
                // For unaudit and unsubmit the stored book date is used as it is; other operations
                // recompute it first.
                if (!"unaudit".equals(this.getOperateKey()) && !"unsubmit".equals(this.getOperateKey())) {
                    CloseDateHelper.initBookDate(this.entityKey, invBill);
                }
                Date date = invBill.getDate("bookdate");
                // The book date is taken as the start of its day before it is compared with the
                // start and close dates.
                date = DateUtils.getDayStartTime(date);
                if (date == null) {
                    // A null book date skips only this bill; the remaining bills are still
                    // validated.
                    continue;
                }
                // Each bill is checked only against the owners collected from its own entries.
                for (Long id : this.billOwners.get((Long) entity.getBillPkId())) {
                    // The start-date check runs for each owner even when the close-date path below
                    // shifts the date or continues.
                    if (!this.startDateMap.isEmpty()) {
                        Object[] startDateValues = this.startDateMap.get(id);
                        isBeforeStartDate(entity, date, startDateValues);
                    }
                    if (this.closeDateMap.isEmpty()) {
                        continue;
                    }
                    // updateDate() looks at all of the bill's owners at once; after the first call
                    // moves the date, later calls for the same bill find nothing to change.
                    if (closeNextDayEnable && updateEnable) {
                        updateDate(entity, dateEqualsEnable);
                        continue;
                    }
                    // Owners without a close date give null here, which isAfterCloseDate()
                    // ignores.
                    Object[] closeDateValues = this.closeDateMap.get(id);
                    isAfterCloseDate(entity, date, closeDateValues, id);
                }
            }
        }
    }

    private void updateDate(ExtendedDataEntity entity, boolean dateEqualsEnable) {
        // 获取单据匹配的主体，如果最晚关账日期不早于记账日期，则置为最晚关账日期的次日
        Set<Long> owners = billOwners.get((Long) entity.getBillPkId());
        Date laseCloseDate = null;
        // Finds the latest close date among the bill's owners, skipping owners with no entry or a
        // null date.
        for (Long owner : owners) {
            Object[] objects = closeDateMap.get(owner);
            if (objects == null) {
                continue;
            }
            Date closeDate = (Date) objects[0];
            if (closeDate == null) {
                continue;
            }
            if (laseCloseDate == null || closeDate.compareTo(laseCloseDate) > 0) {
                laseCloseDate = closeDate;
            }
        }
        Date bookDate = (Date) entity.getValue("bookdate");
        // With no book date or no close date for any owner there is nothing to move.
        if (bookDate == null || laseCloseDate == null) {
            return;
        }
        // A book date equal to the close date is also moved: with latest close day D and book day
        // D or earlier, the book date becomes D plus one day.
        if (laseCloseDate.compareTo(bookDate) >= 0) {
            Date time = DateUtils.addOneDay(laseCloseDate);
            entity.setValue("bookdate", time);
            // biztime is changed only when INV0004 is enabled; otherwise it keeps its old value.
            if (dateEqualsEnable) {
                entity.setValue("biztime", time);
            }
        }
    }

    /**
     * Returns the bill's isinitbill flag when its entity type has that field, and false for entity
     * types without it.
     */
    private boolean isSkip(DynamicObject invBill) {
        boolean isExist = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
        if (isExist) {
            boolean isInitBill = invBill.getBoolean("isinitbill");
            return isInitBill;
        }
        return false;
    }

    /**
     * 
     * 检测存货核算中初始化结束的主体
     * 检查单据分录中主体是否有在【存货核算模块】结束初始化的，有则不允许操作
     */
    private void checkOwnerInit() {
        // The remote result may lack the "hasInit" key, leaving this field null.
        if (hasInitMap == null || hasInitMap.isEmpty()) {
            return;
        }
        // Only the owner ids matter here; the map's values are not read.
        Set<Long> initOwners = hasInitMap.keySet();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // 这里使用owner
            for (DynamicObject entry : entrys) {
                DynamicObject owner = entry.getDynamicObject("owner");
                if (owner == null) {
                    continue;
                }
                Long ownerId = owner.getLong("id");
                // One message is added per matching entry, so a bill with several such entries
                // gets several messages.
                if (initOwners.contains(ownerId)) {
                    String ownerName = owner.getString("name");
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("入库货主【%s】在存货核算模块已结束初始化，不允许录入初始库存单。", "BillTplCalCloseCheckValidator_1", "scmc-im-opplugin"), ownerName));
                }
            }
        }
    }
    
    /**
     * 
     * 入库日期和存货核算日期判断：
     * 入库日期要小于(startDateMap里的)存货核算日期
     * 如果入库日期>=存货核算日期，则报错：分录第【?】行，当前计算后入库日期【xxxx-xx-xx】大于等于存货核算成本账簿编码【xxx】名称【xxx】的核算当前期间的开始日期【xxxx-xx-xx】
     */
    private void checkStockInDate() {
        if (startDateMap == null || startDateMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // An index loop is used so the message can show the 1-based row number i + 1.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                Date stockInDate = entry.getDate("stockindate");
                DynamicObject owner = entry.getDynamicObject("owner");
                if (null == stockInDate || null == owner) {
                    continue;
                }
                long ownerId = owner.getLong("id");
                Object[] startDateValues = startDateMap.get(ownerId);
                // Entries whose owner has no start date are not checked.
                if (startDateValues == null || startDateValues.length <= 0) {
                    continue;
                }
                // 存货核算当前期间开始日期
                Date startDate = (Date) startDateValues[0];
                // Equality is an error too: the stock-in date must be strictly before the period
                // start date.
                if (stockInDate.compareTo(startDate) >= 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("分录第%1s行，当前计算后入库日期【%2s】大于等于存货核算成本账簿编码【%3s】名称【%4s】的核算当前期间的开始日期【%5s】",
                                    "BillTplCalCloseCheckValidator_0", "scmc-im-opplugin"),
                                    (i + 1), DateUtils.getDateString(stockInDate), startDateValues[1], startDateValues[2],
                                    DateUtils.getDateString(startDate)));
                }
            }
        }
    }

    private void getAllOwnerIds() {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject invBill = entity.getDataEntity();
            if (null == invBill || this.isSkip(invBill)) {
                continue;
            }
            DynamicObjectCollection invBillEntryList = invBill.getDynamicObjectCollection("billentry");
            // Owners of this bill only; validate() checks the bill against just these ids, and a
            // bill with no owners gets an empty set and no date checks.
            Set<Long> owners = new HashSet<>();
            for (DynamicObject entry : invBillEntryList) {
                DynamicObject owner = entry.getDynamicObject("owner");
                if (owner != null) {
                    long ownerId = owner.getLong("id");
                    String ownerNum = owner.getString("number");
                    String ownerName = owner.getString("name");
                    this.ownerIds.add(ownerId);
                    // The last number and name seen for an id overwrite earlier ones.
                    this.ownerInfo.put(ownerId, ownerNum + "." + ownerName);
                    owners.add(ownerId);
                }
                // For location transfers the out owner is ignored; for other bills a set out owner
                // is checked like the entry owner.
                if ("im_locationtransfer".equals(this.entityKey) || entry.getDynamicObject("outowner") == null) {
                    continue;
                }
                DynamicObject outOwner = entry.getDynamicObject("outowner");
                long outOwnerId = outOwner.getLong("id");
                String outOwnerNum = outOwner.getString("number");
                String outOwnerName = outOwner.getString("name");
                this.ownerIds.add(outOwnerId);
                this.ownerInfo.put(outOwnerId, outOwnerNum + "." + outOwnerName);
                owners.add(outOwnerId);
            }
            // Keyed by the bill primary key, which validate() uses to look up the same set.
            billOwners.put((Long) entity.getBillPkId(), owners);
        }
    }

    private void getCloseDate() {
        @SuppressWarnings("unchecked")
        Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>)DispatchServiceHelper
                .invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[] { this.ownerIds });
        this.startDateMap = ownerCloseDate.get("startDate");
        this.closeDateMap = ownerCloseDate.get("closeDate");
        this.hasInitMap = ownerCloseDate.get("hasInit");
    }

    /**
     * The rule is reversed for initial stock bills: other bills are rejected when the book date is
     * before the period start, and initial stock bills when it is on or after it.
     */
    private void isBeforeStartDate(ExtendedDataEntity entity, Date bookDate, Object[] startDateValues) {
        if (startDateValues == null || startDateValues.length <= 0) {
            return;
        }
        Date startDate = (Date)startDateValues[0];
        final String entityName = this.getValidateContext().getBillEntityType().getName();
        if (bookDate.compareTo(startDate) < 0 && !"im_initbill".equals(entityName)) {
            // 计算后记账日期小于存货核算的开始日期，则报错：
            // 当前计算后记账日期【yyyy-MM-dd】小于存货核算成本账簿编码【】名称【】的核算当前期间的开始日期【yyyy-MM-dd】
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "当前计算后记账日期【%1s】小于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】", DateUtils.getDateString(bookDate), startDateValues[1],
                        startDateValues[2], DateUtils.getDateString(startDate)));
            }
            addErrorMessage(entity,
                    String.format(ResManager.loadKDString("当前计算后记账日期【%1s】小于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
                            "BillTplCalCloseCheckValidator_2", "scmc-im-opplugin"),
                            DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
                            DateUtils.getDateString(startDate)));
        }else if (bookDate.compareTo(startDate) >= 0 && "im_initbill".equals(entityName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "当前计算后记账日期【%1s】大于等于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】", DateUtils.getDateString(bookDate), startDateValues[1],
                        startDateValues[2], DateUtils.getDateString(startDate)));
            }
            addErrorMessage(entity,
                    String.format(ResManager.loadKDString("当前计算后记账日期【%1s】大于等于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
                            "BillTplCalCloseCheckValidator_3", "scmc-im-opplugin"),
                            DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
                            DateUtils.getDateString(startDate)));
        }
    }

    private void isAfterCloseDate(ExtendedDataEntity entity, Date bizDate, Object[] closeDateValues, Long ownerId) {
        if (closeDateValues == null || closeDateValues.length <= 0) {
            return;
        }
        Date closeDate = (Date)closeDateValues[0];
        // A book date equal to the close date is rejected as well, since closed days include the
        // close date itself.
        if (bizDate.compareTo(closeDate) <= 0) {
            String ownerNumAndName = ownerInfo.get(ownerId);
            String[] ownerNumName = ownerNumAndName.split("\\.");
            if (logger.isDebugEnabled()) {
                // 计算后记账日期小于等于货主的核算关账日期，不能对当前及以前记账日期的单据进行操作。
                logger.debug(String.format(
                        "当前计算后记账日期【%1$s】小于等于货主编码【%2$s】名称【%3$s】的核算关账日期【%4$s】，不能%5$s当前及以前记账日期单据。", DateUtils.getDateString(bizDate),
                        ownerNumName[0], ownerNumName[1], DateUtils.getDateString(closeDate), getOperationName()));
            }
            // getOperationName() puts the current operation's name into the message.
            addErrorMessage(entity,
                    String.format(ResManager.loadKDString("当前计算后记账日期【%1$s】小于等于货主编码【%2$s】名称【%3$s】的核算关账日期【%4$s】，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。",
                            "BillTplCalCloseCheckValidator_4", "scmc-im-opplugin"),
                            DateUtils.getDateString(bizDate), ownerNumName[0], ownerNumName[1],
                            DateUtils.getDateString(closeDate), getOperationName()));
        }
    }
}
