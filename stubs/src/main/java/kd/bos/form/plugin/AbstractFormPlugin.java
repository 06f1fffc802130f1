// Stand-in for the host's form plug-in base: its view, model and page cache, listener registration, and the events the host fires on a form (each does nothing until a plug-in overrides it).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;

public abstract class AbstractFormPlugin implements IDataModelChangeListener, ClickListener, ItemClickListener {

	private IFormView view;

	/** Host: binds the plug-in to its view. */
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** This plug-in hears clicks on the controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			((FormView) view).control(key).addClickListener(this);
		}
	}

	/** This plug-in hears clicks on the items of the toolbars. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			((FormView) view).control(key).addItemClickListener(this);
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void afterCopyData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	public void customEvent(CustomEventArgs e) {
	}

	public void initImportData(InitImportDataEventArgs e) {
	}

	public void afterImportData(ImportDataEventArgs e) {
	}
}
