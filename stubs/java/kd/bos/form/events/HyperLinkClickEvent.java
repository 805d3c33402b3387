// Stand-in for the host platform (kd.bos): a click on a list row's link; its source is the list.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
	public HyperLinkClickEvent(Object source) {
		super(source);
	}
}
