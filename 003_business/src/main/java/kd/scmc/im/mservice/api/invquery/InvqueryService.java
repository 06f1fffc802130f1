/*
 * Declares inventory-query hooks like those of IInvQueryExpand, except that the filter and the
 * processed return data come back as results instead of going into a map or changing the argument.
 */
package kd.scmc.im.mservice.api.invquery;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 即时库存查询的扩展服务
 */
public interface InvqueryService {

	QFilter getExpandFilter(IFormView view, String entrykey, int row, String operatekey);

	List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row, String operatekey);

	void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	/**
	 * The handled return data is the result, not a change made to returnData.
	 */
	JSONObject dealReturnData(IFormView view, JSONObject returnData);
}
