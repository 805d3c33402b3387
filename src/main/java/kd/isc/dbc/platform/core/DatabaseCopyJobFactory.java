/*
 * Builds a job that loads a copy task and, on its first run, fills its table list with the source
 * tables whose names match an inclusive pattern and no exclusive pattern, each marked READY, then
 * saves the count. Only READY rows are then handed to Jdbc.each, which deletes all target rows of
 * each table and inserts the source's. Tables matching a log pattern only have their target rows
 * deleted.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;

/** Copies the READY tables of a copy task from the source to the target: DONE or FAILED. */
public class DatabaseCopyJobFactory implements DatabaseJobFactory {

	@Override
	public Job newJob(long id, String title) {
		return new Job(id, title) {
			@Override
			public void run() throws Exception {
				DynamicObject o = BusinessDataServiceHelper.loadSingle(getOwnerId(), "dbc_database_copy");
				DynamicObjectCollection rows = o.getDynamicObjectCollection("tables");
				long src = o.getLong("src_db_id"), tar = o.getLong("tar_db_id");
				if (rows.isEmpty()) {
					// An empty inclusive list matches nothing, so no table is taken unless at
					// least one inclusive pattern is given.
					List<Pattern> in = patterns(o, "inclusive_tab_patterns"), ex = patterns(o, "exclusive_tab_patterns");
					try (Connection c = Jdbc.open(src)) {
						for (String t : Jdbc.tables(c)) {
							if (matches(in, t) && !matches(ex, t)) {
								DynamicObject r = rows.addNew();
								r.set("table_name", t);
								r.set("task_state", "READY");
							}
						}
					}
					o.set("table_count", rows.size());
					SaveServiceHelper.save(new DynamicObject[] { o });
				}
				List<Pattern> logs = patterns(o, "log_tab_patterns");
				int batch = Jdbc.num(o, "batch_size", 1000);
				// Rows already DONE or FAILED are skipped, so a rerun handles only the tables
				// still READY.
				List<DynamicObject> ready = rows.stream().filter(r -> "READY".equals(r.getString("task_state"))).toList();
				setMessage(Jdbc.each(o, ready, r -> {
					String t = r.getString("table_name");
					try (Connection s = Jdbc.open(src); Connection c = Jdbc.open(tar)) {
						// A null condition with no arguments copies the whole table; the rows flag
						// is false for log tables.
						Jdbc.copy(s, c, t, null, Collections.emptyList(), batch, !matches(logs, t), null);
					}
					return "DONE";
				}));
			}
		};
	}

	/** One regular expression per line; blank lines and lines beginning with // are skipped. */
	private static List<Pattern> patterns(DynamicObject o, String field) {
		List<Pattern> r = new ArrayList<>();
		String text = o.getString(field);
		// \R splits on any line break, so text saved with CRLF still gives one pattern per line.
		for (String line : text == null ? new String[0] : text.split("\\R")) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("//")) {
				// Patterns ignore case and must match the whole name, e.g. a_. matches A_1 but not
				// A_12.
				r.add(Pattern.compile(line, Pattern.CASE_INSENSITIVE));
			}
		}
		return r;
	}

	private static boolean matches(List<Pattern> patterns, String name) {
		for (Pattern p : patterns) {
			if (p.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}
}
