// Stand-in for the integration base (kd.isc.iscb): a job that lists a data source's tables as isc_metadata_schema rows.
package kd.isc.iscb.platform.core.meta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.job.Job;

public class SyncMetaJobFactory {
	public static Job createJob(long dataSourceId, String title) {
		return new Job(dataSourceId, title) {
			@Override
			public void run() throws Exception {
				Set<String> known = new HashSet<>();
				for (DynamicObject o : BusinessDataServiceHelper.load("isc_metadata_schema", "number",
						new QFilter[] { new QFilter("group", "=", dataSourceId) })) {
					known.add(o.getString("number"));
				}
				List<DynamicObject> added = new ArrayList<>();
				try (Connection c = ConnectionFactory.getConnection(
						BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source").getDynamicObject("dblink"));
						ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[] { "TABLE" })) {
					while (rs.next()) {
						String t = rs.getString("TABLE_NAME");
						if (known.add(t)) {
							DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
							o.set("number", t);
							o.set("name", t);
							o.set("group", dataSourceId);
							added.add(o);
						}
					}
				}
				SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
				setMessage(String.format(ResManager.loadKDString("新增元数据 %d 个。", "SyncMetaJobFactory_0",
						"isc-dbc-platform-plugin", new Object[0]), added.size()));
			}
		};
	}
}
