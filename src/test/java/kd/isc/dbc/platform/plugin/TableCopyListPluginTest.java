/*
 * Tests the table copy list: enabling and disabling scheduled plans against the Quartz scheduler,
 * running a copy between two in-memory H2 databases, listing a plan's executions and opening a
 * plan. Other tests reuse its timer and copy helpers.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TableCopyListPluginTest extends ShellTest {
	/**
	 * True when the scheduler named QuartzScheduler holds a job keyed by the plan id in group
	 * dbc_table_copy.
	 */
	static boolean timer(long c) throws Exception {
		return SchedulerRepository.getInstance().lookup("QuartzScheduler").checkExists(new JobKey("" + c, "dbc_table_copy"));
	}

	/** A table copy of table t, n rows at its H2 source. */
	static long copy(String t, int n) throws Exception {
		// The source H2 database tcs gets table t with IDs 1 to n from system_range, and the
		// target tct gets an empty table of that name. h2 drops all objects first, so each call
		// starts over.
		long s = row("isc_data_source", "dblink", h2("tcs", "create table " + t + " as select x as ID from system_range(1, " + n + ")"));
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("dbc_table_copy");
		o.set("src_db", s);
		o.set("tar_db", row("isc_data_source", "dblink", h2("tct", "create table " + t + "(ID BIGINT)")));
		// The first row points at a schema numbered t in the source's group; a second, empty row
		// follows.
		o.getDynamicObjectCollection("tables").addNew().set("schema", row("isc_metadata_schema", "number", t, "group", s));
		o.getDynamicObjectCollection("tables").addNew();
		SaveServiceHelper.save(new DynamicObject[] { o });
		return (Long) o.getPkValue();
	}

	@Test
	void enableDisable() throws Exception {
		// The schedule * * * * * ? fires each second, so a log row should appear within the poll
		// below: 50 tries, 100 ms apart, about five seconds.
		long c = row("dbc_table_copy", "trigger_type", "auto", "schedule", "* * * * * ?");
		run("list dbc_table_copy\nselect " + c + "\nop enable");
		for (int i = 0; i < 50 && !run("list dbc_table_copy_log").contains("table_copy=#" + c); i++)
			Thread.sleep(100);
		assertTrue(run("list dbc_table_copy_log").contains("table_copy=#" + c));
		run("list dbc_table_copy\nselect " + c + "\nop disable");
		assertFalse(timer(c));
	}

	@Test
	void pastStartTimeKeepsSchedule() throws Exception {
		// Start time one day (86400000 ms) ago with a daily midnight schedule. Enabling must not
		// fire a missed run, so the trigger has no previous fire time and its next one lies ahead.
		long c = row("dbc_table_copy", "trigger_type", "auto", "schedule", "0 0 0 * * ?", "validated_time", new Date(System.currentTimeMillis() - 86400000));
		run("list dbc_table_copy\nselect " + c + "\nop enable");
		Trigger t = SchedulerRepository.getInstance().lookup("QuartzScheduler").getTriggersOfJob(new JobKey("" + c, "dbc_table_copy")).get(0);
		assertTrue(t.getPreviousFireTime() == null && t.getNextFireTime().after(new Date()), t.toString());
	}

	@Test
	void execute() throws Exception {
		long c = copy("A", 3);
		// Executing opens a log form. After wait and refresh it must show SUCCESS and that table A
		// copied 3 rows.
		String out = run("list dbc_table_copy\nselect " + c + "\nop execute\nwait\nop refresh\nshow");
		assertTrue(out.contains("form dbc_table_copy_log #") && out.contains("SUCCESS") && out.contains("message=A: 3 rows"), out);
		// A RUNNING log row for the plan must block another execution with a tip.
		row("dbc_table_copy_log", "table_copy", c, "state", "RUNNING");
		assertTrue(run("list dbc_table_copy\nselect " + c + "\nop execute").contains("tip: 此数据表复制方案正在执行"));
	}

	@Test
	void showExecutions() {
		// The second log belongs to a new plan, which is expected to get id l + 1; show_executions
		// must list only c's log.
		long c = row("dbc_table_copy"), l = row("dbc_table_copy_log", "table_copy", c);
		row("dbc_table_copy_log", "table_copy", row("dbc_table_copy"));
		String out = run("list dbc_table_copy\nselect " + c + "\nop show_executions");
		assertTrue(out.contains("#" + l + " table_copy=#" + c) && !out.contains("table_copy=#" + (l + 1)), out);
	}

	@Test
	void link() {
		long c = row("dbc_table_copy");
		// The hyperlink must open the plan in VIEW status on a new main tab.
		assertTrue(run("list dbc_table_copy\nlink " + c).contains("form dbc_table_copy #" + c + " VIEW MainNewTabPage"));
	}
}
