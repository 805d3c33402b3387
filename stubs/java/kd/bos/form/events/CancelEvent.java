// Stand-in for the host platform (kd.bos): an event whose default handling a plug-in may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEvent extends EventObject {
	private boolean cancel;

	public CancelEvent(Object source) {
		super(source);
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}
