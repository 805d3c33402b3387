// Stand-in for the host platform (kd.bos): a control of a form, by its key, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {
	private final String key;
	public final List<ClickListener> clickListeners = new ArrayList<>();

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(ClickListener l) {
		clickListeners.add(l);
	}
}
