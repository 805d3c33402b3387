/*
 * Tests the copy log: cancelling running copies and viewing the jobs behind a run.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TableCopyLogTest extends ShellTest {
	@Test
	void cancel() throws Exception {
		long c = TableCopyListPluginTest.copy("BIG", 100000);
		String l = "list dbc_table_copy\nselect " + c + "\nop execute\n";
		// The first run is cancelled from its log form, and the second from the log list by id c +
		// 3, taken as that run's log id. Three parts after splitting on CANCELLED means two
		// cancelled rows.
		run(l + "op cancel\nwait\n" + l + "list dbc_table_copy_log\nselect " + (c + 3) + "\nop cancel\nwait");
		String out = run("list dbc_table_copy_log");
		assertEquals(3, out.split("state=CANCELLED").length, out);
	}

	@Test
	void viewJobs() {
		long c = row("dbc_table_copy");
		String out = run("list dbc_table_copy\nselect " + c + "\nop execute\nwait\nop view_jobs");
		// Job owner c + 1 is taken to be the id of the run's log row.
		assertTrue(out.contains("isc_job_inst filter [job_owner = " + (c + 1) + "]") && out.contains("job_owner=" + (c + 1)), out);
	}
}
