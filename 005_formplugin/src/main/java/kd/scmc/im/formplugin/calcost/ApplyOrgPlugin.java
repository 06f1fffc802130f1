/*
 * Dialog that edits the organisation list of a configuration record named by the custom params
 * confid, confentity, conffield and applyorgentity. On open, the configuration's stored orgs fill
 * the local "orgentry" rows and the multi-select "orgf7". Changing orgf7 rebuilds the rows and
 * keeps the include-sub-org flags of orgs already chosen. Deleting rows resyncs orgf7. Saving
 * replaces all linked rows in applyorgentity, runs the save operation on the configuration, and
 * closes. orgf7 is written inside beginInit/endInit so that propertyChanged does not rebuild the
 * rows from it.
 */
package kd.scmc.im.formplugin.calcost;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApplyOrgPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		// 添加按钮的监听
		this.addClickListeners("btnsave");
		// 添加按钮的监听
		this.addItemClickListeners("toolbar");
	}

	// 监听按钮的事件
	@Override
	public void itemClick(ItemClickEvent evt) {
		// 获取按钮的key
		String itemKey = evt.getItemKey().toLowerCase();
		// 根据按钮的key进行判断按钮的操作

		switch (itemKey) {
		// 新增行按钮
		case "btnaddline":
			// Adding lines opens the orgf7 picker instead of adding a blank row; the chosen orgs
			// arrive through propertyChanged.
			openOrgF7();
			break;
		// 删除行按钮
		case "btndeleteline":// 删除
			// 调整后的统计组织范围分录与组织表单里面的商用组织f7对应
			refreshOrgf7();
			// Resyncs orgf7 from the rows currently in orgentry.
			break;
		}

	}

	/**
	 * 调整后的统计组织范围分录与组织表单里面的商用组织f7对应
	 */
	private void refreshOrgf7() {
		// 当前统计组织范围
		DynamicObjectCollection curOrgList = getModel().getEntryEntity("orgentry");
		// The set drops duplicate org ids before they are written to orgf7.
		Set<Long> orgIds = new HashSet<>(curOrgList.size());
		for (DynamicObject obj : curOrgList) {
			DynamicObject org = obj.getDynamicObject("org");
			// Any row without an org aborts the resync, and orgf7 keeps its old value.
			if (null == org) {
				return;
			}

			orgIds.add(org.getLong("id"));
		}
		// Init mode keeps this write from firing changeOrgEntity, which would clear and rebuild
		// the rows.
		getModel().beginInit();
		getModel().setValue("orgf7", orgIds.toArray());
		getModel().endInit();
		this.getView().updateView("orgf7");
	}

	/** 打开组织f7弹窗 */
	private void openOrgF7() {
		MulBasedataEdit base = (MulBasedataEdit) this.getControl("orgf7");
		base.setOrgFuncId("15");
		base.click();
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String itemkey = c.getKey().toLowerCase();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Without custom params there is no configuration to write to, so saving does nothing and
		// the dialog stays open.
		if (customParams == null || customParams.isEmpty()) {
			return;
		}
		Object confId = customParams.get("confid");
		String confEntity = (String) customParams.get("confentity");
		String confField = (String) customParams.get("conffield");
		String applyOrgEntity = (String) customParams.get("applyorgentity");
		switch (itemkey) {
		case "btnsave":
			// Delete must run before save: both use the same conffield = confid filter, so in the
			// other order the rows just saved would be removed.
			deleteEntry(applyOrgEntity, confField, confId);
			saveData(confEntity, confField, applyOrgEntity, confId);
			this.getView().close();
			break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 新增行之前先清空已有行数据
		clearAllEntryRow();
		// 查询已存在的统计组织范围
		IDataModel model = this.getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams == null || customParams.isEmpty()) {
			return;
		}
		Object confId = customParams.get("confid");
		String confEntity = (String) customParams.get("confentity");
		if (confId == null || confEntity == null) {
			return;
		}

		QFilter qFilter = new QFilter("id", "=", confId);
		// One flattened row per entry of the configuration, with entry fields aliased to org,
		// isincludesuborg, number and name.
		DynamicObjectCollection orgEntry = QueryServiceHelper.query(confEntity,
				"id,orgentry.org org,orgentry.isincludesuborg isincludesuborg,orgentry.org.number number,orgentry.org.name name", qFilter.toArray());
		if (orgEntry == null || orgEntry.isEmpty()) {
			return;
		}
		Set<Long> orgIds = new HashSet<>(16);
		for (int rowIdx = 0; rowIdx < orgEntry.size(); rowIdx++) {
			DynamicObject orgObj = (DynamicObject) orgEntry.get(rowIdx);
			// Reading stops at the first row with a blank org number, and later rows are skipped
			// as well.
			if (StringUtils.isBlank((Object) orgObj.get("number"))) {
				break;
			}
			Long applyOrgId = orgObj.getLong("org");
			boolean isIncludeSuborg = orgObj.getBoolean("isincludesuborg");
			model.createNewEntryRow("orgentry");
			// rowIdx matches the new row index because the entry was cleared first and one row is
			// created per pass before any break.
			model.setValue("org", applyOrgId, rowIdx);
			model.setValue("isincludesuborg", isIncludeSuborg, rowIdx);
			orgIds.add(applyOrgId);
		}

		// Mirrors the loaded orgs into orgf7 in init mode, so propertyChanged does not rebuild the
		// rows just created.
		getModel().beginInit();
		getModel().setValue("orgf7", orgIds.toArray());
		getModel().endInit();
		this.getView().updateView("orgf7");
	}

	// 数据变化事件
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 获取值发生变化的属性名称
		String proName = e.getProperty().getName();
		// 判断属性名称

		if ("orgf7".equals(proName)) {
			// 更改组织范围
			changeOrgEntity(e);
		}
	}

	/**
	 * 更改组织范围
	 * 
	 * @param e 属性变化事件
	 */
	private void changeOrgEntity(PropertyChangedArgs e) {
		// 之前已选择的组织仍然携带并置于明细中
		// 当前统计组织范围
		DynamicObjectCollection curOrgList = getModel().getEntryEntity("orgentry");
		// Flags are kept by org id before clearing, so orgs that stay selected keep their
		// include-sub-org choice.
		Map<Long, Object> subOrgMap = new HashMap<>(curOrgList.size());
		for (DynamicObject curOrgObj : curOrgList) {
			DynamicObject org = curOrgObj.getDynamicObject("org");
			if (null == org) {
				continue;
			}

			subOrgMap.put(org.getLong("id"), curOrgObj.get("isincludesuborg"));
		}

		clearAllEntryRow();
		// 获取修改后f7的所有选项
		DynamicObjectCollection orgCol = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
		if (orgCol.isEmpty()) {
			return;
		}
		// Rows are created in bulk, one per selected item; an item with no basedata object leaves
		// its row empty.
		getModel().batchCreateNewEntryRow("orgentry", orgCol.size());
		int orgCount = orgCol.size();
		for (int rowIdx = 0; rowIdx < orgCount; rowIdx++) {
			DynamicObject orgObj = (DynamicObject) orgCol.get(rowIdx);
			DynamicObject org = orgObj.getDynamicObject("fbasedataId");
			if (null == org) {
				continue;
			}

			getModel().setValue("org", org, rowIdx);
			Object isIncludeSubOrg = subOrgMap.get(org.getLong("id"));
			// A newly picked org has no stored flag and keeps the row's default.
			if (null != isIncludeSubOrg) {
				getModel().setValue("isincludesuborg", isIncludeSubOrg, rowIdx);
			}
		}
	}

	/**
	 * 保存数据
	 * 
	 * @param confEntity     配置实体
	 * @param confField      配置字段
	 * @param applyOrgEntity 关联组织实体
	 * @param confId         配置id
	 */
	private void saveData(String confEntity, String confField, String applyOrgEntity, Object confId) {
		IDataModel model = this.getModel();
		DynamicObject confDym = BusinessDataServiceHelper.newDynamicObject(confEntity);
		// A new object carrying only the configuration id serves as the reference stored in each
		// row's conffield.
		confDym.set("id", confId);
		DynamicObjectCollection orgCollection = model.getEntryEntity("orgentry");
		DynamicObject[] orgArr = new DynamicObject[orgCollection.size()];
		for (int rowIdx = 0; rowIdx < orgCollection.size(); rowIdx++) {
			DynamicObject orgEntity = BusinessDataServiceHelper.newDynamicObject(applyOrgEntity);
			orgEntity.set(confField, confDym);
			orgEntity.set("org", model.getValue("org", rowIdx));
			orgEntity.set("isincludesuborg", model.getValue("isincludesuborg", rowIdx));
			// seq is the zero-based row position, so saved rows keep the entry's order.
			orgEntity.set("seq", rowIdx);
			orgArr[rowIdx] = orgEntity;
		}
		SaveServiceHelper.save(orgArr);
		DynamicObject conf = BusinessDataServiceHelper.loadSingle(confId, confEntity);
		// The configuration is reloaded and passed through the save operation, so its own save
		// logic runs after its org rows changed.
		SaveServiceHelper.saveOperate(confEntity, new DynamicObject[] { conf }, OperateOption.create());
	}

	/**
	 * 删除原有记录
	 * 
	 * @param applyOrgEntity 关联组织实体
	 * @param confField      配置字段
	 * @param confId         配置id
	 */
	private void deleteEntry(String applyOrgEntity, String confField, Object confId) {
		QFilter qFilter = new QFilter(confField, "=", confId);
		DeleteServiceHelper.delete(applyOrgEntity, qFilter.toArray());
	}

	/**
	 * 清空所有行数据
	 */
	private void clearAllEntryRow() {
		// Removes every row of orgentry in the model.
		getModel().deleteEntryData("orgentry");
	}
}
