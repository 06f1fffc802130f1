// Stand-in for the host's listener of model changes (form plug-ins are such listeners).
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

	void propertyChanged(PropertyChangedArgs e);

	void afterAddRow(AfterAddRowEventArgs e);

	void beforeDeleteRow(BeforeDeleteRowEventArgs e);
}
