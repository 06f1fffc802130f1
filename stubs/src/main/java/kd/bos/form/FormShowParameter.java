// Stand-in for the host's parameters of a form to show: form id, custom parameters, open style, callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

	private String formId;
	private String appId;
	private String parentFormId;
	private String formName;
	private OperationStatus status = OperationStatus.ADDNEW;
	private final Map<String, Object> customParams = new LinkedHashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;

	/** A parameter from a map: {@code formId} names the form, every other entry is a custom parameter. */
	public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
		FormShowParameter p = new FormShowParameter();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if ("formId".equals(e.getKey())) {
				p.setFormId((String) e.getValue());
			} else {
				p.setCustomParam(e.getKey(), e.getValue());
			}
		}
		return p;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The page that shows the form (nothing in the run reads it back). */
	public void setParentPageId(String parentPageId) {
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	/** The form's display name (host: given by the scenario). */
	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	/** What a person sees of the shown form (host: for the record). */
	public Map<String, Object> describe() {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("formId", formId);
		if (!customParams.isEmpty()) {
			d.put("params", customParams);
		}
		d.put("showType", openStyle.getShowType());
		if (closeCallBack != null) {
			d.put("callback", closeCallBack.getActionId());
		}
		return d;
	}
}
