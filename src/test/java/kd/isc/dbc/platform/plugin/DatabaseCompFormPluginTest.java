/*
 * Drives the comparison form through the shell commands of ShellTest and checks its text output
 * for saving, starting a comparison, cancelling, listing jobs, making a copy task and opening a
 * link. Its busy and save helpers are shared with the copy form test. They keep a job of a record
 * running so that the later save meets a running job.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;

class DatabaseCompFormPluginTest extends ShellTest {
	/** Submits a job of the owner that sleeps until cancelled. */
	static void busy(long owner) {
		JobEngine.submit(new Job(owner, "j") {
			public void run() throws Exception {
				// Sleeps long enough to still be running when the test acts; the cancel test
				// expects it to end as CANCELLED.
				Thread.sleep(60000);
			}
		});
	}

	/** Saves a blank record, then again while its job runs. */
	static String save(ShellTest t, String form) {
		long c = row(form);
		String out = t.run("open " + form + " " + c + "\nop save\nshow");
		// The job starts only after the first save, so only the second save meets a running job.
		busy(c);
		return out + t.run("op save");
	}

	@Test
	void saveNumbersAndRefusesWhileJobRuns() {
		String out = save(this, "dbc_database_comp") + run("op start_comp");
		// Expects an eight-character number from the first save, then the tip text and the
		// cancellation of both the second save and start_comp.
		assertTrue(out.matches("(?s).*saved #.*number=\\w{8} .*上次提交的任务尚未结束.*save cancelled.*start_comp cancelled.*"), out);
	}

	@Test
	void startCompMarksSameAndDiff() throws Exception {
		long s = h2("s1", "create table A(ID INT)", "insert into A values (1)", "create table B(ID INT)", "insert into B values (1)");
		long t = h2("t1", "create table A(ID INT)", "insert into A values (1)", "create table B(ID INT)");
		String out = run("open dbc_database_comp\nset src_db " + s + "\nset tar_db " + t + "\nop start_comp\nwait\nop refresh\nshow");
		// A has one row on both sides, while B has a row only in the source.
		assertTrue(out.contains("table_name=A task_state=SAME") && out.contains("table_name=B task_state=DIFF"), out);
	}

	@Test
	void cancelStopsTheJobs() {
		long c = row("dbc_database_comp");
		busy(c);
		String out = run("open dbc_database_comp " + c + "\nop cancel\nwait\nlist isc_job_inst");
		assertTrue(out.contains("state=CANCELLED"), out);
	}

	@Test
	void viewJobsListsTheOwnersJobs() {
		long c = row("dbc_database_comp");
		busy(c);
		String out = run("open dbc_database_comp " + c + "\nop view_jobs");
		assertTrue(out.contains("of isc_job_inst filter [job_owner = " + c + "]") && out.contains("title=j"), out);
	}

	@Test
	void createCopyJobTakesDiffTablesOnce() {
		// create_copy_job runs twice, the second time after A was set to DIFF. The output must end
		// with B READY and never show A READY.
		String out = run("""
				open dbc_database_comp
				new tables
				set tables.table_name#0 A
				set tables.task_state#0 SAME
				new tables
				set tables.table_name#1 B
				set tables.task_state#1 DIFF
				op save
				op create_copy_job
				close
				set tables.task_state#0 DIFF
				op save
				op create_copy_job
				show""");
		assertTrue(out.endsWith("table_name=B task_state=READY\n") && !out.contains("A task_state=READY"), out);
	}

	@Test
	void detailOpensTheLinksFormForItsType() {
		long l = row("isc_database_link", "database_type", "mysql");
		String out = run("open dbc_database_comp\nset src_db " + l + "\ndetail src_db");
		// A link of type mysql opens the form whose name ends in that type, in view mode as a
		// modal.
		assertTrue(out.endsWith("form isc_database_link_mysql #" + l + " VIEW Modal\n"), out);
	}
}
