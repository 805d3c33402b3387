/*
 * Tests the table filter form: loading a row's saved rule, clearing values for null compares, row
 * and bracket checks on OK, and column and value pickers filled from an H2 table's metadata.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TableFilterFormPluginTest extends ShellTest {
	/**
	 * Opens the filter form with id=5 and adds one condition row; selectors swaps the 5 for a real
	 * schema id.
	 */
	static final String F = "open dbc_table_filter id=5\nnew entryentity\n";

	@Test
	void open() {
		String out = run(TableCopyFormPluginTest.T + row("isc_metadata_schema") + "\nset tables.filter#0 [{column:'ID',compare:'GT'}]\nop save\ncell tables.filter#0\nshow\nopen dbc_table_filter");
		// The saved rule must load as row 0 in EDIT. Opening the form with no id gives the
		// missing-metadata-id tip.
		assertTrue(out.contains("[EDIT]\n  entryentity#0 column=ID compare=GT") && out.contains("tip: 缺少元数据id"), out);
	}

	@Test
	void nullCompareClearsValue() {
		String out = run(F + "set entryentity.value_fixed#0 5\nset entryentity.compare#0 IS_NULL\nshow");
		// IS_NULL must drop the fixed value 5, so the row's line ends at compare.
		assertTrue(out.contains(" compare=IS_NULL\n"), out);
	}

	@Test
	void okAndClose() {
		String out = run(TableCopyFormPluginTest.T + row("isc_metadata_schema") + "\ncell tables.filter#0\nnew entryentity\nclick btnok\nset entryentity.column#0 ID\nset entryentity.compare#0 IS_NULL\nclose\nshow");
		// OK on an empty row gives the row-1 empty-field message. After close, the table row's
		// line must still end with its schema.
		assertTrue(out.contains("第1行：“条件字段”或者“比较方式“为空") && out.matches("(?s).*schema=#\\d+\n"), out);
	}

	@Test
	void rowAndBracketChecks() {
		// OK must fail for EQ with no value, IS_NULL with a value, a lone ), and (( with ). ((
		// with )) passes and closes the form; three parts means the bracket message appeared
		// twice.
		String out = run(F + "set entryentity.column#0 ID\nset entryentity.compare#0 EQ\nclick btnok\nset entryentity.compare#0 IS_NULL\nset entryentity.value_fixed#0 1\nclick btnok\nset entryentity.value_fixed#0\nset entryentity.right_bracket#0 )\nclick btnok\nset entryentity.left_bracket#0 ((\nclick btnok\nset entryentity.right_bracket#0 ))\nclick btnok");
		assertTrue(out.contains("未填写“固定比较值”") && out.contains("不允许填写") && out.split("括号未正确匹配").length == 3 && out.endsWith("closed dbc_table_filter\n"), out);
	}

	@Test
	void selectors() throws Exception {
		long s = row("isc_metadata_schema", "number", "T", "group", row("isc_data_source", "dblink", h2("tf", "create table T(ID INT, AMOUNT INT)")));
		// Double-clicking the column opens a property picker in which row 1 is AMOUNT.
		// Double-clicking the value opens an editor whose expression X is taken back.
		String out = run(F.replace("5", "" + s) + "dbl entryentity.column#0\ndbl properties.number#1\ndbl entryentity.value_fixed#0\nset expression X\nclick btnok\nshow");
		assertTrue(out.contains("properties#1 seq=2 number=AMOUNT") && out.contains("column=AMOUNT value_fixed=X\n"), out);
		// In VIEW status the column double-click must open no isc_meta form.
		assertFalse(run(F.replace("5", "5 billStatus=VIEW") + "dbl entryentity.column#0").contains("isc_meta"));
	}
}
