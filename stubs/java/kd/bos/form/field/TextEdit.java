// Stand-in for the host platform (kd.bos): a text field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
	public TextEdit(String key) {
		super(key);
	}
}
