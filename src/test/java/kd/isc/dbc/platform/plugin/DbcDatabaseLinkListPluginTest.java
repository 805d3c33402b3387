/*
 * Checks the database link list through the shell. Adding a link goes through a database-type
 * chooser, a row's hyperlink opens an edit form named after the link's type, and both link lists
 * show a licence column.
 */
package kd.isc.dbc.platform.plugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

class DbcDatabaseLinkListPluginTest extends ShellTest {
	/**
	 * Id of a stored mysql link. JUnit runs ShellTest's reset first, so this row is created after
	 * the host is cleared.
	 */
	long m;

	@BeforeEach
	void link() {
		m = row("isc_database_link", "number", "m", "database_type", "mysql");
	}

	@Test
	void addNewThroughChooser() {
		// The first btnok is clicked with no type set, which must give the choose-a-type tip.
		// After PostgreSQL is chosen, a pgsql form opens as ADDNEW with pk 0, and the saved row
		// must appear in the list.
		String out = run("list dbc_database_link\nop add_new\nclick btnok\nset database_type PostgreSQL\nclick btnok\nset number p\nop save\nlist dbc_database_link");
		assertTrue(out.contains("tip: 请选择数据库类型") && out.contains("form isc_database_link_pgsql #0 ADDNEW") && out.contains("number=p database_type=PostgreSQL"), out);
	}

	@Test
	void linkOpensFormOfType() {
		assertTrue(run("list dbc_database_link\nlink " + m).contains("form isc_database_link_mysql #" + m + " EDIT"));
	}

	@Test
	void licenceColumns() {
		// The output is split at the shell's echo of the wait command, so p[0] holds the dbc list
		// and p[1] the isc_database_link list.
		String[] p = run("list dbc_database_link\nwait\nlist isc_database_link").split("> wait");
		assertTrue(p[0].contains("database_type=mysql license_info=未授权"), p[0]);
		assertTrue(p[1].contains("database_type=mysql license_info=未授权"), p[1]);
	}
}
