/*
 * List-side handling for table-copy records. Enable and disable are applied to the selected
 * records' timer jobs before the operation runs, so an exception cancels the operation. After a
 * successful execute, a run log is created and its job submitted, and show_executions opens the
 * log list. The static enable and disable are also called from the form plugin when it disables a
 * record.
 */
package kd.isc.dbc.platform.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.dbc.platform.core.TableCopyJob;
import kd.isc.dbc.platform.core.TableCopyTaskUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;

public class TableCopyListPlugin extends AbstractListPlugin {
	private static final String TRIGGER_TYPE = "trigger_type";
	private static final String DBC_TABLE_COPY = "dbc_table_copy";
	private static final String DBC_TABLE_COPY_LOG = "dbc_table_copy_log";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection dataCollection = evt.getListSelectedData();
		// Only operations that have at least one selected row are handled; the whole selection is
		// loaded and processed as one batch.
		if (evt.getSource() instanceof AbstractOperate && dataCollection.size() > 0) {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			String operateKey = operate.getOperateKey();

			try {
				if ("enable".equals(operateKey)) {
					enable(this.getTableCopys(dataCollection));
				} else if ("disable".equals(operateKey)) {
					disable(this.getTableCopys(dataCollection));
				}
			} catch (Exception e) {
				evt.setCancel(true);
				FormOpener.showErrorMessage(getView(), e);
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		try {
			// Nothing happens unless the operation finished successfully.
			if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
				return;
			}

			String operationKey = evt.getOperateKey();
			if ("execute".equals(operationKey)) {
				Object pk = FormOpener.getSelectedId(this, evt);
				if (pk != null) {
					manualTrigger(BusinessDataServiceHelper.loadSingle(pk, DBC_TABLE_COPY));
				}
			} else if ("show_executions".equalsIgnoreCase(operationKey)) {
				FormOpener.showList(this, DBC_TABLE_COPY_LOG, "table_copy", evt);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}

	}

	private DynamicObject[] getTableCopys(ListSelectedRowCollection dataCollection) {
		Object[] primaryKeyValues = dataCollection.getPrimaryKeyValues();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(DBC_TABLE_COPY);
		return BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
	}

	/**
	 * A null log from TableCopyTaskUtil.create is reported as the scheme still running, and no
	 * second run is started. Otherwise a TableCopyJob for the new log's primary key, titled with
	 * the log number, goes to the job engine, and the log opens in a tab unless one is already
	 * open.
	 */
	private void manualTrigger(DynamicObject tableCopy) {
		DynamicObject tableCopyLog = TableCopyTaskUtil.create(tableCopy);
		if (tableCopyLog == null) {
			getView().showTipNotification(
					ResManager.loadKDString("此数据表复制方案正在执行，必须结束后才能再次执行。", "TableCopyListPlugin_2",
							"isc-dbc-platform-plugin", new Object[0]));
		} else {
			String title = "DBC：" + tableCopyLog.get("number");
			JobEngine.submit(new TableCopyJob(D.l(tableCopyLog.getPkValue()), title));
			FormOpener.showTabViewIfNotExist(this, DBC_TABLE_COPY_LOG, tableCopyLog.getPkValue());
		}
	}

	/**
	 * Only records whose trigger type is auto get a timer job; records with any other trigger type
	 * are passed over. disable below applies the same rule.
	 */
	public static void enable(DynamicObject[] tableCopys) {
		for (DynamicObject tableCopy : tableCopys) {
			if ("auto".equals(tableCopy.get(TRIGGER_TYPE))) {
				TableCopyTaskUtil.createTimerJob(tableCopy);
			}
		}

	}

	public static void disable(DynamicObject[] tableCopys) {
		for (DynamicObject tableCopy : tableCopys) {
			if ("auto".equals(tableCopy.get(TRIGGER_TYPE))) {
				TableCopyTaskUtil.disableTimerJob(tableCopy);
			}
		}

	}

	/**
	 * Cancels the default hyperlink action and opens the clicked row's record in a tab instead.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
				.getPrimaryKeyValue();
		FormOpener.showTabView(this, DBC_TABLE_COPY, selectedId);
	}
}
