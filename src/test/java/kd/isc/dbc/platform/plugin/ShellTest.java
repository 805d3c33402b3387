package kd.isc.dbc.platform.plugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;

import host.Host;
import host.Shell;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Drives the plug-ins through the host shell's own classes and returns what the view showed. */
abstract class ShellTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeEach
	void resetHost() {
		Host.reset();
		Host.out = new PrintStream(out, true, StandardCharsets.UTF_8);
	}

	/** Runs shell commands, one a line, and returns their output. */
	String run(String commands) {
		out.reset();
		commands.lines().forEach(Shell::exec);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Stores a row of the entity from field, value pairs and returns its id. */
	static long row(String entity, Object... fieldValues) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			o.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return (Long) o.getPkValue();
	}

	/** Creates an H2 database in memory with the statements, and a link to it; returns the link's id. */
	static long h2(String name, String... sql) throws Exception {
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try (Statement s = DriverManager.getConnection(url).createStatement()) {
			s.execute("drop all objects");
			for (String q : sql) {
				s.execute(q);
			}
		}
		return row("isc_database_link", "number", name, "name", name, "database_type", "UserDefineDbDriver", "url", url);
	}
}
