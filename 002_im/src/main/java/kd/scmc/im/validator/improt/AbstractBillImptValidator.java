/*
 * Template validator for imported bills: validate keeps only bills whose billcretype is "1" and
 * calls cacheData once over them. It then runs the head checks, and the entry checks for each row
 * of the entry named by BillFieldMapperFactory. Every check hook is empty here; subclasses
 * override them and record errors in one shared ValidateResultCollection keyed by the bill's
 * primary key. validate turns each invalid bill's results into a single newline-joined error
 * message.
 */
package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapperFactory;

/**
 * 单据导入校验模板：只校验引入生成的单据（billcretype 为 1）。<br>
 * 先缓存校验所需数据（cacheData：每张单据的表头 cacheHeadData、每行分录 cacheEntryData），
 * 再逐张单据校验表头（F7、日期、文本、数字）和每行分录（F7、文本、日期、数字）；
 * 各项校验把错误按单据 id 记入 ValidateResultCollection，一张单据的错误合成一条错误信息。
 */
public abstract class AbstractBillImptValidator extends AbstractValidator {

	private static final String BILLCRETYPE_IMPORT = "1";

	/** 结算币别 id - 币别：单据上引入的结算币别 */
	private final Map<Object, DynamicObject> settleCurrencyMapping = new HashMap<>(16);

	/** 汇率表 id - 汇率表：单据上引入的汇率表 */
	private final Map<Object, DynamicObject> exratetableMapping = new HashMap<>(16);

	@Override
	public void validate() {
		List<ExtendedDataEntity> imports = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			if (BILLCRETYPE_IMPORT.equals(dataEntity.getDataEntity().getString("billcretype"))) {
				imports.add(dataEntity);
			}
		}
		// With no imported bills, neither the caches nor the checks run.
		if (imports.isEmpty()) {
			return;
		}
		ExtendedDataEntity[] imptEntities = imports.toArray(new ExtendedDataEntity[0]);
		// Caching comes first so the check hooks can read preloaded data instead of querying per
		// row.
		cacheData(imptEntities);
		// The factory returns "billentry" as the entry key for any bill key, so rows are always
		// read from that entry.
		String entryKey = BillFieldMapperFactory.getBillFieldMapper(getBillKey()).getBillEntryKey();
		ValidateResultCollection validateResults = new ValidateResultCollection();
		for (ExtendedDataEntity dataEntity : imptEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			checkF7(billObj, validateResults);
			checkDate(billObj, validateResults);
			checkText(billObj, validateResults);
			checkNumeric(billObj, validateResults);
			for (DynamicObject entryObj : billObj.getDynamicObjectCollection(entryKey)) {
				checkEntryF7(billObj, entryObj, validateResults);
				checkEntryText(billObj, entryObj, validateResults);
				checkEntryDate(billObj, entryObj, validateResults);
				checkEntryNumeric(billObj, entryObj, validateResults);
			}
			// Results are looked up by the bill's pk as a string, so overriding checks must record
			// errors under that same key.
			ValidateResult result = validateResults.getValidateResult(String.valueOf(billObj.getPkValue()));
			if (!result.getIsVaild()) {
				this.addErrorMessage(dataEntity, String.join("\n", result.getValResults()));
			}
		}
	}

	/** 单据标识：校验的实体，未指定时取第一张单据的实体。 */
	protected String getBillKey() {
		// entityKey is set through setEntityKey by whoever registers the validator; when unset,
		// the type of the first bill in dataEntities is used, which may be a non-imported bill.
		if (entityKey != null) {
			return entityKey;
		}
		// Null only when there are no data entities at all.
		return dataEntities.length == 0 ? null : dataEntities[0].getDataEntity().getDataEntityType().getName();
	}

	/** 缓存校验所需数据：逐张单据缓存表头，再逐行缓存分录。 */
	protected void cacheData(ExtendedDataEntity[] dataEntities) {
		String entryKey = BillFieldMapperFactory.getBillFieldMapper(getBillKey()).getBillEntryKey();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			cacheHeadData(billObj);
			for (DynamicObject entryObj : billObj.getDynamicObjectCollection(entryKey)) {
				cacheEntryData(billObj, entryObj);
			}
		}
	}

	/** 缓存单据上的结算币别 */
	protected void cacheSettleCurrency() {
		cacheReferenced("settlecurrency", "bd_currency", settleCurrencyMapping);
	}

	/** 缓存单据上的汇率表 */
	protected void cacheExratetable() {
		cacheReferenced("exratetable", "bd_exratetable", exratetableMapping);
	}

	/**
	 * Collects referenced ids from every bill in dataEntities, not only the imported ones passed
	 * to cacheData. Ids already mapped are skipped, so repeat calls load only new ones, and the
	 * rest are loaded from cache in one call and keyed by pk.
	 */
	private void cacheReferenced(String field, String entity, Map<Object, DynamicObject> mapping) {
		Set<Object> ids = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject ref = dataEntity.getDataEntity().getDynamicObject(field);
			if (ref != null && !mapping.containsKey(ref.getPkValue())) {
				ids.add(ref.getPkValue());
			}
		}
		// No load happens when no bill has the field filled or every id is already mapped.
		if (!ids.isEmpty()) {
			mapping.putAll(BusinessDataServiceHelper.loadFromCache(entity, "id,number,name", new QFilter("id", "in", ids).toArray()));
		}
	}

	/**
	 * Empty hooks for subclasses to preload data; cacheHeadData runs once per bill, before
	 * cacheEntryData runs for each of that bill's rows.
	 */
	protected void cacheHeadData(DynamicObject billObj) {
	}

	protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
	}

	/** 表头基础资料校验 */
	protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
	}

	protected void checkDate(DynamicObject billObj, ValidateResultCollection validateResults) {
	}

	protected void checkText(DynamicObject billObj, ValidateResultCollection validateResults) {
	}

	protected void checkNumeric(DynamicObject billObj, ValidateResultCollection validateResults) {
	}

	/** 分录基础资料校验 */
	protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
	}

	protected void checkEntryText(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
	}

	protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
	}

	protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
	}
}
