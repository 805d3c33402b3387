// Stand-in for the host platform (kd.bos): the row chosen in an F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent extends EventObject {
	public AfterF7SelectEvent(Object source, ListSelectedRow row) {
		super(source);
		this.row = row;
	}

	private final ListSelectedRow row;

	public ListSelectedRow getListSelectedRow() {
		return row;
	}
}
