// Stand-in for the host platform (kd.bos): the data of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	Object getValue(String key);

	void setValue(String key, Object value);

	DynamicObjectCollection getEntryEntity(String key);

	DynamicObject getEntryRowEntity(String key, int row);
}
