/*
 * Runs one execution of a table copy: loads the log, then its table copy, and copies each table
 * row in seq order with Jdbc.copy. Each copy deletes the target rows under the row's condition and
 * inserts the source rows under the same condition. The cancel signal keyed by the log id is
 * checked between tables and, through the stop supplier, between rows. In every case the log's
 * state, message and end time are saved and the signal is cleared. The outcome is SUCCESS,
 * CANCELLED with the tables done so far, or FAILED with the error.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/** Runs one execution (a dbc_table_copy_log) of a table copy; the owner is the log's id. */
public class TableCopyJob extends Job {
	/**
	 * Maps each filter compare code to its SQL operator; a code missing here makes where throw.
	 */
	private static final Map<String, String> OPS = Map.of("EQ", "=", "NE", "<>", "GT", ">", "GE", ">=", "LT", "<", "LE", "<=",
			"LIKE", "like", "IS_NULL", "is null", "IS_NOT_NULL", "is not null");

	public TableCopyJob(long logId, String title) {
		super(logId, title);
	}

	@Override
	public void run() throws Exception {
		String signal = String.valueOf(getOwnerId());
		DynamicObject log = BusinessDataServiceHelper.loadSingle(getOwnerId(), "dbc_table_copy_log");
		StringBuilder done = new StringBuilder();
		// FAILED is the starting state, so the finally block saves FAILED when something other
		// than an Exception escapes.
		String state = "FAILED", message = null;
		try {
			DynamicObject tc = BusinessDataServiceHelper.loadSingle(log.get("table_copy_id"), "dbc_table_copy");
			List<DynamicObject> rows = new ArrayList<>(tc.getDynamicObjectCollection("tables"));
			// Rows run by seq ascending, e.g. seq 1 before seq 2, whatever their stored order.
			rows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
			// Both connections serve every table. Each Jdbc.copy commits or rolls back only its
			// own table, so tables already done stay copied when a later one fails.
			try (Connection s = Jdbc.open(tc.getDynamicObject("src_db").getLong("dblink_id"));
					Connection t = Jdbc.open(tc.getDynamicObject("tar_db").getLong("dblink_id"))) {
				for (DynamicObject r : rows) {
					if (SignalManager.hasCancelSignal(signal)) {
						throw new InterruptedException();
					}
					// Rows without a chosen schema are skipped and add nothing to the message.
					if (r.getDynamicObject("schema") == null) {
						continue;
					}
					String table = r.getDynamicObject("schema").getString("number");
					List<Object> args = new ArrayList<>();
					String where = where(r.getString("filter"), r.getString("define_condition"), r.getString("link"), args);
					// The batch size is fixed at 1000 here, and source rows are always inserted.
					int n = Jdbc.copy(s, t, table, where, args, 1000, true, () -> SignalManager.hasCancelSignal(signal));
					done.append(done.length() == 0 ? "" : "; ").append(table).append(": ").append(n).append(" rows");
				}
			}
			state = "SUCCESS";
			message = done.toString();
			setMessage(message);
		} catch (Exception e) {
			// A failure counts as a cancellation when it is an interruption, the thread is
			// interrupted, or a cancel signal is present. For example, an SQL error raised after a
			// cancel is recorded as CANCELLED.
			boolean cancelled = e instanceof InterruptedException || Thread.currentThread().isInterrupted()
					|| SignalManager.hasCancelSignal(signal);
			state = cancelled ? "CANCELLED" : "FAILED";
			message = cancelled ? done.toString() : StringUtil.getMessage(e);
			// Cancellations are rethrown as a fresh InterruptedException; other errors are
			// rethrown unchanged.
			throw cancelled ? new InterruptedException() : e;
		} finally {
			log.set("state", state);
			log.set("message", message);
			log.set("end_time", new Timestamp(System.currentTimeMillis()));
			SaveServiceHelper.save(new DynamicObject[] { log });
			SignalManager.clear(signal);
		}
	}

	/** A table row's filter (JSON rows) as SQL, its values added to args, joined with define by link. */
	static String where(String filter, String define, String link, List<Object> args) {
		StringBuilder b = new StringBuilder();
		// A null or empty filter gives no rows, so the filter part stays empty.
		JSONArray rows = StringUtil.isEmpty(filter) ? new JSONArray() : JSON.parseArray(filter);
		String join = null;
		for (int i = 0; i < rows.size(); i++) {
			JSONObject j = rows.getJSONObject(i);
			String compare = j.getString("compare");
			// String.valueOf turns a missing compare into the text null, which has no entry and is
			// rejected like any unknown code.
			String op = OPS.get(String.valueOf(compare));
			if (op == null) {
				throw new IscBizException(ResManager.loadKDString("不支持的比较符：", "TableCopyJob_0", "isc-dbc-platform-plugin",
						new Object[0]) + compare);
			}
			// A row's link joins it to the next row, so the last row's link is never used; a blank
			// link means AND.
			if (join != null) {
				b.append(' ').append(join).append(' ');
			}
			// Brackets and column names go into the SQL as written; only values are bound.
			b.append(text(j, "left_bracket")).append(j.getString("column")).append(' ').append(op);
			// is null and is not null take no value, so they add no placeholder and no argument.
			if (!op.startsWith("is")) {
				b.append(" ?");
				args.add(j.getString("value_fixed"));
			}
			b.append(text(j, "right_bracket"));
			join = StringUtil.isEmpty(j.getString("link")) ? "AND" : j.getString("link");
		}
		String f = b.toString();
		if (StringUtil.isEmpty(define)) {
			return f.isEmpty() ? null : f;
		}
		// For example, filter A = ? with define D > 0 and link OR gives (A = ?) OR (D > 0). With
		// no filter, define is returned alone and adds nothing to args.
		return f.isEmpty() ? define : "(" + f + ") " + (StringUtil.isEmpty(link) ? "AND" : link) + " (" + define + ")";
	}

	/**
	 * A missing bracket gives an empty string.
	 */
	private static String text(JSONObject j, String key) {
		return Objects.toString(j.getString(key), "").trim();
	}
}
