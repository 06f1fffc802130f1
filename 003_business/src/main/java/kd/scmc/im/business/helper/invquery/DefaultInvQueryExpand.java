/*
 * Implements the IInvQueryExpand inventory-query extension point with no effect. getExpandFilter
 * leaves filterMap untouched, getExpandUpdateFields returns an empty list, and the row and
 * return-data hooks do nothing. Whatever view, entry key, rows and operation are passed change
 * nothing.
 */
package kd.scmc.im.business.helper.invquery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.scmc.im.extpoint.IInvQueryExpand;

/**
 * 即时库存查询扩展点的标准实现：不加过滤、不多带字段、不改返回数据
 */
public class DefaultInvQueryExpand implements IInvQueryExpand {

	@Override
	public void getExpandFilter(IFormView view, String entrykey, int row, String operatekey,
			Map<String, QFilter> filterMap) {
	}

	@Override
	public List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row,
			String operatekey) {
		// A new list on each call, so a caller that adds to it does not affect later calls.
		return new ArrayList<>(0);
	}

	@Override
	public void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {
	}

	@Override
	public void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {
	}

	@Override
	public void dealReturnData(IFormView view, JSONObject returnData) {
	}
}
