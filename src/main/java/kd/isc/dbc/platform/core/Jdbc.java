/*
 * Gathers the JDBC steps the jobs share: opening a link without auto-commit, reading table and
 * column names, running one piece of work per task row on a thread pool while saving each result,
 * and copying one table in a single transaction. The copy and comparison jobs call each with work
 * that opens its own connections, while TableCopyJob calls copy directly with a condition and a
 * cancel check.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.misc.StringUtil;

/** JDBC helpers shared by the jobs of this package. */
final class Jdbc {

	/**
	 * One unit of work for a task row; the returned text becomes the row's task_state.
	 */
	interface Work {
		String run(DynamicObject row) throws Exception;
	}

	/** Outside auto-commit, so that fetch sizes take effect. */
	static Connection open(long link) throws SQLException {
		Connection c = ConnectionFactory.getConnection(link);
		c.setAutoCommit(false);
		return c;
	}

	/**
	 * Zero or negative values fall back to def, e.g. a batch_size of 0 gives 1000 in the callers.
	 */
	static int num(DynamicObject o, String field, int def) {
		int n = o.getInt(field);
		return n > 0 ? n : def;
	}

	static List<String> tables(Connection c) throws SQLException {
		List<String> r = new ArrayList<>();
		// Only objects of type TABLE in the connection's own catalog and schema are listed, so
		// views are neither compared nor copied.
		try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				r.add(rs.getString("TABLE_NAME"));
			}
		}
		return r;
	}

	/** The table's column names, upper case. */
	static List<String> columns(Connection c, String table) throws SQLException {
		List<String> r = new ArrayList<>();
		// The where 1=0 query returns no rows but still yields the column metadata.
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select * from " + table + " where 1=0")) {
			ResultSetMetaData m = rs.getMetaData();
			for (int i = 1; i <= m.getColumnCount(); i++) {
				r.add(m.getColumnName(i).toUpperCase());
			}
		}
		return r;
	}

	/** Each row's task_state becomes its work's result (FAILED if it throws), saved; returns the errors. */
	static String each(DynamicObject o, List<DynamicObject> rows, Work w) throws Exception {
		StringBuilder err = new StringBuilder();
		// The pool size comes from max_threads, with one thread when it is unset.
		ExecutorService pool = Executors.newFixedThreadPool(num(o, "max_threads", 1));
		try {
			List<Future<?>> fs = new ArrayList<>();
			for (DynamicObject r : rows) {
				fs.add(pool.submit(() -> {
					String s = "FAILED";
					try {
						s = w.run(r);
					} catch (Exception e) {
						// shutdownNow in the finally block interrupts running work, so an
						// exception raised after shutdown is not reported as an error.
						if (pool.isShutdown()) {
							return null; // cancelled: the row keeps its state
						}
						// Locking on o serialises appends to err and saves of the shared task
						// object across pool threads.
						synchronized (o) {
							err.append(err.length() == 0 ? "" : "; ").append(r.getString("table_name")).append(": ")
									.append(StringUtil.getMessage(e));
						}
					}
					// Each finished row saves the whole task object, so progress is stored while
					// other tables still run.
					synchronized (o) {
						r.set("task_state", s);
						SaveServiceHelper.save(new DynamicObject[] { o });
					}
					return null;
				}));
			}
			for (Future<?> f : fs) {
				// Waits for all rows in order; an interrupt of this thread ends the wait, and the
				// finally block then stops the pool.
				f.get();
			}
		} finally {
			// Interrupts any work still running, which the compare and copy loops turn into
			// InterruptedException.
			pool.shutdownNow();
			pool.awaitTermination(1, TimeUnit.MINUTES); // a cancelled job ends when its reads have stopped
		}
		return err.toString();
	}

	/** In one transaction: delete the target's rows under the condition, insert the source's (if rows). */
	static int copy(Connection s, Connection t, String table, String where, List<Object> args, int batch, boolean rows,
			BooleanSupplier stop) throws Exception {
		// A null condition means the whole table is deleted and copied.
		String w = where == null ? "" : " where " + where;
		int n = 0;
		try {
			// The delete runs on the same target connection that commits later, so the deletion
			// and the inserts commit together.
			try (PreparedStatement d = prepare(t, "delete from " + table + w, args)) {
				d.executeUpdate();
			}
			// When rows is false, the target is only emptied under the condition.
			if (rows) {
				// The statement is prepared outside the resource list so the fetch size can be set
				// before the query runs; try (q; ...) still closes it.
				PreparedStatement q = prepare(s, "select * from " + table + w, args);
				q.setFetchSize(batch);
				// The insert's column list comes from the source result's metadata, so target
				// columns are matched by name, not position.
				try (q; ResultSet rs = q.executeQuery(); PreparedStatement ins = t.prepareStatement(insert(table, rs.getMetaData()))) {
					int k = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						if (Thread.currentThread().isInterrupted() || stop != null && stop.getAsBoolean()) {
							throw new InterruptedException();
						}
						for (int i = 1; i <= k; i++) {
							ins.setObject(i, rs.getObject(i));
						}
						ins.addBatch();
						// A batch is sent every batch rows, e.g. with batch 1000 after rows 1000,
						// 2000 and so on.
						if (++n % batch == 0) {
							ins.executeBatch();
						}
					}
					// Sends what is left, e.g. 500 rows when 2500 rows are read with batch 1000.
					ins.executeBatch();
				}
			}
			t.commit();
		} catch (Exception e) {
			// Any failure or cancellation undoes the delete and all inserts together, because
			// nothing was committed before this point.
			t.rollback();
			throw e;
		}
		// n counts the source rows sent; it stays 0 when rows is false.
		return n;
	}

	private static String insert(String table, ResultSetMetaData m) throws SQLException {
		StringJoiner cols = new StringJoiner(",");
		for (int i = 1; i <= m.getColumnCount(); i++) {
			cols.add(m.getColumnName(i));
		}
		// For example, columns ID, N and V give insert into T (ID,N,V) values (?,?,?).
		return "insert into " + table + " (" + cols + ") values (" + String.join(",", Collections.nCopies(m.getColumnCount(), "?")) + ")";
	}

	private static PreparedStatement prepare(Connection c, String sql, List<Object> args) throws SQLException {
		PreparedStatement p = c.prepareStatement(sql);
		// Arguments bind in order to the ? placeholders, starting at index 1.
		for (int i = 0; i < args.size(); i++) {
			p.setObject(i + 1, args.get(i));
		}
		return p;
	}
}
