/*
 * Drives the database form through ShellTest. It covers values passed on open, changing the chosen
 * link with a confirm when the type changes, filling the connection type on save, and the save
 * checks for a missing link, blank fields and duplicates.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

class DbcDatabaseFormPluginTest extends ShellTest {
	long l;

	@BeforeEach
	void link() {
		// Each test starts with a saved UserDefineDbDriver link.
		l = row("isc_database_link", "number", "u", "database_type", "UserDefineDbDriver");
	}

	@Test
	void openWithCallerValues() {
		String out = run("open dbc_database dblink=" + l + " number=N name=X connection_type=UserDefineDbDriver isv=kd\nshow");
		assertTrue(out.contains("#0 number=N name=X dblink=#" + l + " connection_type=UserDefineDbDriver isv=kd"), out);
	}

	@Test
	void chooseLink() {
		long m = row("isc_database_link", "number", "m", "database_type", "mysql");
		// Switching to a link of another type asks for confirmation. yes takes the new link and
		// its type; no leaves the type at mysql and shows no link.
		String out = run("open dbc_database\nset dblink " + l + "\nset dblink " + m + "\nyes\nshow\nset dblink " + l + "\nno\nshow");
		assertTrue(out.contains("combo connection_type: [UserDefineDbDriver (UserDefineDbDriver)]"), out);
		assertTrue(out.contains("confirm: 警告：当前选择的连接类型[MySQL]与上次的[UserDefineDbDriver]不一致"), out);
		assertTrue(out.contains("combo connection_type: [mysql (MySQL)]\n> show\n  #0 dblink=#" + m + " connection_type=mysql"), out);
		assertTrue(out.contains("> no\n> show\n  #0 connection_type=mysql [ADDNEW]"), out);
	}

	@Test
	void saveFillsBlankType() {
		String out = run("open dbc_database dblink=" + l + " number=N name=X\nop save\nshow");
		assertTrue(out.contains("saved #") && out.contains("connection_type=UserDefineDbDriver"), out);
	}

	@Test
	void saveChecks() {
		// A data source numbered D and named DD makes the next two saves duplicates, one by number
		// and one by name.
		row("isc_data_source", "number", "D", "name", "DD");
		String out = run("open dbc_database\nop save");
		assertTrue(out.contains("tip: 请选择数据库连接。") && out.contains("tip: 编码与名称不能为空，请填写。"), out);
		String dup = "tip: 已存在相同名称或编码的数据库。";
		assertTrue(run("set dblink " + l + "\nset number D\nset name Y\nop save").contains(dup));
		assertTrue(run("set number Z\nset name DD\nop save").contains(dup));
		out = run("set name Y\nop save\nop save");
		// Splitting on saved # gives three pieces, so both saves succeed.
		assertEquals(3, out.split("saved #").length, out);
	}
}
