/*
 * Exercises the database list's operations through the shell: adding and opening rows, batch
 * metadata sync, viewing sync logs and viewing metadata. Before each test two data sources are
 * stored: D1 with a link row and D2 without one. Jobs submitted to JobEngine with a data source as
 * owner serve as sync runs.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

import kd.isc.iscb.platform.core.job.*;

class DbcDatabaseListPluginTest extends ShellTest {
	long d, e;

	@BeforeEach
	void rows() {
		d = row("isc_data_source", "number", "D1", "name", "DD", "dblink", row("isc_database_link", "number", "m"));
		e = row("isc_data_source", "number", "D2", "name", "EE");
	}

	/**
	 * Submits a job owned by the given row that only sleeps for ms milliseconds, so 60000 keeps it
	 * running and 0 lets it end at once; returns the job id.
	 */
	static long job(long owner, long ms) {
		return JobEngine.submit(new Job(owner, "s") {
			public void run() throws Exception {
				Thread.sleep(ms);
			}
		});
	}

	@Test
	void addNew() {
		assertTrue(run("list dbc_database\nop add_new").contains("form dbc_database #0 ADDNEW"));
	}

	@Test
	void linkOpensForm() {
		assertTrue(run("list dbc_database\nlink " + d).contains("form dbc_database #" + d + " EDIT"));
	}

	@Test
	void syncMetaList() {
		// While this minute-long job owned by D2 runs, syncing D2 alone must open that job's
		// instance in VIEW.
		long j = job(e, 60000);
		// Selecting both rows must be refused with a one-database message. D1 gets a confirmation,
		// and answering yes fails because its link has no licence.
		String out = run("list dbc_database\nselect " + d + " " + e + "\nop syncmetalist\nselect " + e
				+ "\nop syncmetalist\nclose\nselect " + d + "\nop syncmetalist\nyes");
		assertTrue(out.contains("message: 批量同步元数据只能选择一个数据库。"), out);
		assertTrue(out.contains("form isc_job_inst #" + j + " VIEW"), out);
		assertTrue(out.contains("confirm: 批量同步将同步"), out);
		assertTrue(out.contains("error: 数据库“DD(D1)”的数据库连接没有许可。"), out);
		// Clearing the jobs lets D2 reach its own check, which fails because D2 has no database
		// link; the list form is still open from the first run.
		JobEngine.reset();
		out = run("select " + e + "\nop syncmetalist\nyes");
		assertTrue(out.contains("error: 数据库“EE(D2)”没有配置数据库连接。"), out);
	}

	@Test
	void viewSyncLog() {
		String out = run("list dbc_database\nselect " + d + " " + e + "\nop view_sync_log\nselect " + d + "\nop view_sync_log");
		assertTrue(out.contains("message: 查看同步日志只能选择一个数据库。") && out.contains("tip: 暂无同步日志。"), out);
		// Before any job exists the view gives the no-sync-log tip. With two finished jobs for D1,
		// it must open the first one, j.
		long j = job(d, 0);
		job(d, 0);
		assertTrue(run("wait\nop view_sync_log").contains("form isc_job_inst #" + j + " VIEW"));
	}

	@Test
	void viewMetaList() {
		String out = run("list dbc_database\nselect " + d + " " + e + "\nop viewmetalist");
		// Both selected ids must reach the metadata tree list as the group filter and as the tree
		// filter, in selection order.
		assertTrue(out.contains("form bos_templatetreelist of isc_metadata_schema filter [group in [" + d + ", " + e + "]] tree [id in [" + d + ", " + e + "]]"), out);
	}
}
