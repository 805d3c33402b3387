// Stand-in for the host platform (kd.bos): a listener of F7 selections.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
	void afterF7Select(AfterF7SelectEvent e);
}
