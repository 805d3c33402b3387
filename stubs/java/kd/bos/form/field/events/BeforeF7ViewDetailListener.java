// Stand-in for the host platform (kd.bos): a listener called before a reference's detail opens.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
	void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
