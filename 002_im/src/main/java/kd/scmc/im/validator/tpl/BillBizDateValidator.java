/*
 * Rejects, with a fatal message, each bill whose business date is further from now than its
 * organization allows. Bills with no org or no biztime are skipped, and so are those flagged
 * isinitbill when the bill type has that field. Past dates are measured against the
 * fallowafterdays parameter and future dates against fallowbeforedays. Days are counted by
 * DaysCalcHelper in the org's time zone, or in the system time zone when the org has none. Each
 * org's parameter value is kept in one of two maps for the rest of the call.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.helper.DaysCalcHelper;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 单据业务日期校验器
 */
public class BillBizDateValidator extends AbstractValidator {

    /**
     * Used only by getSysTimezone, for orgs that carry no time zone.
     */
    private IInteService service = ServiceFactory.getService(IInteService.class);

    @Override
    public void validate() {

        try (TraceSpan span = Tracer.create("BillBizDateValidator", "validate")) {
            // Bill types whose metadata has no isinitbill field are never skipped as initial
            // bills, and that field is never read on them.
            boolean includeInitBizBill = MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(this.getEntityKey()),
                "isinitbill");
            // The keys are a parameter-name prefix plus the org id, and these caches live only for
            // this validate call.
            Map<String, Object> orgIdToAfterDays = new HashMap<>();
            Map<String, Object> orgIdToBeforeDays = new HashMap<>();
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
                if (org == null) {
                    continue;
                }
                if (includeInitBizBill && dataEntity.getDataEntity().getBoolean("isinitbill")) {
                    continue;
                }

                Date bizTime = dataEntity.getDataEntity().getDate("biztime");
                if (bizTime == null) {
                    continue;
                }
                LocaleString bizTimeName = dataEntity.getDataEntity().getDynamicObjectType().getProperty("biztime").getDisplayName();
                // The current moment is taken again for each bill, so every bill is measured
                // against its own check time.
                Date currentDate = new Date();

                // A null zone is reported as a fatal error that names the business-date field, and
                // no day count is done.
                TimeZone orgZone = getOrgZone(org);
                if (orgZone == null) {
                    this.addMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("%1$s获取组织时区和系统时区有误，请联系管理员！", "BillBizDateValidator_0",
                                            "scmc-im-opplugin"),
                                    bizTimeName.getLocaleValue()),
                            ErrorLevel.FatalError);
                } else {
                    long orgId = org.getLong("id");

                    // Both stay zero when biztime equals the current moment exactly, so the check
                    // below passes.
                    int fallowDays = 0;
                    int differDays = 0;
                    boolean before = false;
                    if (bizTime.before(currentDate)) {

                        Object afterDays = orgIdToAfterDays.get("fallowafterdays_" + orgId);
                        if (afterDays == null) {
                            afterDays = AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05", orgId,
                                    "fallowafterdays");
                            orgIdToAfterDays.put("fallowafterdays_" + orgId, afterDays);
                        }

                        // A missing parameter counts as 0 allowed days. Example: with 3 allowed
                        // days, a biztime 5 days ago gives differDays 5 > 3 and raises an error,
                        // while one 3 days ago passes.
                        fallowDays = Integer.parseInt(afterDays == null ? "0"
                                : afterDays.toString());
                        differDays = DaysCalcHelper.differentDays(currentDate, bizTime, orgZone.toZoneId());
                        // The absolute value makes the result independent of the order in which
                        // differentDays takes its arguments.
                        differDays = Math.abs(differDays);
                    } else if (bizTime.after(currentDate)) {
                        Object beforeDays = orgIdToBeforeDays.get("fallowbeforedays_" + orgId);
                        if (beforeDays == null) {
                            beforeDays = AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05", orgId,
                                    "fallowbeforedays");
                            orgIdToBeforeDays.put("fallowbeforedays_" + orgId, beforeDays);
                        }
                        fallowDays = Integer.parseInt(beforeDays == null ? "0"
                                : beforeDays.toString());
                        differDays = DaysCalcHelper.differentDays(bizTime, currentDate, orgZone.toZoneId());
                        differDays = Math.abs(differDays);
                        // Only this flag decides which window text the error message names.
                        before = true;
                    }
                    // The comparison is strict, so a bill exactly at the allowed day count passes.
                    if (differDays > fallowDays) {
                        String tip = before ? ResManager.loadKDString("允许提前录单期限", "BillBizDateValidator_3", "scmc-im-opplugin")
                                : ResManager.loadKDString("允许事后补录期限", "BillBizDateValidator_2", "scmc-im-opplugin");
                        this.addMessage(dataEntity,
                                IMStringUtils.append(bizTimeName.getLocaleValue(), String.format(
                                        ResManager.loadKDString("超出%s。如仍需提交单据，请到系统参数中修改相关设置。", "BillBizDateValidator_1", "scmc-im-opplugin"),
                                        tip)),
                                ErrorLevel.FatalError);
                    }
                }
            }
        }
    }


    /**
     * The timezone property is looked up through metadata, so an org type without that field falls
     * back to the system zone.
     */
    private TimeZone getOrgZone(DynamicObject org) {
        TimeZone timeZone = null;
        DynamicObject timezone = null;
        MainEntityType entityType = (MainEntityType) org.getDataEntityType();
        IDataEntityProperty property = entityType.findProperty("timezone");
        if (property != null) {
            timezone = org.getDynamicObject(property.getName());
        }
        if (timezone == null) {
            timeZone = getSysTimezone();
        } else {
            // The base data's number is used as a Java time zone ID; TimeZone.getTimeZone returns
            // GMT for an ID it does not recognize.
            String timeArea = timezone.getString("number");
            timeZone = TimeZone.getTimeZone(timeArea);
        }
        return timeZone;
    }

    private TimeZone getSysTimezone() {
        DynamicObject sysTimezoneMeta = service.getSysTimezone();
        String timeArea = sysTimezoneMeta.getString("number");
        TimeZone sysTimeZone = TimeZone.getTimeZone(timeArea);
        return sysTimeZone;
    }

}
