// Stand-in for the host platform (kd.bos): the event before a form closes.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {
	public BeforeClosedEvent(Object source) {
		super(source);
	}
}
