/*
 * Drives the detail form of a balance-inventory calculation log. When data is bound, it reads the
 * stored "status" and "processrate" fields to start or stop the progress bar, set its percent,
 * color and caption, and show the success or failure image. It also colors rows of the step-result
 * grid. While the bar runs, each progress tick invokes "refresh" and reports the reloaded rate, so
 * the bar tracks the stored progress. The "advicequery" toolbar item checks the user's permission
 * on the advice entity for the log's org. If allowed, it opens the advice list filtered by the
 * log's calculation number.
 */
package kd.scmc.im.formplugin.balanceinv;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

/**
 * 用于处理利库计算历史记录表单即业务日志的编辑页面
 */
public class BalanceInvLogEditPlugin extends AbstractBillPlugIn implements ProgresssListener {

	/**
	 * Image control keys toggled in setProgressBarColorAndStatus: both are hidden while running,
	 * and exactly one is shown once the run has ended.
	 */
	private final static String IMAGE_FAIL = "imgerror";
	private final static String IMAGE_SUCCESS = "imgsuccess";

	public static final String PROGRESSBAR = "progressbar";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// The control may be absent from the layout, hence the null check; if the listener is not
		// registered, onProgress is never called and the bar cannot advance.
		ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESSBAR);
		if (progressBar != null) {
			progressBar.addProgressListener(this);
		}

		// Without this registration itemClick would not receive toolbar clicks such as
		// "advicequery".
		addItemClickListeners("toolbarap"); // 注册工具栏

	}

	@Override
	public void onProgress(ProgressEvent evt) {
		// Refresh first reloads the record, so the processrate read next is the stored current
		// value; reading before refreshing would report the previous tick's rate.
		this.getView().invokeOperation("refresh");
		Integer processRate = (Integer) this.getModel().getValue("processrate");
		evt.setProgress(processRate);
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESSBAR);

		if (progressBar != null) {
			String status = (String) this.getModel().getValue("status");
			// 运算中时启动进度条
			if (StringUtils.equalsIgnoreCase(status, BalanceInvLogConstants.STATUS_RUNNING)) {
				progressBar.start();
			}
			Integer processRate = (Integer) this.getModel().getValue("processrate");
			// Caption, color and images are set from status before the percent, so a failed log
			// at, say, 40 shows a red bar at 40.
			setProgressBarColorAndStatus(status);
			progressBar.setPercent(processRate);

			// Keys are step-result values and values are CSS colors; results B and C share the
			// same red, and any value not in the map keeps the grid's default color.
			Map<String, String> value2ColorMap = new HashMap<>();
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_A, "#1BA854"); // 文本颜色，示例：绿色
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_B, "rgba(255,0,0,0.7)"); // 示例：红色
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_C, "rgba(255,0,0,0.7)");
			value2ColorMap.put(BalanceInvLogConstants.STEP_RESULT_E, "#fdc200");// 黄色
			setCellColor(this.getView(), "entryentity", "stepresult", value2ColorMap);

			// Stopping after setPercent freezes a finished log at its final rate, e.g. 100 for a
			// success, instead of polling further.
			if (!StringUtils.equalsIgnoreCase(status, BalanceInvLogConstants.STATUS_RUNNING)) {
				progressBar.stop(); // 进度条停止百分比变化
			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("advicequery".equals(itemKey)) {
			Object org = this.getModel().getValue(BalanceInvLogConstants.BALANCE_ORG);
			// Assumes the org field holds a DynamicObject whose primary key is a Long.
			Long orgId = (Long) ((DynamicObject) org).getPkValue();
			int per = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), orgId,
					"im", "im_balanceinv_advice", "47150e89000000ac");
			// Only a result of 1 opens the advice list; any other value shows the no-permission
			// tip.
			if (per == 1) {
				String calNum = (String) this.getModel().getValue(BalanceInvLogConstants.CAL_NUM);
				adviceListFormShow(calNum, orgId);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("当前利库组织无“利库建议”的“查询”权限，请联系管理员。",
						"BalanceInvLogEditPlugin_3", "scmc-im-formplugin", new Object[0]));
			}

		}
	}

	/**
	 * 根据当前执行状态，控制界面显示信息
	 * 
	 * @param cStatus 当前状态（运行中、运行失败、运行成功）
	 */
	private void setProgressBarColorAndStatus(String cStatus) {
		// Green is the default for the success branch; fail and user-stop switch it to red, while
		// the running branch returns early and leaves the bar's "fc" metadata untouched.
		String color = "#1BA854";
		Label processDescription = (Label) this.getControl("processdescription");

		if (StringUtils.equalsIgnoreCase(cStatus, BalanceInvLogConstants.STATUS_RUNNING)) {
			processDescription.setText(ResManager.loadKDString("运算中...", "BalanceInvLogEditPlugin_0",
					"scmc-im-formplugin", new Object[0]));
			this.getView().setVisible(false, new String[] { IMAGE_FAIL, IMAGE_SUCCESS });
			return;
		}
		// A user-stopped run is displayed exactly like a failed one.
		if (StringUtils.equalsIgnoreCase(cStatus, BalanceInvLogConstants.STATUS_FAIL)
				|| StringUtils.equalsIgnoreCase(cStatus, BalanceInvLogConstants.STATUS_USER_STOP)) {
			color = "rgba(255,0,0,0.7)";
			processDescription.setText(ResManager.loadKDString("运算失败", "BalanceInvLogEditPlugin_1", "scmc-im-formplugin",
					new Object[0]));
			this.getView().setVisible(false, new String[] { IMAGE_SUCCESS });
			this.getView().setVisible(true, new String[] { IMAGE_FAIL });
		} else {
			processDescription
					.setText(ResManager.loadKDString("运算成功", "BalanceInvLogEditPlugin_2", "scmc-im-formplugin",
							new Object[0]));
			this.getView().setVisible(false, new String[] { IMAGE_FAIL });
			this.getView().setVisible(true, new String[] { IMAGE_SUCCESS });
		}
		// The "fc" entry in the control metadata sets the progress bar's foreground color.
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("fc", color);
		this.getView().updateControlMetadata(PROGRESSBAR, fieldMap);
	}

	/**
	 * @Description: 在表格的某个字段上对相应的内容进行着色
	 */
	private void setCellColor(IFormView formView, String entryKey, String fieldKey,
			Map<String, String> value2ColorMap) {

		// Invalid arguments or a missing grid end the method silently, leaving cell styles
		// unchanged.
		if (formView == null || StringUtils.isBlank(entryKey) || StringUtils.isBlank(fieldKey)) {
			return;
		}

		IDataModel dataModel = formView.getModel();

		EntryGrid entryGrid = (EntryGrid) formView.getControl(entryKey);
		if (entryGrid == null) {
			return;
		}

		// Each row's field value is looked up by its string form; e.g. a row whose stepresult
		// equals STEP_RESULT_E gets a CellStyle with #fdc200, while an unmapped value adds no
		// style.
		int rows = dataModel.getEntryRowCount(entryKey);
		List<CellStyle> cells = new ArrayList<>();
		for (int i = 0; i < rows; i++) {
			Object data = dataModel.getValue(fieldKey, i);
			String color = value2ColorMap.get(data.toString());
			if (!StringUtils.isEmpty(color)) {
				CellStyle cell = new CellStyle();
				cell.setFieldKey(fieldKey);
				cell.setRow(i);
				cell.setForeColor(color);
				cells.add(cell);
			}
		}

		// The grid is styled and the view updated only when at least one row matched a color.
		if (!cells.isEmpty()) {
			entryGrid.setCellStyle(cells);
			formView.updateView(entryKey);
		}
	}

	/**
	 * 跳转到利库建议(列表显示)
	 */
	private void adviceListFormShow(String calNum, Long orgId) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("im_balanceinv_advice");
		showParameter.setAppId("im");
		IFormView formView = this.getView();
		// The open style of this view decides the target. If the log was opened as a modal or
		// non-modal dialog, the advice list opens as a modal at 80% size; otherwise it opens in a
		// new main tab.
		ShowType showType = formView.getFormShowParameter().getOpenStyle().getShowType();

		if (ShowType.Modal.equals(showType) || ShowType.NonModal.equals(showType)) {

			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss style = new StyleCss();
			style.setWidth("80%");
			style.setHeight("80%");
			showParameter.getOpenStyle().setInlineStyleCss(style);
		} else {
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		}
		// Limits the advice list to records whose calculatenum equals this log's calculation
		// number.
		showParameter.getListFilterParameter().getQFilters()
				.add(new QFilter("calculatenum", "=", calNum));
		// 设置为必传，前面选择时已做限制，保证当前组织具有查询权限
		showParameter.setCustomParam("orgid", orgId.toString());
		formView.showForm(showParameter);
	}
}
