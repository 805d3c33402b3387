// Stand-in for the integration base (kd.isc.iscb): the link edit form of each database type.
package kd.isc.iscb.platform.core.connector;

public class DatabaseType {
	public static String getForm(String type) {
		String s = switch (String.valueOf(type)) {
		case "mysql" -> "mysql";
		case "oracle" -> "oracle";
		case "sqlserver" -> "mssql";
		case "PostgreSQL" -> "pgsql";
		case "db_proxy" -> "dbproxy";
		case "DM" -> "dm";
		case "CurrentDB" -> "curdb";
		case "PostgreSQL_New" -> "pgnew";
		case "UserDefineDbDriver" -> "udf";
		default -> null;
		};
		return s == null ? null : "isc_database_link_" + s;
	}
}
