// Stand-in for the host platform (kd.bos): the action id under which a child form's close reaches its opener.
package kd.bos.form;

public class CloseCallBack {
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}
}
