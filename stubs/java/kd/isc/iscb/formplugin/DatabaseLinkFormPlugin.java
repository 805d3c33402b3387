// Stand-in for the integration base (kd.isc.iscb): the plug-in of the nine link edit forms: a new link takes the type of its form.
package kd.isc.iscb.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;

public class DatabaseLinkFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		String formId = getView().getFormShowParameter().getFormId();
		for (DynamicObject type : BusinessDataServiceHelper.load("isc_connection_type", "number", null)) {
			if (formId.equals(DatabaseType.getForm(type.getString("number")))) {
				getModel().setValue("database_type", type.getString("number"));
			}
		}
	}
}
