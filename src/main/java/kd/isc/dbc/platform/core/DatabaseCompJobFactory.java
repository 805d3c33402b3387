/*
 * Builds a job that loads a comparison task, fills its table list from the source database on the
 * first run, and then compares every listed table with the target through Jdbc.each, which stores
 * each table's result as its task_state. A table is DIFF in three cases: the target has no table
 * of that name ignoring case, the two column-name sets differ, or the two tables differ in any row
 * or value. For the row check, both tables are read with the same column list and sorted by every
 * column.
 */
package kd.isc.dbc.platform.core;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;

/** Compares each table of the source with the target: SAME, DIFF, or FAILED when reading fails. */
public class DatabaseCompJobFactory implements DatabaseJobFactory {

	@Override
	public Job newJob(long id, String title) {
		return new Job(id, title) {
			@Override
			public void run() throws Exception {
				DynamicObject o = BusinessDataServiceHelper.loadSingle(getOwnerId(), "dbc_database_comp");
				DynamicObjectCollection rows = o.getDynamicObjectCollection("tables");
				long src = o.getLong("src_db_id"), tar = o.getLong("tar_db_id");
				List<String> tarTables;
				// These connections are used only to list tables. Each comparison below opens its
				// own pair, because Jdbc.each may run several comparisons on separate threads.
				try (Connection s = Jdbc.open(src); Connection t = Jdbc.open(tar)) {
					// The list is filled and saved only when empty, so a rerun compares the same
					// rows as before.
					if (rows.isEmpty()) {
						for (String n : Jdbc.tables(s)) {
							rows.addNew().set("table_name", n);
						}
						SaveServiceHelper.save(new DynamicObject[] { o });
					}
					// The target table names are read once here and shared by every comparison.
					tarTables = Jdbc.tables(t);
				}
				// batch_size serves as the JDBC fetch size for both reads; zero or less gives
				// 1000.
				int fetch = Jdbc.num(o, "batch_size", 1000);
				setMessage(Jdbc.each(o, rows, r -> {
					try (Connection s = Jdbc.open(src); Connection t = Jdbc.open(tar)) {
						return compare(s, t, r.getString("table_name"), tarTables, fetch);
					}
				}));
			}
		};
	}

	private static String compare(Connection s, Connection t, String table, List<String> tarTables, int fetch)
			throws SQLException, InterruptedException {
		// Matching ignores case, e.g. source ORDERS matches target orders, and the target's own
		// spelling is kept for its query.
		String other = tarTables.stream().filter(table::equalsIgnoreCase).findFirst().orElse(null);
		if (other == null) {
			return "DIFF";
		}
		List<String> cols = Jdbc.columns(s, table);
		// Columns are compared as sets, so column order may differ between the databases.
		if (!new HashSet<>(cols).equals(new HashSet<>(Jdbc.columns(t, other)))) {
			return "DIFF";
		}
		// Both queries list columns in the source's order and sort by all of them, so rows pair up
		// by position even when the tables store them in different orders.
		String c = String.join(",", cols);
		try (Statement x = s.createStatement(); Statement y = t.createStatement()) {
			x.setFetchSize(fetch);
			y.setFetchSize(fetch);
			ResultSet a = x.executeQuery("select " + c + " from " + table + " order by " + c);
			ResultSet b = y.executeQuery("select " + c + " from " + other + " order by " + c);
			while (true) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				boolean more = a.next();
				// One side ran out of rows before the other, so the row counts differ.
				if (more != b.next()) {
					return "DIFF";
				}
				if (!more) {
					return "SAME";
				}
				for (int i = 1; i <= cols.size(); i++) {
					// Each value is normalised before comparing, e.g. DECIMAL 1.50 and 1.5000 both
					// become 1.5.
					if (!Objects.equals(norm(a.getObject(i)), norm(b.getObject(i)))) {
						return "DIFF";
					}
				}
			}
		}
	}

	/** Numbers of any type compare by value; binary values by content. */
	private static Object norm(Object v) {
		if (v instanceof Number) {
			// Going through the text form puts every numeric type on one scale, e.g. INT 1 and
			// BIGINT 1 both give 1.
			return new BigDecimal(v.toString()).stripTrailingZeros();
		}
		// ByteBuffer equality compares the remaining bytes, whereas byte[] equality compares
		// identity.
		return v instanceof byte[] ? ByteBuffer.wrap((byte[]) v) : v;
	}
}
