package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 即时库存查询扩展点（SCMC_IM_INVQUERY_FILTERANDRETURN）：查询过滤、携带字段与返回数据的扩展
 */
public interface IInvQueryExpand {

	/** 扩展过滤条件，放入 filterMap 的 "filter" 键 */
	void getExpandFilter(IFormView view, String entrykey, int row, String operatekey, Map<String, QFilter> filterMap);

	/** 返回行时额外携带的字段，不返回 null */
	List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row, String operatekey);

	/** 返回数据新建分录行之前 */
	void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	/** 返回数据写入分录行之后 */
	void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey);

	/** 处理返回数据，直接修改 returnData */
	void dealReturnData(IFormView view, JSONObject returnData);
}
