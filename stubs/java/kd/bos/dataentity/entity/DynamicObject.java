// Stand-in for the host platform (kd.bos): a data object whose values follow its type's fields.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.isc.iscb.util.dt.D;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		values.put("id", 0L);
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	private DynamicProperty property(String name) {
		DynamicProperty p = type.getProperties().get(name);
		if (p == null) {
			throw new IllegalArgumentException("no field " + name + " in " + type.getName());
		}
		return p;
	}

	public Object get(String name) {
		if (!type.getProperties().containsKey(name) && name.endsWith("_id")) {
			DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
			return ref == null ? 0L : ref.getPkValue();
		}
		return "entry".equals(property(name).kind) ? getDynamicObjectCollection(name) : values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, convert(property(name), value));
	}

	public static Object convert(DynamicProperty p, Object v) {
		switch (p.kind) {
		case "id":
		case "long":
			return D.l(v);
		case "int":
			return D.s(v) == null ? null : D.i(v);
		case "date":
			return D.t(v);
		case "ref":
			return v == null || v instanceof DynamicObject ? v : D.l(v) == 0 ? null : Store.load(p.ref, D.l(v));
		case "entry":
			return v;
		default:
			return D.s(v);
		}
	}

	public String getString(String name) {
		return D.s(get(name));
	}

	public int getInt(String name) {
		return D.i(get(name));
	}

	public long getLong(String name) {
		return D.l(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) values.get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(property(k).entryType));
	}

	@Override
	public String toString() {
		return type.getName() + "#" + getPkValue();
	}
}
