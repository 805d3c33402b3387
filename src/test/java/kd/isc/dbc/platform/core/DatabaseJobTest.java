/*
 * Runs the comparison and copy jobs end to end against named in-memory H2 databases reached
 * through saved database links, then reads the stored task rows back as a map from table name to
 * task_state. It checks the comparison results for same and differing tables. It checks that
 * cancelling a long comparison leaves its row without a state. It also checks that pattern
 * selection, log tables and the saved table count work for copies.
 */
package kd.isc.dbc.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;

class DatabaseJobTest {

	@Test
	void comparisonTellsSameFromDiff() throws Exception {
		// Source EQ_T matches the target's rows despite a different column order, insertion order
		// and numeric scale. ROW_T differs by value, MISS_T exists only here, and COL_T differs by
		// one column name.
		sql("cs", "create table EQ_T(ID INT, V DECIMAL(10,2), S VARCHAR(9))", "insert into EQ_T values (2, null, 'b'), (1, 1.50, 'a')",
				"create table ROW_T(ID INT)", "insert into ROW_T values (1)", "create table MISS_T(ID INT)",
				"create table COL_T(ID INT, A INT)");
		// The target's EQ_T uses BIGINT and DECIMAL(12,4), so SAME relies on numbers being
		// compared by value.
		sql("ct", "create table EQ_T(S VARCHAR(9), ID BIGINT, V DECIMAL(12,4))", "insert into EQ_T values ('a', 1, 1.5), ('b', 2, null)",
				"create table ROW_T(ID INT)", "insert into ROW_T values (2)", "create table COL_T(ID INT, B INT)");
		DynamicObject o = task("dbc_database_comp", "cs", "ct");
		// Two threads, so the four tables are compared concurrently.
		o.set("max_threads", 2);
		assertEquals(Map.of("COL_T", "DIFF", "EQ_T", "SAME", "MISS_T", "DIFF", "ROW_T", "DIFF"),
				states(new DatabaseCompJobFactory(), o));
	}

	@Test
	void cancelledComparisonStopsAndLeavesRowBlank() throws Exception {
		for (String db : new String[] { "ks", "kt" }) {
			// 100000 rows in each database make the sorted read long enough to cancel while it
			// runs.
			sql(db, "create table BIG_T as select x as ID from system_range(1, 100000)");
		}
		DynamicObject o = task("dbc_database_comp", "ks", "kt");
		SaveServiceHelper.save(new DynamicObject[] { o });
		long job = JobEngine.submit(new DatabaseCompJobFactory().newJob((Long) o.getPkValue(), "test"));
		try (Connection c = DriverManager.getConnection(url("kt")); Statement s = c.createStatement()) {
			// Counts other sessions on the target running a query with order by, which shows that
			// the comparison's read has begun.
			String reading = "select count(*) from information_schema.sessions where session_id <> session_id() and executing_statement like '%order by%'";
			// Polls until such a session is seen, for at most 100000 checks.
			for (int i = 0; i < 100000 && !(s.executeQuery(reading).next() && s.getResultSet().getInt(1) > 0); i++)
				;
		}
		JobEngine.cancel(job);
		JobEngine.awaitAll();
		// The cancelled row keeps a null task_state, because the work's exception comes after the
		// pool is shut down and the row is not saved.
		assertEquals(Collections.singletonMap("BIG_T", null), states(o));
	}

	@Test
	void copyTakesPatternedTablesAndKeepsNoLogRows() throws Exception {
		for (String t : new String[] { "A_1", "A_2", "B_1", "LOG_X" }) {
			sql("ps", "create table " + t + "(ID INT, N VARCHAR(9))", "insert into " + t + " values (1, 'x'), (2, null)");
			sql("pt", "create table " + t + "(ID INT, N VARCHAR(9))", "insert into " + t + " values (9, 'old')");
		}
		DynamicObject o = task("dbc_database_copy", "ps", "pt");
		o.set("batch_size", 1);
		// Tracing the inclusive lines: the // line and the blank line are skipped, a_. matches A_1
		// and A_2 but not B_1, and the trimmed log_.* matches LOG_X.
		o.set("inclusive_tab_patterns", "// (A and log tables\n\na_.\n  log_.*  ");
		// Exclusive lines: A matches only a table named exactly A, //A_1 is skipped, and a_2
		// removes A_2, leaving A_1 and LOG_X.
		o.set("exclusive_tab_patterns", "A\n\n//A_1\na_2");
		o.set("log_tab_patterns", "log_.*");
		// A task without patterns takes no tables, since an empty inclusive list matches nothing.
		assertEquals(Map.of(), states(new DatabaseCopyJobFactory(), task("dbc_database_copy", "ps", "pt")));
		assertEquals(Map.of("A_1", "DONE", "LOG_X", "DONE"), states(new DatabaseCopyJobFactory(), o));
		// The saved table_count equals the two selected tables.
		assertEquals(2, BusinessDataServiceHelper.loadSingle(o.getPkValue(), "dbc_database_copy").getInt("table_count"));
		// A_1's target row 9 is replaced by the source rows; batch_size 1 sends each row as its
		// own batch.
		assertEquals("1 x;2 null;", rows("A_1"));
		// LOG_X matches the log pattern, so its target rows are deleted and none are copied.
		assertEquals("", rows("LOG_X"));
		// A_2 was excluded, so its target row stays.
		assertEquals("9 old;", rows("A_2"));
	}

	private static DynamicObject task(String entity, String src, String tar) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("src_db", link(src));
		o.set("tar_db", link(tar));
		return o;
	}

	private static Map<String, String> states(DatabaseJobFactory f, DynamicObject o) {
		SaveServiceHelper.save(new DynamicObject[] { o });
		JobEngine.submit(f.newJob((Long) o.getPkValue(), "test"));
		JobEngine.awaitAll();
		// The task is reloaded by id, so the map reflects what the job saved.
		return states(o);
	}

	private static Map<String, String> states(DynamicObject o) {
		Map<String, String> r = new TreeMap<>();
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName())
				.getDynamicObjectCollection("tables")) {
			r.put(row.getString("table_name"), row.getString("task_state"));
		}
		return r;
	}

	private static DynamicObject link(String db) {
		DynamicObject l = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		l.set("database_type", "UserDefineDbDriver");
		l.set("url", url(db));
		SaveServiceHelper.save(new DynamicObject[] { l });
		return l;
	}

	private static String url(String db) {
		// DB_CLOSE_DELAY=-1 keeps each named in-memory database alive after its last connection
		// closes, so the tables made here are still there when the job connects.
		return "jdbc:h2:mem:core_" + db + ";DB_CLOSE_DELAY=-1";
	}

	private static void sql(String db, String... sqls) throws SQLException {
		try (Connection c = DriverManager.getConnection(url(db)); Statement s = c.createStatement()) {
			for (String q : sqls) {
				s.execute(q);
			}
		}
	}

	private static String rows(String table) throws SQLException {
		StringBuilder b = new StringBuilder();
		try (Connection c = DriverManager.getConnection(url("pt"));
				ResultSet rs = c.createStatement().executeQuery("select * from " + table + " order by 1")) {
			while (rs.next()) {
				// Each row is printed as its first two columns, e.g. 1 x; for ID 1 and N x.
				b.append(rs.getObject(1)).append(' ').append(rs.getObject(2)).append(';');
			}
		}
		return b.toString();
	}
}
