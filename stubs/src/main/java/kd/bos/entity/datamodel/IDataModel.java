// Stand-in for the host's form data model: the form's object, read and written by field and entry row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	/** A header field, or an entry field at the entry's focus row. */
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	void deleteEntryRow(String entryKey, int row);

	void deleteEntryData(String entryKey);

	/** Changes made until endInit fire no events and leave the data unchanged-marked. */
	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);

	boolean getDataChanged();
}
