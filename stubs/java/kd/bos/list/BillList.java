// Stand-in for the host platform (kd.bos): the list control; its current row is the one clicked.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillList {
	private final ListSelectedRow current;

	public BillList(ListSelectedRow current) {
		this.current = current;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return current;
	}
}
