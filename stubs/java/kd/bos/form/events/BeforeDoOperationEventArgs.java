// Stand-in for the host platform (kd.bos): the event before an operation.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends CancelEvent {
	private final ListSelectedRowCollection selected;

	public BeforeDoOperationEventArgs(Object operate, ListSelectedRowCollection selected) {
		super(operate);
		this.selected = selected;
	}

	public ListSelectedRowCollection getListSelectedData() {
		return selected;
	}
}
