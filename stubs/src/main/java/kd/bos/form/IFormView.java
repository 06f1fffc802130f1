// Stand-in for the host's form view: what a person sees and does on an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	String getPageId();

	IDataModel getModel();

	<T extends FormShowParameter> T getFormShowParameter();

	<T extends Control> T getControl(String key);

	IFormView getParentView();

	IPageCache getPageCache();

	void showForm(FormShowParameter parameter);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setVisible(Boolean visible, String... keys);

	void showTipNotification(String message);

	void showTipNotification(String message, Integer delay);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showMessage(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	OperationResult invokeOperation(String operateKey);

	void updateView(String key);

	void updateView(String key, int row);

	void updateControlMetadata(String key, Map<String, Object> config);

	void close();
}
