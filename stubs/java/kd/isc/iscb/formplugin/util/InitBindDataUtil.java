// Stand-in for the integration base (kd.isc.iscb): fills a combo's items from rows (value number, caption name).
package kd.isc.iscb.formplugin.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class InitBindDataUtil {
	public static void initComboList(DynamicObject[] rows, ComboEdit combo, Class<?> owner) {
		combo.setComboItems(Arrays.stream(rows).map(r -> new ComboItem(r.getString("number"), r.getString("name"))).toList());
	}
}
