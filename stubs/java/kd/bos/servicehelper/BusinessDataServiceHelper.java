// Stand-in for the host platform (kd.bos): loads from the in-memory store (by id, only the listed fields and the id are loaded).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

public class BusinessDataServiceHelper {
	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.load(entity, D.l(pk));
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		DynamicObject o = loadSingle(pk, entity);
		List<String> keep = Arrays.asList(("id," + fields).replace(" ", "").split(","));
		if (o != null) {
			o.getDataEntityType().getProperties().keySet().stream().filter(k -> !keep.contains(k)).forEach(k -> o.set(k, null));
		}
		return o;
	}

	/**
	 * In this stub, and in load below, the fields argument is ignored and whole rows come back,
	 * unlike the platform, which loads only the listed fields.
	 */
	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> r = Store.query(entity, filters);
		return r.isEmpty() ? null : r.get(0);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return Store.query(entity, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		return Arrays.stream(pks).map(pk -> loadSingle(pk, type.getName())).toArray(DynamicObject[]::new);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}
}
