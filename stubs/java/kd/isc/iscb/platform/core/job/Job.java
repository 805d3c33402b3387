// Stand-in for the integration base (kd.isc.iscb): a unit of background work run by JobEngine.
package kd.isc.iscb.platform.core.job;

public abstract class Job {
	private final long ownerId;
	private final String title;
	volatile String message;

	protected Job(long ownerId, String title) {
		this.ownerId = ownerId;
		this.title = title;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public String getTitle() {
		return title;
	}

	public abstract void run() throws Exception;

	protected void setMessage(String m) {
		message = m;
	}
}
