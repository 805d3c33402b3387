// Stand-in for the integration base (kd.isc.iscb): the link type chooser: OK opens the edit form of the chosen type, new.
package kd.isc.iscb.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;

public class DbcLinkChoseFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void beforeBindData(EventObject e) {
		InitBindDataUtil.initComboList(BusinessDataServiceHelper.load("isc_connection_type", "number,name", null),
				getControl("database_type"), getClass());
	}

	@Override
	public void click(EventObject e) {
		String formId = DatabaseType.getForm(D.s(getModel().getValue("database_type")));
		if (formId == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择数据库类型。", "DbcLinkChoseFormPlugin_0",
					"isc-dbc-platform-plugin", new Object[0]));
			return;
		}
		FormOpener.showAddNew(this, formId, null);
		getView().close();
	}
}
