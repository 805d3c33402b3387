// Host shell: the host platform's data store, in memory. Rows are kept as maps, a reference as the referenced id.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

public class Store {
	private static final Map<String, TreeMap<Long, Map<String, Object>>> ROWS = new HashMap<>();
	private static long nextId;

	static {
		reset();
	}

	/** Forgets every row but the preset ones. */
	public static synchronized void reset() {
		ROWS.clear();
		nextId = 1;
		for (String[] row : Meta.PRESETS) {
			DynamicObject o = new DynamicObject(Meta.type(row[1]));
			for (int i = 2; i < row.length; i++) {
				o.set(row[i].substring(0, row[i].indexOf('=')), row[i].substring(row[i].indexOf('=') + 1));
			}
			save(o);
		}
	}

	public static synchronized void save(DynamicObject o) {
		long id = D.l(o.getPkValue());
		if (id == 0) {
			o.set("id", id = nextId++);
		}
		nextId = Math.max(nextId, id + 1);
		ROWS.computeIfAbsent(o.getDataEntityType().getName(), k -> new TreeMap<>()).put(id, snapshot(o));
	}

	private static Map<String, Object> snapshot(DynamicObject o) {
		Map<String, Object> row = new HashMap<>();
		for (DynamicProperty p : o.getDataEntityType().getProperties().values()) {
			Object v = o.get(p.name);
			if ("ref".equals(p.kind)) {
				v = v == null ? 0L : D.l(((DynamicObject) v).getPkValue());
			} else if ("entry".equals(p.kind)) {
				v = ((List<?>) v).stream().map(r -> snapshot((DynamicObject) r)).toList();
			}
			row.put(p.name, v);
		}
		return row;
	}

	private static DynamicObject load(DynamicObjectType type, Map<String, Object> row) {
		DynamicObject o = new DynamicObject(type);
		for (DynamicProperty p : type.getProperties().values()) {
			if ("entry".equals(p.kind)) {
				for (Object r : (List<?>) row.get(p.name)) {
					o.getDynamicObjectCollection(p.name).add(load(p.entryType, (Map<String, Object>) r));
				}
			} else {
				o.set(p.name, row.get(p.name));
			}
		}
		return o;
	}

	public static synchronized DynamicObject load(String entity, long id) {
		DynamicObjectType type = Meta.type(entity);
		Map<String, Object> row = ROWS.getOrDefault(type.getName(), new TreeMap<>()).get(id);
		return row == null ? null : load(type, row);
	}

	public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
		DynamicObjectType type = Meta.type(entity);
		List<DynamicObject> r = new ArrayList<>();
		for (Map<String, Object> row : ROWS.getOrDefault(type.getName(), new TreeMap<>()).values()) {
			boolean ok = true;
			for (QFilter f : filters == null ? new QFilter[0] : filters) {
				ok &= f == null || f.test(row);
			}
			if (ok) {
				r.add(load(type, row));
			}
		}
		return r;
	}
}
