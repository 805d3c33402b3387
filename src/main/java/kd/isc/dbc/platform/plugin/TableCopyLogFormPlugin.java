/*
 * After a successful log form operation, cancel sends a cancel signal keyed by the log's id as a
 * string, and view_jobs hands the form and its model to Util.viewJobs.
 */
package kd.isc.dbc.platform.plugin;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;

public class TableCopyLogFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("cancel".equals(args.getOperateKey())) {
			SignalManager.sendCancelSignal(D.s(getModel().getValue("id")));
		} else if ("view_jobs".equals(args.getOperateKey())) {
			Util.viewJobs(this, getModel());
		}
	}
}
