/*
 * Package-private helpers for form plugins whose records own background jobs, keyed by the model's
 * "id" value. Submitting, cancelling, listing and pre-operation checks all look up jobs in
 * JobEngine by that owner id. startJob submits only when no job for the owner exists, and
 * checkExistsJobs cancels an operation in that case, both showing the same tip. Also fills an
 * empty number and opens a template tree list.
 */
package kd.isc.dbc.platform.plugin;

import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.isc.dbc.platform.core.DatabaseJobFactory;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

class Util {

    static void setNumber(IDataModel model) {
	// Fills in a number only when it is blank, by hashing a random UUID; a number that is already
	// set is kept.
	if(D.s(model.getValue("number")) == null) {
	    String number = Hash.mur32(UUID.randomUUID());
	    model.setValue("number", number);
	}
    }
    
    static void cancelJobs(IDataModel model) {
	// The cast requires "id" to hold a non-null long; a null value fails when unboxed.
	long id = (long)model.getValue("id");
	for(JobInfo job : JobEngine.getAllJobsWithOwnerId(id)) {
	    JobEngine.cancel(job.getId());
	}
    }

    static void viewJobs(AbstractFormPlugin form, IDataModel model) {
	long id = (long)model.getValue("id");
	FormOpener.showList(form, "isc_job_inst", "job_owner", id);
    }
    
    static void startJob(AbstractFormPlugin form, IDataModel model, DatabaseJobFactory factory) {
	long id = (long)model.getValue("id");
	// An existing job for this owner blocks a new submission, so only one job is submitted while
	// the previous one is still known to JobEngine.
	if(JobEngine.existsJobWithOwnerId(id)) {
	    form.getView().showMessage(getTipsMsg());
	}else {
	    String title = "DBC：" + model.getValue("number");
	    JobEngine.submit(factory.newJob(id, title));
	}
    }
    static void checkExistsJobs(AbstractFormPlugin form, IDataModel model, BeforeDoOperationEventArgs args) {
	long id = (long)model.getValue("id");
	if(JobEngine.existsJobWithOwnerId(id)) {
	    form.getView().showMessage(getTipsMsg());
	    // Cancelling the pending operation keeps it from running while the owner's job is still
	    // active.
	    args.setCancel(true);
	}
    }
    
    private static String getTipsMsg() {
	return ResManager.loadKDString("上次提交的任务尚未结束，请定期刷新页面了解执行进度。", "Util_0",
		    "isc-dbc-platform-plugin", new Object[0]);
    }
    
    static void showTreeForm(AbstractFormPlugin form, String billFormId, String caption, List<QFilter> leftFlist, List<QFilter> rightFlist){
   		ListShowParameter param = new ListShowParameter();
   		param.setCaption(caption);
   		param.setFormId("bos_templatetreelist");// 单据模板树形列表
   		param.setBillFormId(billFormId); 
   		// Right filters restrict the list panel, and left filters restrict the tree panel.
   		param.getListFilterParameter().setQFilters(rightFlist);// 设置列表面板的过滤条件
   		param.getTreeFilterParameter().setQFilters(leftFlist);// 设置树形列表面板的过滤条件
   		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
   		
		form.getView().showForm(param);
    }
    
}
