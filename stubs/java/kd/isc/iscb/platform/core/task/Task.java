// Stand-in for the integration base (kd.isc.iscb): a background task with an id.
package kd.isc.iscb.platform.core.task;

public interface Task {
	String getId();

	void run();
}
