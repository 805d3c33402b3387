// Host shell: the data model of a form over one object; a change fires the plug-ins' propertyChanged.
package host;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class Model implements IDataModel {
	private final Form form;
	DynamicObject data;

	Model(Form form, DynamicObject data) {
		this.form = form;
		this.data = data;
	}

	@Override
	public Object getValue(String key) {
		return data.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	/** Sets a field of the main object, or of the entry row when row is 0 or more. */
	public void setValue(String key, Object value, int row) {
		DynamicObject target = data;
		if (row >= 0) {
			for (DynamicProperty p : data.getDataEntityType().getProperties().values()) {
				if ("entry".equals(p.kind) && p.entryType.getProperties().containsKey(key)) {
					target = getEntryRowEntity(p.name, row);
				}
			}
		}
		Object old = target.get(key);
		target.set(key, value);
		Object now = target.get(key);
		if (!Objects.equals(pk(old), pk(now))) {
			PropertyChangedArgs a = new PropertyChangedArgs(target.getDataEntityType().getProperties().get(key),
					new ChangeData(Math.max(row, 0), now));
			form.plugins.forEach(p -> p.propertyChanged(a));
		}
	}

	private static Object pk(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String key) {
		return data.getDynamicObjectCollection(key);
	}

	@Override
	public DynamicObject getEntryRowEntity(String key, int row) {
		return getEntryEntity(key).get(row);
	}
}
