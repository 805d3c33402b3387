// Stand-in for the host platform (kd.bos): a listener of entry cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
	void cellClick(CellClickEvent e);

	void cellDoubleClick(CellClickEvent e);
}
