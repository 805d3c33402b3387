/*
 * Drives the copy form through ShellTest. It checks that a save is refused while a job of the
 * record runs and that start_copy copies only READY rows.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DatabaseCopyFormPluginTest extends ShellTest {
	@Test
	void saveNumbersAndRefusesWhileJobRuns() {
		String out = DatabaseCompFormPluginTest.save(this, "dbc_database_copy");
		// The same refusal as on the comparison form, without a start operation.
		assertTrue(out.matches("(?s).*saved #.*number=\\w{8} .*上次提交的任务尚未结束.*save cancelled.*"), out);
	}

	@Test
	void startCopyCopiesReadyTables() throws Exception {
		long s = h2("cs8", "create table A(ID INT)", "insert into A values (1),(2)", "create table B(ID INT)", "insert into B values (1)");
		long t = h2("ct8", "create table A(ID INT)", "insert into A values (3)", "create table B(ID INT)");
		// Row A is READY and row B has no state, so only A is copied.
		String out = run("open dbc_database_copy\nset src_db " + s + "\nset tar_db " + t
				+ "\nnew tables\nset tables.table_name#0 A\nset tables.task_state#0 READY\nnew tables\nset tables.table_name#1 B\nop start_copy\nwait\nop refresh\nshow");
		assertTrue(out.contains("table_name=A task_state=DONE"), out);
		ResultSet r = DriverManager.getConnection("jdbc:h2:mem:ct8").createStatement()
				.executeQuery("select listagg(ID) within group(order by ID), (select count(*) from B) from A");
		r.next();
		// Target A now holds the source's 1 and 2 instead of 3, and B stays empty because its row
		// was not READY.
		assertEquals("1,2 0", r.getString(1) + " " + r.getInt(2));
	}
}
