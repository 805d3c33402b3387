// Stand-in for the host platform (kd.bos): a listener called before an F7 list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent e);
}
