/*
 * Drives the database comparison task form. After an operation it branches on the operation key:
 * it starts a comparison job, cancels or lists jobs through Util, or derives a copy task. Before a
 * Save it has Util set the number and check existing jobs. A job starts only when the operation
 * reported no errors or validation messages. The copy task reuses the comparison record's id and
 * is built only once; it takes over the connection and batch settings plus just the tables marked
 * DIFF, and is then opened.
 */
package kd.isc.dbc.platform.plugin;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.dbc.platform.core.DatabaseCompJobFactory;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.DatabaseType;

public class DatabaseCompFormPlugin extends AbstractFormPlugin implements RowClickEventListener, AfterF7SelectListener {

	private static final String DATABASE_TYPE = "database_type";
	private static final String ISC_DATABASE_LINK = "isc_database_link";
	private static final String SRC_DB_LINK = "src_db";
	private static final String TAR_DB_LINK = "tar_db";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("start_comp".equals(args.getOperateKey())) {
			startJob(args);
		} else if ("cancel".equals(args.getOperateKey())) {
			Util.cancelJobs(getModel());
		} else if ("view_jobs".equals(args.getOperateKey())) {
			Util.viewJobs(this, getModel());
		} else if ("create_copy_job".equals(args.getOperateKey())) {
			createCopyJob();
		}
	}
	
	private void startJob(AfterDoOperationEventArgs args) {
		// A failed or rejected start_comp operation leaves the job unstarted.
		if (args.getOperationResult().getAllErrorOrValidateInfo().isEmpty()) {
			Util.startJob(this, getModel(), new DatabaseCompJobFactory());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only Save runs these steps, and the event args go to the job check along with the model.
		if (args.getSource() instanceof Save) {
			Util.setNumber(this.getModel());
			Util.checkExistsJobs(this, getModel(), args);
		}
	}

	private void createCopyJob() {
		Object id = getModel().getValue("id");
		// The source values are read from the stored comparison record under the form's id, not
		// from the form's current fields.
		DynamicObject dbc = BusinessDataServiceHelper.loadSingle(id, "dbc_database_comp");
		// The copy shares the comparison's id, so an existing copy is kept as it is and simply
		// reopened.
		if (!QueryServiceHelper.exists("dbc_database_copy", id)) {
			createNewCopyJob(id, dbc);
		}
		FormOpener.showView(this, "dbc_database_copy", id);
	}

	private void createNewCopyJob(Object id, DynamicObject dbc) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("dbc_database_copy");
		obj.set("id", id);
		// The copy's number is the comparison number with a tilde in front, e.g. CMP01 becomes
		// ~CMP01.
		obj.set("number", "~" + dbc.get("number"));
		obj.set("description", dbc.get("description"));
		obj.set("creator", RequestContext.get().getCurrUserId());
		obj.set("created_time", new Timestamp(System.currentTimeMillis()));
		obj.set("src_db", dbc.get("src_db"));
		obj.set("tar_db", dbc.get("tar_db"));
		obj.set("batch_size", dbc.get("batch_size"));
		obj.set("max_threads", dbc.get("max_threads"));
		// The three pattern fields get a fixed marker text instead of table patterns; the table
		// rows built below name the tables.
		obj.set("inclusive_tab_patterns", "// 根据数据库比较任务创建");
		obj.set("exclusive_tab_patterns", "// 根据数据库比较任务创建");
		obj.set("log_tab_patterns", "// 根据数据库比较任务创建");
		DynamicObjectCollection src = dbc.getDynamicObjectCollection("tables");
		DynamicObjectCollection tar = obj.getDynamicObjectCollection("tables");
		// only tables found different by the comparison are carried over
		for (DynamicObject s: src) {
			if ("DIFF".equals(s.get("task_state"))) {
				DynamicObject t = tar.addNew();
				t.set("seq", s.get("seq"));
				t.set("table_name", s.get("table_name"));
				t.set("task_state", "READY");
			}
		}
		// With five source rows of which two are DIFF, the copy holds two READY rows and
		// table_count 2.
		obj.set("table_count", tar.size());
		SaveServiceHelper.save(new DynamicObject[] { obj });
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
		// The default detail view is cancelled. Only the link's database_type is loaded, and
		// DatabaseType maps it to the form that opens, modal and read-only, on the same primary
		// key.
		dbLink.addBeforeF7ViewDetailListener(evt -> {
			evt.setCancel(true);
			BillShowParameter param = new BillShowParameter();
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
