// Stand-in for the integration base (kd.isc.iscb): opens forms, lists and job instances through the view.
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import host.Host;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.misc.StringUtil;

public class FormOpener {
	private static void show(AbstractFormPlugin form, FormShowParameter p, String formId, String caption, ShowType type) {
		p.setFormId(formId);
		p.setCaption(caption);
		p.getOpenStyle().setShowType(type);
		form.getView().showForm(p);
	}

	private static void showBill(AbstractFormPlugin form, String formId, Object pk, OperationStatus status, ShowType type,
			String caption, Map<String, Object> params) {
		BillShowParameter p = new BillShowParameter();
		p.setPkId(pk);
		p.setStatus(status);
		if (params != null) {
			p.getCustomParams().putAll(params);
		}
		show(form, p, formId, caption, type);
	}

	public static void showView(AbstractFormPlugin form, String formId, Object pk) {
		showBill(form, formId, pk, OperationStatus.VIEW, ShowType.Modal, null, null);
	}

	public static void showTabView(AbstractFormPlugin form, String formId, Object pk) {
		showBill(form, formId, pk, OperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
	}

	public static void showTabViewIfNotExist(AbstractFormPlugin form, String formId, Object pk) {
		if (!Host.isOpen(formId, pk)) {
			showTabView(form, formId, pk);
		}
	}

	public static void showEdit(AbstractFormPlugin form, String formId, Object pk) {
		showBill(form, formId, pk, OperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
	}

	public static void showAddNew(AbstractFormPlugin form, String formId, Map<String, Object> params) {
		showBill(form, formId, null, OperationStatus.ADDNEW, ShowType.MainNewTabPage, null, params);
	}

	public static void showForm(AbstractFormPlugin form, String formId, String caption) {
		show(form, new FormShowParameter(), formId, caption, ShowType.Modal);
	}

	public static void showForm(AbstractFormPlugin form, String formId, String caption, Map<String, Object> params, String actionId) {
		FormShowParameter p = new FormShowParameter();
		p.getCustomParams().putAll(params);
		p.setCloseCallBack(new CloseCallBack(form, actionId));
		show(form, p, formId, caption, ShowType.Modal);
	}

	public static void showList(AbstractFormPlugin form, String entity, String field, Object value) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(entity);
		p.getListFilterParameter().setFilter(new QFilter(field, "=", value));
		show(form, p, "bos_list", null, ShowType.MainNewTabPage);
	}

	public static void showList(AbstractFormPlugin form, String entity, String field, AfterDoOperationEventArgs e) {
		showList(form, entity, field, getSelectedId(form, e));
	}

	/** The first selected row of a list, else the form's id. */
	public static Object getSelectedId(AbstractFormPlugin form, AfterDoOperationEventArgs e) {
		if (form instanceof AbstractListPlugin) {
			Object[] pks = ((AbstractListPlugin) form).getSelectedRows().getPrimaryKeyValues();
			return pks.length > 0 ? pks[0] : null;
		}
		return form.getModel().getValue("id");
	}

	public static void reopenJob(AbstractFormPlugin form, long jobId, String title) {
		showBill(form, "isc_job_inst", jobId, OperationStatus.VIEW, ShowType.MainNewTabPage, title, null);
	}

	public static void startJob(AbstractFormPlugin form, Job job) {
		reopenJob(form, JobEngine.submit(job), job.getTitle());
	}

	public static void showErrorMessage(IFormView view, String msg, String detail) {
		view.showErrMessage(detail, msg);
	}

	public static void showErrorMessage(IFormView view, Exception e) {
		showErrorMessage(view, StringUtil.getMessage(e), ShowStackTraceUtil.getErrorMsg(e));
	}
}
