/*
 * Checks each outbound bill's rows before the bill is accepted. It checks lot numbers against each
 * material's lot setting, that a time zone can be resolved for the bill's organization, production
 * and expiry dates against shelf-life management, and the owner type for one business-type domain.
 * validate runs the four checks per bill in a fixed order. The lot check also writes the trimmed
 * lot number back onto rows, so later steps see the cleaned value. Errors are attached to the bill
 * through addMessage, and checking carries on past the first failure.
 */
package kd.scmc.im.validator.outbill;

import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 校验批号、业务日期时区、保质期日期及VMI货主类型
 */
public class MaterialReqDateValidator extends AbstractValidator {
	/**
	 * Integration service, used only to read the system default time zone when an organization has
	 * none of its own.
	 */
	private IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);

	@Override
	public Set<String> preparePropertys() {
		// Adds the row and header fields read by the owner-type, lot and shelf-life checks to the
		// set requested by the base class.
		Set<String> set = super.preparePropertys();
		set.add("lotnumber");
		set.add("producedate");
		set.add("expirydate");
		set.add("supplyownertype");
		return set;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// 批号校验,1、非批号管理物料填写批号；
			lotNumValidator(dataEntity);
			// 业务日期校验，校验时区问题
			checkBizTime(dataEntity);
			// 未启用保质期管理的物料不允许填写生产日期、到期日期
			shelfLifeDateValidator(dataEntity);
			// VMI业务类型仅允许领用货主为供应商类型的库存
			checkSupplierOwnerType(dataEntity);
		}

	}

	/**
	 * VMI业务类型仅允许领用货主为供应商类型的库存
	 *
	 * @param dataEntity
	 */
	private void checkSupplierOwnerType(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObject bizType = billEntity.getDynamicObject("biztype");
		// Only bills whose business type has domain "6" are checked. For them, any owner type
		// other than exactly "bd_supplier", including an empty one, is an error.
		if (bizType != null && "6".equals(bizType.get("domain"))) {
			String supplyOwnerType = billEntity.getString("supplyownertype");
			if (!"bd_supplier".equals(supplyOwnerType)) {
				String msg = ResManager.loadKDString("VMI业务类型仅能领用货主为供应商的库存，请修改业务类型或货主类型。",
						"MaterialReqDateValidator_4", "scmc-im-opplugin");
				addMessage(dataEntity, msg, ErrorLevel.Error);
			}
		}
	}

	// 非批号管理物料填写批号失败警告
	private void lotNumValidator(ExtendedDataEntity dataEntity) {
		// 物料明细是否为启用批号 enablelot
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject row : col) {
			String lotNum = row.getString("lotnumber");
			// 是否启用批号
			if (row.getBoolean("material.enablelot")) {
				// 去掉空格，全角空格替换为半角
				lotNum = lotNum.replaceAll("　", " ").trim();
				if (!StringUtils.isEmpty(lotNum)) {
					// The cleaned value replaces the row's lot number only when something is left;
					// a blank value is not written back.
					row.set("lotnumber", lotNum);
				}
			} else {
				lotNum = lotNum.replaceAll("　", " ").trim();
				// On rows whose material has no lot management, any lot number that is still
				// non-blank after the same cleaning is an error, reported with the row's seq.
				if (!StringUtils.isEmpty(lotNum)) {
					String msg = ResManager.loadKDString("第%s行物料未开启批号管理，批号不允许有值", "MaterialReqDateValidator_2",
							"scmc-im-opplugin");
					addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 未启用保质期管理的物料，生产日期和到期日期不允许有值
	 *
	 * @param dataEntity
	 */
	private void shelfLifeDateValidator(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		int count = 0;
		for (DynamicObject row : col) {
			Date produceDate = row.getDate("producedate");
			Date expiryDate = row.getDate("expirydate");

			DynamicObject materialInvInfo = row.getDynamicObject("material");
			// Rows without a material are skipped, as are rows whose material has shelf-life
			// management enabled.
			if (materialInvInfo == null)
				continue;
			// 是否启用保质期
			if (materialInvInfo.getBoolean("enableshelflifemgr"))
				continue;
			else {
				// 生产日期或到期日期有值则报错
				if (produceDate == null && expiryDate == null) {
					continue;
				}
				String msg = ResManager.loadKDString("第%s行物料未开启保质期管理，生产日期和到期日期不允许有值",
						"MaterialReqDateValidator_3", "scmc-im-opplugin");
				addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
				// Errors are capped: after the 1000th flagged row, a summary message is added and
				// the remaining rows are not checked.
				count++;
				if (count >= 1000) {
					addMessage(dataEntity,
							ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。",
									"MaterialReqDateValidator_5", "scmc-im-opplugin"));
					return;
				}
			}
		}

	}

	private void checkBizTime(ExtendedDataEntity dataEntity) {
		LocaleString bizTimeName = dataEntity.getDataEntity().getDynamicObjectType().getProperty("biztime")
				.getDisplayName();
		DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
		// Uses the time zone number of the organization's own time zone if it has one, otherwise
		// the system time zone. Only a null result is reported, as a fatal error prefixed with the
		// display name of the biztime field.
		TimeZone orgZone = getOrgZone(org);
		if (orgZone == null) {
			addMessage(dataEntity, IMStringUtils.append(bizTimeName.getLocaleValue(),
					new Object[] { ResManager.loadKDString("获取组织时区和系统时区有误，请联系管理员！", "MaterialReqDateValidator_0",
							"scmc-im-opplugin") }),
					ErrorLevel.FatalError);
		}

	}

	private TimeZone getOrgZone(DynamicObject org) {
		TimeZone timeZone = null;
		DynamicObject timezone = org.getDynamicObject("timezone");
		if (timezone == null) {
			timeZone = getSysTimezone();
		} else {
			String timeArea = timezone.getString("number");
			timeZone = TimeZone.getTimeZone(timeArea);
		}
		return timeZone;
	}

	/**
	 * 获取系统时区
	 */
	private TimeZone getSysTimezone() {
		DynamicObject sysTimezoneMeta = service.getSysTimezone();
		String timeArea = sysTimezoneMeta.getString("number");// 系统时区编码
		return TimeZone.getTimeZone(timeArea);
	}
}
