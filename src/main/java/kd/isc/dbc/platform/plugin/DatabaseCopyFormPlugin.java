/*
 * Drives the database copy task form like the comparison form, but without copy-task creation.
 * After an operation it branches on the operation key to start a copy job or to cancel or list
 * jobs through Util. Before a Save it has Util set the number and check existing jobs. Both link
 * fields open the linked connection's own form, modal and read-only, when their detail is viewed.
 */
package kd.isc.dbc.platform.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.dbc.platform.core.DatabaseCopyJobFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;

public class DatabaseCopyFormPlugin extends AbstractFormPlugin implements RowClickEventListener, AfterF7SelectListener {

	private static final String DATABASE_TYPE = "database_type";
	private static final String ISC_DATABASE_LINK = "isc_database_link";
	private static final String SRC_DB_LINK = "src_db";
	private static final String TAR_DB_LINK = "tar_db";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("start_copy".equals(args.getOperateKey())) {
			startJob(args);
		} else if ("cancel".equals(args.getOperateKey())) {
			Util.cancelJobs(getModel());
		} else if ("view_jobs".equals(args.getOperateKey())) {
			Util.viewJobs(this, getModel());
		}
	}

	private void startJob(AfterDoOperationEventArgs args) {
		// The copy job starts only when the start_copy operation reported no errors or validation
		// messages.
		if (args.getOperationResult().getAllErrorOrValidateInfo().isEmpty()) {
			Util.startJob(this, getModel(), new DatabaseCopyJobFactory());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Number assignment runs before the job check, and only for Save.
		if (args.getSource() instanceof Save) {
			Util.setNumber(this.getModel());
			Util.checkExistsJobs(this, getModel(), args);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		dbLinkListener(SRC_DB_LINK);
		dbLinkListener(TAR_DB_LINK);
	}

	private void dbLinkListener(String db_link) {
		BasedataEdit dbLink = this.getControl(db_link);
		IFormView view = this.getView();
		// Cancelling the event suppresses the default detail view; the form id comes from the
		// link's database_type through DatabaseType.
		dbLink.addBeforeF7ViewDetailListener(evt -> {
			evt.setCancel(true);
			BillShowParameter param = new BillShowParameter();
			// Only the database_type field is loaded for the link.
			DynamicObject ds = BusinessDataServiceHelper.loadSingle(evt.getPkId(), ISC_DATABASE_LINK, DATABASE_TYPE);
			param.setFormId(DatabaseType.getForm(ds.getString(DATABASE_TYPE)));
			param.setPkId(evt.getPkId());
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.VIEW);
			view.showForm(param);
		});
		dbLink.addAfterF7SelectListener(this);
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
	}
}
