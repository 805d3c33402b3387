// Stand-in for the integration base (kd.isc.iscb): opens a JDBC connection for an isc_database_link row.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectionFactory {
	public static Connection getConnection(long linkId) throws SQLException {
		return getConnection(BusinessDataServiceHelper.loadSingle(linkId, "isc_database_link"));
	}

	public static Connection getConnection(DynamicObject link) throws SQLException {
		String type = link.getString("database_type");
		String hpd = "://" + link.getString("host") + ":" + link.getString("port") + "/" + link.getString("database");
		String url = switch (String.valueOf(type)) {
		case "mysql" -> "jdbc:mariadb" + hpd;
		// text values of filters are typed by the server, as their columns need
		case "PostgreSQL", "PostgreSQL_New" -> "jdbc:postgresql" + hpd + "?stringtype=unspecified";
		case "UserDefineDbDriver" -> link.getString("url");
		default -> throw new IscBizException(String.format(ResManager.loadKDString("数据库类型“%s”在此无法连接。",
				"ConnectionFactory_0", "isc-dbc-platform-plugin", new Object[0]), type));
		};
		return DriverManager.getConnection(url, link.getString("user"), link.getString("password"));
	}
}
