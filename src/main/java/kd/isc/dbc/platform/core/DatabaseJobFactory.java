package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;

/** Makes the job of a comparison or copy task; the owner is the task's id. */
public interface DatabaseJobFactory {
	Job newJob(long id, String title);
}
