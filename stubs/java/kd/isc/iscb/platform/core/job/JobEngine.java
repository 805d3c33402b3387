// Stand-in for the integration base (kd.isc.iscb): runs jobs on daemon pool threads, each kept as an isc_job_inst row.
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

public class JobEngine {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "job");
		t.setDaemon(true);
		return t;
	});
	private static final Map<Long, JobInfo> JOBS = new LinkedHashMap<>();
	private static int running;

	public static long submit(Job job) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("isc_job_inst");
		row.set("job_owner", job.getOwnerId());
		row.set("title", job.getTitle());
		row.set("state", "RUNNING");
		row.set("start_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { row });
		JobInfo info = new JobInfo(row, job);
		synchronized (JobEngine.class) {
			JOBS.put(info.getId(), info);
			running++;
		}
		POOL.execute(() -> run(info));
		return info.getId();
	}

	private static void run(JobInfo info) {
		String state = "CANCELLED", msg = null;
		try {
			if (info.start()) {
				info.job.run();
				state = "SUCCESS";
			}
		} catch (InterruptedException e) {
		} catch (Throwable e) {
			state = "FAILED";
			msg = StringUtil.getMessage(e);
		} finally {
			if (info.end()) {
				state = "CANCELLED";
			}
			info.row.set("state", state);
			info.row.set("message", msg == null ? info.job.message : msg);
			info.row.set("end_time", new Timestamp(System.currentTimeMillis()));
			SaveServiceHelper.save(new DynamicObject[] { info.row });
			info.state = state;
			synchronized (JobEngine.class) {
				running--;
				JobEngine.class.notifyAll();
			}
		}
	}

	public static synchronized void cancel(long jobId) {
		JobInfo info = JOBS.get(jobId);
		if (info != null) {
			info.cancel();
		}
	}

	public static synchronized List<JobInfo> getAllJobsWithOwnerId(long owner) {
		List<JobInfo> list = new ArrayList<>(JOBS.values());
		list.removeIf(i -> i.getOwnerId() != owner);
		return list;
	}

	public static List<JobInfo> getJobsWithOwnerId(long owner) {
		List<JobInfo> list = getAllJobsWithOwnerId(owner);
		list.removeIf(i -> !"RUNNING".equals(i.state));
		return list;
	}

	public static boolean existsJobWithOwnerId(long owner) {
		return !getJobsWithOwnerId(owner).isEmpty();
	}

	public static synchronized void awaitAll() {
		try {
			while (running > 0) {
				JobEngine.class.wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static synchronized void reset() {
		JOBS.values().forEach(JobInfo::cancel);
		awaitAll();
		JOBS.clear();
	}
}
