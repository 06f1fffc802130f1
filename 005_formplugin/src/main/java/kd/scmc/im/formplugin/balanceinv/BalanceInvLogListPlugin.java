/*
 * Serves the log list. Before the list opens, it runs the license check in BalanceInvFormHelper.
 * On "advicequerybar", it loads the calculation number and org of each selected log and keeps only
 * logs whose org the user is authorized for on the advice entity, or all logs under full-org
 * permission. It then opens the advice list in a new main tab, filtered to the kept calculation
 * numbers, with the kept orgs passed as a comma-joined custom parameter.
 */
package kd.scmc.im.formplugin.balanceinv;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.formplugin.balanceinv.helper.BalanceInvFormHelper;

/**
 * @Description: 库存⇨ 利库计算历史记录（即业务日志）列表界面，操作栏增加利库建议查询按钮。 打开界面前进行许可检查。
 */
public class BalanceInvLogListPlugin extends AbstractListPlugin {


	
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		addItemClickListeners("advicequerybar");// 给条形按钮添加监听事件
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		BalanceInvFormHelper.checkLicense(args); // 许可控制
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("advicequerybar".equals(itemKey)) {
			// An empty selection only shows a tip; no permission lookup or query runs.
			Object[] rows = this.getSelectedRows().getPrimaryKeyValues();
			if (rows.length <= 0) {
				this.getView().showTipNotification(//
						ResManager.loadKDString("请选择要执行的数据。", "BalanceInvLogListPlugin_1", "scmc-im-formplugin", new Object[0]));

			} else {
				// Authorized orgs are fetched once for all selected rows, then copied into a
				// HashSet so each row's check is a set lookup.
				HasPermOrgResult permOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(
						RequestContext.get().getCurrUserId(), "15", "im", "im_balanceinv_advice",
						"47150e89000000ac");
				Set<Long> hasPermOrgSet = new HashSet<>(permOrgResult.getHasPermOrgs());
				// Only the selected log ids are queried, reading their calculation number and
				// balance org.
				DataSet logDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BalanceInvLogConstants.ENTITY_NUM, "calcnum, balanceorg", 
						new QFilter("id", "in", rows).toArray(), null);
				Set<String> calNum = new HashSet<>(16);
				Set<Long> orgId = new HashSet<>(16);
				// Rows failing the org check are dropped, and the sets collapse duplicates. For
				// example, selecting logs in orgs 1 and 2 with permission only on org 1 opens
				// advice for org 1's calculation numbers alone.
				for (Row row : logDataSet) {
					Long id = row.getLong(BalanceInvLogConstants.BALANCE_ORG);
					if(permOrgResult.hasAllOrgPerm()||hasPermOrgSet.contains(id)) {
						calNum.add(row.getString(BalanceInvLogConstants.CAL_NUM));
						orgId.add(id);
					}
				}
				// The tip appears only when no selected log passed the org check.
				if(orgId.size()<=0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前利库组织无“利库建议”的“查询”权限，请联系管理员。",
							"BalanceInvLogEditPlugin_3", "scmc-im-formplugin", new Object[0]));
				}else {
					// 跳转到利库建议查询页面
					adviceListFormShow(calNum, orgId);
				}

			} 
		}

	}

	/**
	 * 跳转到利库建议(列表显示)
	 */
	private void adviceListFormShow(Set<String> calNum, Set<Long> orgId) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("im_balanceinv_advice");
		showParameter.setAppId("im");
		IFormView formView = this.getView();
		// Setting the parent page id links the new tab to this list page.
		showParameter.setParentPageId(formView.getPageId());
		// 设置打开的页面
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getListFilterParameter().getQFilters()
				.add(new QFilter("calculatenum", "in", calNum));
		// Orgs 10 and 20 yield "10,20," or "20,10,", following the set's iteration order with a
		// separator after each id.
		StringBuilder orgIdStr = new StringBuilder();
		for(Long id:orgId) {
			orgIdStr.append(id).append(",");
		}
		showParameter.setCustomParam("orgid", orgIdStr.toString());
		formView.showForm(showParameter);
	}
}
