// Stand-in for the integration base (kd.isc.iscb): runs tasks on daemon threads, at most one per id.
package kd.isc.iscb.platform.core.task;

import java.util.HashSet;
import java.util.Set;

public class TaskManager {
	private static final Set<String> RUNNING = new HashSet<>();

	public static synchronized boolean exists(String id) {
		return RUNNING.contains(id);
	}

	public static synchronized void submit(Task task) {
		String id = task.getId();
		if (RUNNING.add(id)) {
			Thread t = new Thread(() -> {
				try {
					task.run();
				} finally {
					synchronized (TaskManager.class) {
						RUNNING.remove(id);
						TaskManager.class.notifyAll();
					}
				}
			}, "task-" + id);
			t.setDaemon(true);
			t.start();
		}
	}

	public static synchronized void awaitAll() {
		try {
			while (!RUNNING.isEmpty()) {
				TaskManager.class.wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
