/*
 * Base edit plugin for inventory bills that sets which fields can be edited from bind and add-row
 * events, and offers helpers for silent field writes, company lookup, currency precision and
 * default owners. registerListener hooks the billentry grid, so entryGridBindData runs for each
 * displayed row. afterBindData handles the header, and afterAddRow handles rows added to
 * billentry. Each entry path computes isDraw once for the whole bill, then calls
 * setBillEntryEnable followed by setBillEntryEnable4IsDraw for each row, so subclass overrides of
 * these hooks run in that order. InvSchemeService is an inner class that reads this plugin's
 * model.
 */
package kd.scmc.im.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.common.mdc.helper.AccountOrgHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 库存单据编辑插件基类：单据头与分录的可用状态（选单/下推生成的单据锁定来源字段），货主默认值，结算组织与精度。
 * 子类覆盖 setHeadEnable、setEnable4IsDraw、setBillEntryEnable、setBillEntryEnable4IsDraw 加上各自的字段。
 */
public class ImBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

	private static final String KEY_BILLENTRY = "billentry";

	private InvSchemeService invSchemeService;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid grid = this.getView().getControl(KEY_BILLENTRY);
		// On a form without billentry no grid listener is added, so only the header and add-row
		// hooks run.
		if (grid != null) {
			grid.addDataBindListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		boolean isDraw = isDraw();
		for (RowDataEntity row : e.getRows()) {
			setBillEntryEnable(row);
			setBillEntryEnable4IsDraw(row, isDraw);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setHeadEnable();
		setEnable4IsDraw(isDraw());
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Rows added to other entries are ignored, since the row hooks read billentry fields.
		if (KEY_BILLENTRY.equals(e.getEntryProp().getName())) {
			boolean isDraw = isDraw();
			for (RowDataEntity row : e.getRowDataEntities()) {
				setBillEntryEnable(row);
				setBillEntryEnable4IsDraw(row, isDraw);
			}
		}
	}

	/** 单据（表单的数据对象）。 */
	protected DynamicObject getBill() {
		return this.getModel().getDataEntity();
	}

	/** 选单或下推生成的单据（有分录带来源单据）。 */
	private boolean isDraw() {
		DynamicObjectCollection entries = getBill().getDynamicObjectCollection(KEY_BILLENTRY);
		// Returns true as soon as any row carries a source entity, so one drawn row marks the
		// whole bill as drawn; an empty entry gives false.
		for (DynamicObject entry : entries) {
			if (StringUtils.isNotBlank(entry.getString("srcbillentity"))) {
				return true;
			}
		}
		return false;
	}

	/** 单据头字段的可用状态：已提交、已审核的单据由平台锁定，这里没有更多的。 */
	protected void setHeadEnable() {
	}

	/** 选单生成的单据不能改库存组织。 */
	protected void setEnable4IsDraw(boolean isDraw) {
		if (isDraw) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"org"});
		}
	}

	/** 分录行字段的可用状态：未录物料的行不能录数量。 */
	protected void setBillEntryEnable(RowDataEntity entry) {
		boolean hasMaterial = entry.getDataEntity().get("material") != null;
		this.getView().setEnable(Boolean.valueOf(hasMaterial), entry.getRowIndex(), new String[] {"qty", "baseqty"});
	}

	/** 选单生成的分录不能改物料。 */
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		// The bill-level flag alone is not enough here: rows typed in by hand on a drawn bill have
		// a blank srcbillentity and keep material editable.
		if (isDraw && StringUtils.isNotBlank(row.getDataEntity().getString("srcbillentity"))) {
			this.getView().setEnable(Boolean.FALSE, row.getRowIndex(), new String[] {"material"});
		}
	}

	/** 设置表头字段；fireChange 为 false 时不触发值改变事件。 */
	protected void setValue(String key, Object value, boolean fireChange) {
		IDataModel model = this.getModel();
		// beginInit suppresses value-change events for this write; the finally block ends init
		// even if setValue throws, so the model is not left in init mode.
		if (!fireChange) {
			model.beginInit();
		}
		try {
			model.setValue(key, value);
		} finally {
			if (!fireChange) {
				model.endInit();
			}
		}
		// Only the silent path refreshes the field on the view explicitly.
		if (!fireChange) {
			this.getView().updateView(key);
		}
	}

	/** 设置分录字段；fireChange 为 false 时不触发值改变事件。 */
	protected void setValue(String key, Object value, int row, boolean fireChange) {
		IDataModel model = this.getModel();
		if (!fireChange) {
			model.beginInit();
		}
		try {
			model.setValue(key, value, row);
		} finally {
			if (!fireChange) {
				model.endInit();
			}
		}
		if (!fireChange) {
			this.getView().updateView(key, row);
		}
	}

	/** 组织所属公司（结算组织）的主键，没有时为空。 */
	protected Object getCompanyByOrg(Long orgId) {
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.TRUE, Boolean.TRUE);
		return company == null ? null : company.get("id");
	}

	/** 表头币别字段的精度（precisionField 为币别上的精度字段）；没有币别时为 2。 */
	protected int getPrecision(String currencyField, String precisionField) {
		Object currency = this.getModel().getValue(currencyField);
		// Example: an empty currency field, or a currency lacking precisionField, returns 2; a
		// currency whose precision field holds 4 returns 4.
		if (currency instanceof DynamicObject && ((DynamicObject) currency).containsProperty(precisionField)) {
			return ((DynamicObject) currency).getInt(precisionField);
		}
		return 2;
	}

	protected InvSchemeService getInvSchemeService() {
		// Created on first use and then reused for the plugin's lifetime.
		if (invSchemeService == null) {
			invSchemeService = new InvSchemeService();
		}
		return invSchemeService;
	}

	/**
	 * 按库存事务取默认值。
	 */
	public class InvSchemeService {

		/**
		 * 货主类型为组织（bos_org）时的默认货主：该行货主组织（没有时取表头库存组织）委托的核算组织。
		 */
		public Object getDefalutOwner(String ownerType, int row) {
			// Any other owner type yields null, leaving the caller without a default.
			if (!"bos_org".equals(ownerType)) {
				return null;
			}
			IDataModel model = getModel();
			// Example: a row without entryreqorg falls back to the header org; if both are empty,
			// null is returned before any account lookup.
			Object org = model.getValue("entryreqorg", row);
			if (!(org instanceof DynamicObject)) {
				org = model.getValue("org");
			}
			if (!(org instanceof DynamicObject)) {
				return null;
			}
			return AccountOrgHelper.getAccountByOrg(((DynamicObject) org).getLong("id"), "05");
		}
	}
}
