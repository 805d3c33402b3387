// Stand-in for the host platform (kd.bos): saves into the in-memory store; a new object gets its id.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			Store.save(o);
		}
		return objs;
	}
}
