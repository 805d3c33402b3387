/*
 * Lists database records and handles their toolbar operations: creating a database, viewing its
 * metadata tree, viewing sync logs, and starting a metadata sync. A sync needs exactly one
 * selected row and runs in two steps. executeSyncMetaList reopens an existing job, or else asks
 * for confirmation. confirmCallBack then calls innerExecuteSyncMetaList, which validates the
 * connection and licenses before starting a job. Validation failures are thrown as IscBizException
 * and shown in an error dialog.
 */
package kd.isc.dbc.platform.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.meta.SyncMetaJobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DbcDatabaseListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        if ("add_new".equals(operationKey)) {
            FormOpener.showAddNew(this, "dbc_database", null);
        } else if ("syncmetalist".equals(operationKey)) {
            Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
            // Exactly one primary key must be selected; both zero and several rows get the same
            // message.
            if (selectedRows.length == 1) {
                // 同步当前库的所有元数据
                executeSyncMetaList(D.s(selectedRows[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("批量同步元数据只能选择一个数据库。", "DbcDatabaseListPlugin_13", "isc-dbc-platform-plugin", new Object[0]));
            }
        } else if ("view_sync_log".equals(operationKey)) {
            Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
            if (selectedRows.length == 1) {
                // 查看同步日志
                viewSyncLogForm(D.s(selectedRows[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("查看同步日志只能选择一个数据库。", "DbcDatabaseListPlugin_14", "isc-dbc-platform-plugin", new Object[0]));
            }
        } else if ("viewmetalist".equals(operationKey)) {
            // Any number of selected rows is accepted here. The same ids filter the left tree by
            // id and the right list by group.
            Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
            // 右树过滤
            List<QFilter> rightFilters = new ArrayList<>();
            rightFilters.add(new QFilter("group", "in", selectedRows));
            List<QFilter> leftFilters = new ArrayList<>();
            leftFilters.add(new QFilter("id", "in", selectedRows));
            // The tree form shows isc_metadata_schema records.
            Util.showTreeForm(this, "isc_metadata_schema", ResManager.loadKDString("数据表对象", "DbcDatabaseListPlugin_22", "isc-dbc-platform-plugin", new Object[0]), leftFilters, rightFilters);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        FormOpener.showEdit(this, "dbc_database", selectedId);
    }

    private void viewSyncLogForm(String dataBaseId) {
        // If several jobs are returned, only the first one is opened, in an isc_job_inst tab.
        List<JobInfo> jobs = JobEngine.getAllJobsWithOwnerId(D.l(dataBaseId));
        if (jobs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无同步日志。", "DbcDatabaseListPlugin_15", "isc-dbc-platform-plugin", new Object[0]));
        } else {
            // 显示第一个作业
            FormOpener.showTabView(this, "isc_job_inst", jobs.get(0).getId());
        }

    }

    private void executeSyncMetaList(String dataBaseId) {
        // When a job for this database id already exists, it is reopened directly and no
        // confirmation is shown.
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(dataBaseId));
        if (!jobs.isEmpty()) {
            FormOpener.reopenJob(this, jobs.get(0).getId(), ResManager.loadKDString("同步元数据", "DbcDatabaseListPlugin_16", "isc-dbc-platform-plugin", new Object[0]));
        } else {
            // The callback id must match the literal tested in confirmCallBack, or the confirmed
            // sync never runs.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetalist", this);
            this.getView().showConfirm(ResManager.loadKDString("批量同步将同步该数据库下所有元数据信息，但不会覆盖列表中已存在的元数据，且耗时可能较长，正式环境请谨慎操作。是否继续同步？",
                    "DbcDatabaseListPlugin_11", "isc-dbc-platform-plugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        try {
            // Answering No, or any other callback id, does nothing.
            if (StringUtils.equals("syncmetalist", callBackId) && (e.getResult() == MessageBoxResult.Yes)) {
                innerExecuteSyncMetaList();
            }
        } catch (Exception err) {
            // Only the syncmetalist path can throw here, so the exception's own message is shown;
            // the generic "sync failed" text serves other callback ids.
            FormOpener.showErrorMessage(getView(), "syncmetalist".equals(callBackId) ? StringUtil.getMessage(err)
                    : ResManager.loadKDString("同步失败！", "DbcDatabaseListPlugin_17", "isc-dbc-platform-plugin", new Object[0]), ShowStackTraceUtil.getErrorMsg(err));
        }
    }

    private void innerExecuteSyncMetaList() {

        // The selection is read again when the dialog closes, and only its first key is used.
        Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
        long dataSourceId = D.l(selectedRows[0]);
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source", "dblink,name,number");
        // A dblink_id of 0 is treated as no connection configured, which fails before any license
        // check.
        long dblinkId = ds.getLong("dblink_id");
        String dsTitle = ds.getString("name") + '(' + ds.getString("number") + ')';

        // 检查数据库连接
        if (dblinkId == 0) {
            throw new IscBizException(String.format( ResManager.loadKDString("数据库“%s”没有配置数据库连接。", "DbcDatabaseListPlugin_18", "isc-dbc-platform-plugin", new Object[0]), dsTitle));
        }

        // Checks run in order: connection present, connection licensed, tenant license not
        // expired; the first failure throws, and confirmCallBack shows it.
        if (!IscLicenseUtil.hasLicense(dblinkId)) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据库“%s”的数据库连接没有许可。", "DbcDatabaseListPlugin_19", "isc-dbc-platform-plugin", new Object[0]), dsTitle));
        }

        // 检查许可信息
        if (IscLicenseUtil.getTenantLicenseInfo().isExpired()) {
            throw new IscBizException(
                    ResManager.loadKDString("集成云许可已经失效，不能同步。", "DbcDatabaseListPlugin_20", "isc-dbc-platform-plugin", new Object[0]));
        }

        // 防止重复执行
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(dataSourceId);
        // The title is trimmed with a limit of 30 before it goes into the job name; for example,
        // name "Orders" with number "DB01" gives "Orders(DB01)", which is under the limit.
        dsTitle = StringUtil.trim(dsTitle, 30);
        if (jobs.isEmpty()) {
            Job job = SyncMetaJobFactory.createJob(dataSourceId, String.format(ResManager.loadKDString("同步元数据：%s", "DbcDatabaseListPlugin_21", "isc-dbc-platform-plugin", new Object[0]), dsTitle));
            // A new job is created under the data source id and started by FormOpener.
            FormOpener.startJob(this, job);
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), String.format(ResManager.loadKDString("同步元数据：%s", "DbcDatabaseListPlugin_21", "isc-dbc-platform-plugin", new Object[0]), dsTitle));
        }
    }

}
