// Stand-in for the integration base (kd.isc.iscb): cancel signals by id, read by the work that runs that id.
package kd.isc.iscb.platform.core.task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SignalManager {
	private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();

	public static void sendCancelSignal(String id) {
		CANCELLED.add(id);
	}

	public static boolean hasCancelSignal(String id) {
		return CANCELLED.contains(id);
	}

	public static void clear(String id) {
		CANCELLED.remove(id);
	}
}
