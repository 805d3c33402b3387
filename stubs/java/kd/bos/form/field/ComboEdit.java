// Stand-in for the host platform (kd.bos): a combo field; its items are shown when they change.
package kd.bos.form.field;

import java.util.List;

import host.Host;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
	public ComboEdit(String key) {
		super(key);
	}

	public void setComboItems(List<ComboItem> items) {
		Host.print("combo " + getKey() + ": " + items);
	}
}
