// Stand-in for the integration base (kd.isc.iscb): the property selector: lists the columns of a metadata schema's table;
// a double-click hands one back with the $row it was given.
package kd.isc.iscb.formplugin;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;

public class MetaPropertiesFormPlugin extends AbstractFormPlugin implements CellClickListener {
	private static final String PROPERTIES = "properties";

	@Override
	public void registerListener(EventObject e) {
		EntryGrid grid = getControl(PROPERTIES);
		grid.addCellClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParams().get("id"),
				"isc_metadata_schema");
		try (Connection c = ConnectionFactory.getConnection(schema.getDynamicObject("group").getDynamicObject("dblink"))) {
			ResultSetMetaData m = c.createStatement().executeQuery("select * from " + schema.getString("number") + " where 1=0")
					.getMetaData();
			for (int i = 1; i <= m.getColumnCount(); i++) {
				getModel().getEntryEntity(PROPERTIES).addNew().set("number", m.getColumnName(i));
			}
			getView().updateView(PROPERTIES);
		} catch (Exception ex) {
			FormOpener.showErrorMessage(getView(), ex);
		}
	}

	@Override
	public void cellClick(CellClickEvent e) {
	}

	@Override
	public void cellDoubleClick(CellClickEvent e) {
		handBack(this, "number", getModel().getEntryRowEntity(PROPERTIES, e.getRow()).getString("number"));
	}

	/** Hands {key: value, $row: the row the form was opened with} back to the opener and closes. */
	static void handBack(AbstractFormPlugin form, String key, Object value) {
		Map<String, Object> data = new HashMap<>();
		data.put(key, value);
		data.put("$row", form.getView().getFormShowParameter().getCustomParams().get("$row"));
		form.getView().returnDataToParent(data);
		form.getView().close();
	}
}
