/*
 * After a cancel operation on the log list, a cancel signal is sent for each log the operation
 * reported as successful, keyed by the id's string form, so rows that failed get no signal.
 */
package kd.isc.dbc.platform.plugin;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.platform.core.task.SignalManager;

public class TableCopyLogListPlugin extends AbstractListPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String op = e.getOperateKey();
		if ("cancel".equals(op)) {
			cancel(e);
		}
	}

	private void cancel(AfterDoOperationEventArgs e) {
		List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
		for (Object id : successPkIds) {
			SignalManager.sendCancelSignal(id.toString());
		}
	}
}
