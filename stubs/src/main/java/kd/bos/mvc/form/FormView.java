// Stand-in for the host's form view: the form's model, controls and plug-ins, the events a person's actions raise, and what a person would see.
// It records in the "view" channel what a person would see (notifications, messages, confirmations, shown
// forms with their parameters and filters, enabled / visible changes, closing). A form shown from here whose
// layout names plug-ins is opened as a child view.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Recorder;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

	/** Operations with a standard effect on the stored bills (see the operation stand-in). */
	protected static final Set<String> STANDARD = new HashSet<>(Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete"));

	private static final AtomicLong PAGES = new AtomicLong();

	private final FormShowParameter parameter;
	private final FormLayout layout;
	private final AbstractFormDataModel model;
	private final FormView parent;
	private final String pageId;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final List<FormView> children = new ArrayList<>();
	private final List<FormShowParameter> pending = new ArrayList<>();
	private final Set<String> binding = new HashSet<>();
	private ConfirmCallBackListener lastConfirm;
	private boolean closed;

	public FormView(FormShowParameter parameter, DynamicObject data, FormView parent) {
		this.parameter = parameter;
		this.parent = parent;
		this.pageId = "page" + PAGES.incrementAndGet();
		String layoutId = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
				? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
		this.layout = FormLayout.of(layoutId);
		DynamicObject obj = data == null ? new DynamicObject(layout.getEntity()) : data;
		this.model = createModel(obj, layout);
		for (Map.Entry<String, Object> d : layout.getDefaults().entrySet()) {
			if (!obj.values().containsKey(d.getKey())) {
				obj.set(d.getKey(), model.coerce(d.getKey(), d.getValue(), obj));
			}
		}
	}

	protected AbstractFormDataModel createModel(DynamicObject data, FormLayout layout) {
		return new FormDataModel(data, layout);
	}

	// ---- host: plug-ins and the events a person's actions raise ----

	/** Binds the plug-ins and lets them register their listeners (what the host does as the form opens). */
	public void addPlugins(List<AbstractFormPlugin> list) {
		for (AbstractFormPlugin p : list) {
			p.setView(this);
			plugins.add(p);
			model.addDataModelChangeListener(p);
		}
		for (AbstractFormPlugin p : list) {
			p.initialize();
		}
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : list) {
			p.registerListener(e);
		}
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	/** Fires preOpenForm; false when a plug-in refused to open the form. */
	public boolean preOpenForm() {
		PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
		for (AbstractFormPlugin p : plugins) {
			p.preOpenForm(args);
		}
		if (args.isCancel()) {
			record("refused", getFormId(), "message", args.getCancelMessage());
			closed = true;
		}
		return !args.isCancel();
	}

	public void afterCreateNewData() {
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : plugins) {
			p.afterCreateNewData(e);
		}
	}

	public void afterLoadData() {
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : plugins) {
			p.afterLoadData(e);
		}
	}

	public void beforeBindData() {
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : plugins) {
			p.beforeBindData(e);
		}
	}

	/** The grids bind their first page of rows, then afterBindData. */
	public void afterBindData() {
		for (String entry : entryKeys()) {
			bindGrid(entry);
		}
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : plugins) {
			p.afterBindData(e);
		}
	}

	/** All the open events of a form shown by another one, as the host fires them. */
	public void open(boolean isNew) {
		if (!preOpenForm()) {
			return;
		}
		if (isNew) {
			afterCreateNewData();
		} else {
			afterLoadData();
		}
		beforeBindData();
		afterBindData();
		model.setDataChanged(false);
		flush();
		pumpProgress();
		flush();
	}

	/** A person's click on a control: beforeClick, then click unless cancelled. */
	public void click(String key) {
		Control c = control(key);
		BeforeClickEvent before = new BeforeClickEvent(c);
		for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
			l.beforeClick(before);
		}
		if (before.isCancel()) {
			record("clickCancelled", key);
			return;
		}
		EventObject e = new EventObject(c);
		for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
			l.click(e);
		}
	}

	/** A click on a toolbar item: beforeItemClick, itemClick, then the item's operation if it has one. */
	public void itemClick(String toolbar, String itemKey, String operationKey) {
		List<ItemClickListener> listeners = new ArrayList<>();
		Object source = null;
		for (Control c : controls.values()) {
			if ((toolbar == null || toolbar.equals(c.getKey())) && !c.getItemClickListeners().isEmpty()) {
				listeners.addAll(c.getItemClickListeners());
				source = c;
			}
		}
		BeforeItemClickEvent before = new BeforeItemClickEvent(source == null ? this : source, itemKey, operationKey);
		for (ItemClickListener l : listeners) {
			l.beforeItemClick(before);
		}
		if (before.isCancel()) {
			record("itemCancelled", itemKey);
			return;
		}
		ItemClickEvent e = new ItemClickEvent(source == null ? this : source, itemKey, operationKey);
		for (ItemClickListener l : listeners) {
			l.itemClick(e);
		}
		if (operationKey != null && !operationKey.isEmpty()) {
			invokeOperation(operationKey);
		}
	}

	/** A person opens the picker of a reference field (row -1: header). */
	public void selectF7(String key, int row) {
		Control c = control(key);
		BasedataEdit edit = c instanceof BasedataEdit ? (BasedataEdit) c : null;
		String entity = edit == null || edit.getBaseEntityId() == null ? layout.refEntityOf(key) : edit.getBaseEntityId();
		ListShowParameter p = ShowFormHelper.createShowListForm(entity, c instanceof MulBasedataEdit);
		String entry = layout.entryOf(key);
		if (entry != null && row >= 0) {
			model.setEntryCurrentRowIndex(entry, row);
		}
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p);
		if (edit != null) {
			for (BeforeF7SelectListener l : new ArrayList<>(edit.getF7Listeners())) {
				l.beforeF7Select(e);
			}
		}
		if (e.isCancel()) {
			record("f7", key, "cancelled", Boolean.TRUE);
			return;
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("f7", key);
		if (row >= 0) {
			r.put("row", row);
		}
		r.putAll(p.describe());
		add(r);
	}

	public void hyperLinkClick(String field, int row) {
		String entry = layout.entryOf(field);
		for (Control c : new ArrayList<>(controls.values())) {
			if (c instanceof EntryGrid && (entry == null || entry.equals(c.getKey()))) {
				HyperLinkClickEvent e = new HyperLinkClickEvent(c, field, row);
				for (HyperLinkClickListener l : new ArrayList<>(((EntryGrid) c).getHyperListeners())) {
					l.hyperLinkClick(e);
				}
			}
		}
	}

	/** A person's click on an entry row moves the entry's focus to it. */
	public void entryRowClick(String entry, int row) {
		model.setEntryCurrentRowIndex(entry, row);
	}

	/** The answer to the last confirmation (or to the one with this callback id). */
	public void confirmCallBack(String callBackId, MessageBoxResult result) {
		String id = callBackId != null ? callBackId : lastConfirm == null ? null : lastConfirm.getCallBackId();
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, id, result);
		Object target = lastConfirm != null && id != null && id.equals(lastConfirm.getCallBackId()) ? lastConfirm.getPlugin() : null;
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			if (target == null || target == p) {
				p.confirmCallBack(e);
			}
		}
	}

	/** A shown form closed: its callback goes to the plug-in that asked for it (else to all). */
	public void closedCallBack(String actionId, Object data, Object plugin) {
		ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
		boolean any = false;
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			if (p == plugin) {
				any = true;
				p.closedCallBack(e);
			}
		}
		if (!any) {
			for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
				p.closedCallBack(e);
			}
		}
	}

	public void customEvent(String key, String eventName) {
		CustomEventArgs e = new CustomEventArgs(control(key), key, eventName);
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			p.customEvent(e);
		}
	}

	/** While a progress bar of this form (or of a child) runs, the client asks its listeners for progress. */
	public void pumpProgress() {
		for (int i = 0; i < 600; i++) {
			boolean running = false;
			for (Control c : new ArrayList<>(controls.values())) {
				if (c instanceof ProgressBar && ((ProgressBar) c).isStarted() && !closed) {
					running = true;
					ProgressBar bar = (ProgressBar) c;
					ProgressEvent e = new ProgressEvent(bar);
					for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
						l.onProgress(e);
					}
					if (e.getProgress() != null && !e.getProgress().equals(bar.getPercent())) {
						bar.setPercent(e.getProgress());
					}
				}
			}
			flush();
			if (!running) {
				break;
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		for (FormView child : new ArrayList<>(children)) {
			child.pumpProgress();
		}
	}

	/** The rows selected for an operation (a list's selection; none on a form). */
	protected ListSelectedRowCollection selectedForOperation() {
		return new ListSelectedRowCollection();
	}

	/** The operation itself: a standard one on this form's bill, newentry adds a row and selects it, others only succeed. */
	protected OperationResult execute(FormOperate op) {
		String key = op.getOperateKey();
		DynamicObject data = model.getDataEntity();
		if (STANDARD.contains(key)) {
			return OperationServiceHelper.executeOperate(key, data.getDataEntityType().getName(), new DynamicObject[] {data},
					op.getOption());
		}
		if ("newentry".equals(key) && !entryKeys().isEmpty()) {
			int row = model.createNewEntryRow(entryKeys().get(0));
			Control grid = getControl(entryKeys().get(0));
			if (grid instanceof EntryGrid) {
				((EntryGrid) grid).selectRows(new int[] {row}, row);
			}
		}
		if ("refresh".equals(key) && !isEmptyId(data.getPkValue())) {
			reload(data);
		}
		OperationResult r = new OperationResult();
		if (!isEmptyId(data.getPkValue())) {
			r.getSuccessPkIds().add(data.getPkValue());
		}
		return r;
	}

	private void reload(DynamicObject data) {
		DynamicObject stored = Store.get(data.getDataEntityType().getName(), data.getPkValue());
		if (stored != null && stored != data) {
			data.values().clear();
			// a copy: the reloaded model must not share its entries with the store
			DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(stored, false, false);
			for (Map.Entry<String, Object> e : copy.values().entrySet()) {
				data.set(e.getKey(), e.getValue());
			}
		}
	}

	private static boolean isEmptyId(Object id) {
		return id == null || "0".equals(String.valueOf(id)) || "".equals(String.valueOf(id));
	}

	/** The entries of the form: from its layout, else those in its data. */
	public List<String> entryKeys() {
		List<String> keys = new ArrayList<>(layout.getEntries().keySet());
		if (keys.isEmpty()) {
			for (Map.Entry<String, Object> e : model.getDataEntity().values().entrySet()) {
				if (e.getValue() instanceof DynamicObjectCollection) {
					DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
					if (rows.isEmpty() || !rows.get(0).values().containsKey("fbasedataid")) {
						keys.add(e.getKey());
					}
				}
			}
		}
		return keys;
	}

	private void bindGrid(String entry) {
		Control c = controls.get(entry);
		if (!(c instanceof EntryGrid) || ((EntryGrid) c).getBindListeners().isEmpty() || !binding.add(entry)) {
			return;
		}
		try {
			EntryGrid grid = (EntryGrid) c;
			DynamicObjectCollection rows = model.getEntryEntity(entry);
			List<RowDataEntity> page = new ArrayList<>();
			for (int i = 0; i < rows.size() && i < grid.getPageRow(); i++) {
				page.add(new RowDataEntity(i, rows.get(i)));
			}
			EntryGridBindDataEvent e = new EntryGridBindDataEvent(grid, page);
			for (EntryGridBindDataListener l : new ArrayList<>(grid.getBindListeners())) {
				l.entryGridBindData(e);
			}
		} finally {
			binding.remove(entry);
		}
	}

	/** The control of a key, made when first asked for (host: listeners may be added to any key). */
	public Control control(String key) {
		Control c = controls.get(key);
		if (c == null) {
			c = newControl(key, layout.controlOf(key));
			if (c == null) {
				c = "billlistap".equals(key) ? new BillList() : key.contains("toolbar") ? new Toolbar() : new Control();
			}
			c.setKey(key);
			c.setView(this);
			if (c instanceof BasedataEdit) {
				((BasedataEdit) c).setBaseEntityId(layout.refEntityOf(key));
			}
			controls.put(key, c);
		}
		return c;
	}

	private Control newControl(String key, String type) {
		if (type == null) {
			type = guessType(key);
		}
		if (type == null) {
			return null;
		}
		switch (type) {
			case "EntryGrid":
				return new EntryGrid();
			case "BasedataEdit":
				return new BasedataEdit();
			case "MulBasedataEdit":
				return new MulBasedataEdit();
			case "UnitEdit":
				return new UnitEdit();
			case "TextEdit":
				return new TextEdit();
			case "FieldEdit":
				return new FieldEdit();
			case "ProgressBar":
				return new ProgressBar();
			case "Label":
				return new Label();
			case "Toolbar":
				return new Toolbar();
			case "BillList":
				return new BillList();
			default:
				return new Control();
		}
	}

	/** A key the layout does not declare: its control is told by the data it shows. */
	private String guessType(String key) {
		if ("billlistap".equals(key)) {
			return "BillList";
		}
		Object v = model.getDataEntity().values().get(key);
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) v;
			return !rows.isEmpty() && rows.get(0).values().containsKey("fbasedataid") ? "MulBasedataEdit" : "EntryGrid";
		}
		if (v instanceof DynamicObject) {
			return "BasedataEdit";
		}
		if (v instanceof String) {
			return "TextEdit";
		}
		return v == null ? null : "FieldEdit";
	}

	// ---- IFormView ----

	@Override
	public String getPageId() {
		return pageId;
	}

	public String getFormId() {
		return parameter.getFormId() == null ? layout.getFormId() : parameter.getFormId();
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends FormShowParameter> T getFormShowParameter() {
		return (T) parameter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		if (controls.containsKey(key)) {
			return (T) controls.get(key);
		}
		if (layout.controlOf(key) == null && guessType(key) == null) {
			return null;
		}
		return (T) control(key);
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IPageCache getPageCache() {
		return new PageCache(pageId);
	}

	@Override
	public void showForm(FormShowParameter p) {
		p.setParentFormId(getFormId());
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("showForm", p.getFormId());
		r.putAll(p.describe());
		r.remove("formId");
		add(r);
		if (!FormLayout.of(p.getFormId()).getPlugins().isEmpty()) {
			pending.add(p);
		}
	}

	/**
	 * Opens the forms shown during the last event whose layout names plug-ins, as the client does once the
	 * event's answer arrives: each child fires its open events and runs its progress bars; its closing
	 * calls this form back.
	 */
	public void flush() {
		while (!pending.isEmpty()) {
			FormShowParameter p = pending.remove(0);
			FormLayout l = FormLayout.of(p.getFormId());
			DynamicObject data = null;
			if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
				data = Store.load(l.getEntity(), ((BillShowParameter) p).getPkId());
			}
			FormView child = p instanceof BillShowParameter ? new BillView(p, data, this) : new FormView(p, data, this);
			children.add(child);
			List<AbstractFormPlugin> list = new ArrayList<>();
			for (String name : l.getPlugins()) {
				try {
					list.add((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create plug-in " + name, e);
				}
			}
			child.addPlugins(list);
			child.open(data == null);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		record("enable", enable, "keys", Arrays.asList(keys));
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		record("enable", enable, "keys", Arrays.asList(keys), "row", row);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		record("visible", visible, "keys", Arrays.asList(keys));
	}

	@Override
	public void showTipNotification(String message) {
		record("tip", message);
	}

	@Override
	public void showTipNotification(String message, Integer delay) {
		record("tip", message, "delay", delay);
	}

	@Override
	public void showErrorNotification(String message) {
		record("error", message);
	}

	@Override
	public void showSuccessNotification(String message) {
		record("success", message);
	}

	@Override
	public void showMessage(String message) {
		record("message", message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		showConfirm(message, options, ConfirmTypes.Default, listener);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
		lastConfirm = listener;
		record("confirm", message, "options", options, "callback", listener == null ? null : listener.getCallBackId());
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		FormOperate op = new FormOperate(operateKey);
		if (!beforeDoOperation(op)) {
			OperationResult r = new OperationResult();
			r.setSuccess(false);
			return r;
		}
		OperationResult r = execute(op);
		record("operation", operateKey, "success", r.isSuccess(), "message", r.isSuccess() ? null : r.getMessage());
		afterDoOperation(op, r);
		return r;
	}

	/** Host: beforeDoOperation on the plug-ins; false (recorded) when one cancelled the operation. */
	public boolean beforeDoOperation(FormOperate op) {
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedForOperation());
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			p.beforeDoOperation(before);
		}
		if (before.isCancel()) {
			record("operation", op.getOperateKey(), "cancelled", Boolean.TRUE);
		}
		return !before.isCancel();
	}

	/** Host: afterDoOperation on the plug-ins with the operation's result. */
	public void afterDoOperation(FormOperate op, OperationResult result) {
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, op.getOperateKey(), result);
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			p.afterDoOperation(after);
		}
	}

	@Override
	public void updateView(String key) {
		if (entryKeys().contains(key)) {
			bindGrid(key);
			if (controls.get(key) instanceof EntryGrid) {
				((EntryGrid) controls.get(key)).refresh(model.getEntryRowCount(key));
			}
		}
	}

	/**
	 * Does nothing in this stub, whereas the platform view refreshes that field of the given row
	 * on the client.
	 */
	@Override
	public void updateView(String key, int row) {
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> config) {
		record("metadata", key, "config", config);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		record("close", getFormId());
		if (parent != null && parameter.getCloseCallBack() != null) {
			// The callback always gets null data here, whereas the platform passes the data the
			// closing form returned to its parent with returnDataToParent.
			parent.closedCallBack(parameter.getCloseCallBack().getActionId(), null, parameter.getCloseCallBack().getPlugin());
		}
	}

	// ---- the record ----

	private void record(Object... keyValues) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (keyValues[i + 1] != null) {
				r.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
			}
		}
		add(r);
	}

	/** Host: what a person sees on this form (a child form's entries name the form). */
	public void add(Map<String, Object> r) {
		if (parent != null) {
			Map<String, Object> withForm = new LinkedHashMap<>();
			withForm.put("form", getFormId());
			withForm.putAll(r);
			r = withForm;
		}
		Recorder.add("view", r);
	}
}
