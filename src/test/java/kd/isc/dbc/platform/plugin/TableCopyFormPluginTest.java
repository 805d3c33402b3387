/*
 * Drives the table copy form through the shell. It checks that an enabled plan cannot be saved or
 * modified, checks the fields on save, and covers F7 table picking. It also covers cron schedules
 * built from start time and interval, and editing a row's filter in the filter form.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TableCopyFormPluginTest extends ShellTest {
	/**
	 * Opens a new plan, adds a tables row and sets its schema; callers append a schema id.
	 */
	static final String T = "open dbc_table_copy\nnew tables\nset tables.schema#0 ";

	@Test
	void save() {
		// Saving while enabled must be refused until the plan is disabled. Answering yes to the
		// prompt disables it, and the list then shows enable=0.
		String out = run(T + row("isc_metadata_schema") + "\nset enable 1\nop save\nop save\nyes\nop save\nlist dbc_table_copy");
		assertTrue(out.contains("禁用后才能保存") && out.contains("已禁用，请再次") && out.contains("enable=0"), out);
	}

	@Test
	void saveChecks() {
		// The first save sees a start time after the expiry time and no rows. The second sees a
		// first row with no table, a connector missing on row 1 and a connector set on row 2, the
		// last row.
		String out = run("open dbc_table_copy\nset validated_time 2025-02-01\nset expired_time 2025-01-01\nop save\nnew tables\nset tables.filter#0 x\nset tables.define_condition#0 y\nnew tables\nset tables.link#1 OR\nop save");
		for (String m : new String[] { "启用时间必须", "对象分录为空", "第一条分录数据表名为空", "第1行的逻辑连接符为空", "第2行的逻辑连接符不为空" })
			assertTrue(out.contains(m), out);
	}

	@Test
	void modifyEnabled() throws Exception {
		// Stored as an auto plan with a daily midnight schedule; op enable below turns it on.
		long c = row("dbc_table_copy", "trigger_type", "auto", "schedule", "0 0 0 * * ?");
		// Modify on an enabled plan asks to disable it first. Yes must report success, leave the
		// form in EDIT and show enable=0 in the list.
		String out = run("list dbc_table_copy\nselect " + c + "\nop enable\nlink " + c + "\nop modify\nyes\nshow\nlist dbc_table_copy");
		assertTrue(out.contains("禁用后才能修改") && out.contains("success: 禁用成功") && out.contains("[EDIT]") && out.contains("enable=0"), out);
		// Disabling through modify must also remove the plan's Quartz job.
		assertFalse(TableCopyListPluginTest.timer(c));
	}

	@Test
	void pickTable() {
		// d is a data source, a is a schema in d's group and b is a schema with no group.
		long d = row("isc_data_source"), a = row("isc_metadata_schema", "group", d), b = row("isc_metadata_schema");
		// F7 before a source database is set only gives a tip. With d set, b must be missing from
		// the list, and a must be accepted as the row's schema.
		String out = run("open dbc_table_copy\nnew tables\nf7 tables.schema#0 " + a + "\nset src_db " + d + "\nset tables.filter#0 x\nf7 tables.schema#0 " + b + "\nf7 tables.schema#0 " + a + "\nshow");
		assertTrue(out.contains("tip: 来源数据库为空") && out.contains("#" + b + " is not in the list") && out.contains("schema=#" + a + "\n"), out);
	}

	@Test
	void schedule() {
		// From start 10:07:03 and interval 10, the cron dialog gets the start time and the derived
		// 3 7/10 * * * ? (second 3, every 10 minutes from minute 7). Closing it with a cron
		// expression sets the schedule.
		String out = run("open dbc_table_copy\nset validated_time 2025-01-01 10:07:03\nset trigger_type auto\nset interval 10\nclick schedule\nclose cron_expr=\"0 * * * * ?\"\nshow");
		assertTrue(out.contains("isc_cron_expression Modal  {\"start_time\"") && out.contains("\"3 7/10 * * * ?\"") && out.contains("schedule=0 * * * * ?"), out);
	}

	@Test
	void cronFromInterval() {
		// 720 minutes gives 3 7 10/12 * * ? (every 12 hours from 10:07:03), and 1440 gives 3 7 10
		// * * ?, once a day. Interval 0 leaves a hand-set schedule as it is.
		String out = run("open dbc_table_copy\nset validated_time 2025-01-01 10:07:03\nset interval 720\nshow\nset interval 1440\nshow\nset schedule x\nset interval 0\nshow");
		assertTrue(out.contains("schedule=3 7 10/12 * * ?") && out.contains("schedule=3 7 10 * * ?") && out.contains("schedule=x"), out);
	}

	@Test
	void editFilter() {
		// The filter cell opens the filter form on the JSON rule. After the value is changed to 2
		// and btnok is clicked, both the old rule and the edited one must appear in the output.
		String out = run(T + row("isc_metadata_schema") + "\nset tables.filter#0 [{column:'ID',compare:'GT',value_fixed:'1'}]\ncell tables.filter#0\nset entryentity.value_fixed#0 2\nclick btnok\nshow");
		assertTrue(out.contains("\"value_fixed\":\"1\"") && out.contains("\"value_fixed\":\"2\""), out);
	}
}
