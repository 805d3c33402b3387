// Stand-in for the host platform (kd.bos): what a list is opened with: the bill form whose rows it lists, and its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public ListFilterParameter getTreeFilterParameter() {
		return treeFilterParameter;
	}
}
