// Stand-in for the host platform (kd.bos): lets a list plug-in set the provider of the list's rows.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
	private ListDataProvider provider;

	public void setListDataProvider(ListDataProvider provider) {
		this.provider = provider;
	}

	public ListDataProvider getListDataProvider() {
		return provider;
	}
}
