// Stand-in for the host platform (kd.bos): the base of list plug-ins: the list's selection and events.
package kd.bos.list.plugin;

import host.Form;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
	public ListSelectedRowCollection getSelectedRows() {
		return ((Form) getView()).selected;
	}

	public void billListHyperLinkClick(HyperLinkClickArgs e) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
	}
}
