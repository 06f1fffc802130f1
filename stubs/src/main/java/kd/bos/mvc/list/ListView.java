// Stand-in for the host's list view: the bills of an entity and the rows a person selected.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView {

	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public ListView(ListShowParameter parameter, FormView parent) {
		super(parameter, new DynamicObject(parameter.getBillFormId()), parent);
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	public String getBillFormId() {
		return ((ListShowParameter) getFormShowParameter()).getBillFormId();
	}

	@Override
	protected ListSelectedRowCollection selectedForOperation() {
		return selectedRows;
	}

	/** A list operation runs on the selected bills. */
	@Override
	protected OperationResult execute(FormOperate op) {
		if (STANDARD.contains(op.getOperateKey())) {
			return OperationServiceHelper.executeOperate(op.getOperateKey(), getBillFormId(), selectedRows.getPrimaryKeyValues(),
					op.getOption());
		}
		OperationResult r = new OperationResult();
		for (Object pk : selectedRows.getPrimaryKeyValues()) {
			r.getSuccessPkIds().add(pk);
		}
		return r;
	}

	@Override
	public String getFormId() {
		FormShowParameter p = getFormShowParameter();
		return p.getFormId() == null ? getBillFormId() : p.getFormId();
	}
}
