// Stand-in for the host platform (kd.bos): existence checks on the in-memory store.
package kd.bos.servicehelper;

public class QueryServiceHelper {
	public static boolean exists(String entity, Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, entity) != null;
	}
}
