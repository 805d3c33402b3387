// Stand-in for the host platform (kd.bos): the arguments of a list row's link click.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEvent {
	public HyperLinkClickArgs(HyperLinkClickEvent event) {
		super(event);
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return (HyperLinkClickEvent) getSource();
	}
}
