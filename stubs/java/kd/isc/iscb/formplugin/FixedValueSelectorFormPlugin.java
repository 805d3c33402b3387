// Stand-in for the integration base (kd.isc.iscb): the variable selector: OK hands back the typed expression with the $row
// it was given. Expressions are not evaluated: the base's expression language is not rebuilt.
package kd.isc.iscb.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

public class FixedValueSelectorFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void click(EventObject e) {
		String expression = D.s(getModel().getValue("expression"));
		if (expression == null) {
			getView().close();
		} else {
			MetaPropertiesFormPlugin.handBack(this, "expression", expression);
		}
	}
}
