/*
 * Creates execution logs for table copies and runs their timers on one in-memory Quartz scheduler
 * that is built on first use. create refuses to start a second execution while one is RUNNING.
 * createTimerJob and disableTimerJob both go through timer, which removes any earlier timer of the
 * same table copy before adding a new one. Each firing runs Fire, which loads the table copy,
 * creates a log and submits a TableCopyJob for it.
 */
package kd.isc.dbc.platform.core;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** Executions (logs) of table copies and their timers. */
public class TableCopyTaskUtil {
	/**
	 * Created lazily inside the synchronized timer method; it holds every table copy's timer in
	 * memory.
	 */
	private static Scheduler scheduler;

	/** A new stored RUNNING log of the table copy, or null while one is RUNNING. */
	public static synchronized DynamicObject create(DynamicObject tableCopy) {
		// The class lock makes this check and the save below one step within this JVM, so two
		// firings cannot both find no RUNNING log and both start.
		QFilter running = new QFilter("table_copy", "=", D.l(tableCopy.getPkValue())).and(new QFilter("state", "=", "RUNNING"));
		if (BusinessDataServiceHelper.load("dbc_table_copy_log", "id", new QFilter[] { running }).length > 0) {
			return null;
		}
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("dbc_table_copy_log");
		// The number is the table copy's number, an underscore and seventeen digits of the start
		// time from year down to millisecond.
		log.set("number", tableCopy.getString("number") + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		log.set("table_copy", tableCopy);
		log.set("state", "RUNNING");
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
		return log;
	}

	/** Schedules (or re-schedules) the table copy on its cron, between validated_time and expired_time. */
	public static void createTimerJob(DynamicObject tableCopy) {
		String cron = D.s(tableCopy.get("schedule"));
		// Without a schedule no timer is made.
		if (cron == null) {
			throw new IscBizException(ResManager.loadKDString("数据表复制方案未设置执行计划。", "TableCopyTaskUtil_0",
					"isc-dbc-platform-plugin", new Object[0]));
		}
		// A missing or past validated_time starts the trigger now, while a later one delays the
		// first firing until then.
		Date start = D.t(tableCopy.get("validated_time")), now = new Date();
		timer(tableCopy, TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(cron))
				.startAt(start == null || start.before(now) ? now : start).endAt(D.t(tableCopy.get("expired_time"))).build());
	}

	/**
	 * Removes the timer, because timer deletes the job and schedules nothing for a null trigger.
	 */
	public static void disableTimerJob(DynamicObject tableCopy) {
		timer(tableCopy, null);
	}

	/** Removes the table copy's timer, then schedules the trigger if there is one. */
	private static synchronized void timer(DynamicObject tableCopy, Trigger trigger) {
		try {
			if (scheduler == null) {
				Properties p = new Properties();
				// RAMJobStore keeps timers only in memory, so they must be created again after a
				// restart. Daemon threads keep the scheduler from holding the JVM open.
				p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
				p.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
				p.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
				// Two worker threads, so at most two firings run at the same time.
				p.setProperty("org.quartz.threadPool.threadCount", "2");
				p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
				scheduler = new StdSchedulerFactory(p).getScheduler();
				scheduler.start();
			}
			// The key is the table copy's id, so each table copy has at most one timer.
			JobKey key = new JobKey(String.valueOf(tableCopy.getPkValue()), "dbc_table_copy");
			// deleteJob also removes the job's triggers and simply returns false when none exists.
			scheduler.deleteJob(key);
			if (trigger != null) {
				scheduler.scheduleJob(JobBuilder.newJob(Fire.class).withIdentity(key).build(), trigger);
			}
		} catch (SchedulerException e) {
			// Scheduler failures are rethrown as IscBizException with the same message.
			throw new IscBizException(e.getMessage());
		}
	}

	/** A firing of a timer: what a manual execute does. */
	public static class Fire implements org.quartz.Job {
		@Override
		public void execute(JobExecutionContext context) {
			// The job key's name is the table copy id set by timer.
			DynamicObject tableCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getJobDetail().getKey().getName()),
					"dbc_table_copy");
			// A deleted table copy or an execution still RUNNING makes this firing do nothing.
			DynamicObject log = tableCopy == null ? null : create(tableCopy);
			if (log != null) {
				JobEngine.submit(new TableCopyJob(D.l(log.getPkValue()), "DBC：" + log.get("number")));
			}
		}
	}
}
