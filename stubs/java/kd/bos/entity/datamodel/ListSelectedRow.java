// Stand-in for the host platform (kd.bos): a selected list row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object pk;

	public ListSelectedRow(Object pk) {
		this.pk = pk;
	}

	public Object getPrimaryKeyValue() {
		return pk;
	}
}
