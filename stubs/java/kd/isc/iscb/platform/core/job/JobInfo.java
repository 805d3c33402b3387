// Stand-in for the integration base (kd.isc.iscb): a submitted job and its state.
package kd.isc.iscb.platform.core.job;

import kd.bos.dataentity.entity.DynamicObject;

public class JobInfo {
	final DynamicObject row;
	final Job job;
	volatile String state = "RUNNING";
	private Thread thread;
	private boolean cancelled;

	JobInfo(DynamicObject row, Job job) {
		this.row = row;
		this.job = job;
	}

	public long getId() {
		return (Long) row.getPkValue();
	}

	public long getOwnerId() {
		return job.getOwnerId();
	}

	public String getTitle() {
		return job.getTitle();
	}

	synchronized boolean start() {
		thread = cancelled ? null : Thread.currentThread();
		return !cancelled;
	}

	synchronized boolean end() {
		thread = null;
		Thread.interrupted();
		return cancelled;
	}

	synchronized void cancel() {
		cancelled = true;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
