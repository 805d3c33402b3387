/*
 * Form-side logic for a table-copy bill. Before save or modify it checks the time window, the
 * table entry rows and the stored enabled state, and it offers to disable an enabled record
 * through a confirm dialog whose answer arrives in confirmCallBack. Changing the trigger type or
 * interval rebuilds the schedule cron. Clicking the schedule field or an entry's filter cell opens
 * a child form, and its result comes back in closedCallBack keyed by the action id passed when the
 * form was opened. Entry filters are kept as a JSON array string: parseFilter writes it from the
 * filter dialog's rows, and createFilter turns it back into maps for the next edit.
 */
package kd.isc.dbc.platform.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class TableCopyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {
	private static final String TRIGGER_TYPE = "trigger_type";
	private static final String INTERVAL = "interval";
	private static final String SCHEDULE = "schedule";
	/**
	 * These six keys name the properties of one filter condition, written by parseFilter and read
	 * back by createFilter; LINK is also the entry row's logical connector field checked in
	 * checkEntries.
	 */
	private static final String VALUE_FIXED = "value_fixed";
	private static final String COMPARE = "compare";
	private static final String COLUMN = "column";
	private static final String LEFT_BRACKET = "left_bracket";
	private static final String RIGHT_BRACKET = "right_bracket";
	private static final String LINK = "link";

	/**
	 * Save runs all three checks, and each can cancel on its own, so one attempt can raise several
	 * messages. Modify only runs the enabled check, because an enabled record has to be disabled
	 * before it can be edited.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operationKey = operate.getOperateKey();
		if ("save".equals(operationKey)) {
			checkTimeIsValid(evt);
			checkEnable(evt);
			checkEntries(evt);
		} else if ("modify".equals(operationKey)) {
			checkEnable(evt);
		}
	}

	/**
	 * Cancels when the start time lies after the expiry time. If either time is missing, nothing
	 * is checked; equal times pass because after() is strict.
	 */
	private void checkTimeIsValid(BeforeDoOperationEventArgs evt) {
		Timestamp validated_time = D.t(getModel().getValue("validated_time"));
		Timestamp expired_time = D.t(getModel().getValue("expired_time"));
		if (validated_time != null && expired_time != null) {
			if (validated_time.after(expired_time)) {
				getView().showMessage(ResManager.loadKDString("启用时间必须在过期时间之后，请修改该内容。",
						"TableCopyFormPlugin_0", "isc-dbc-platform-plugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	/**
	 * A null or zero id means the record was never saved, so there is no stored enable flag to
	 * read. For a saved record the flag is loaded from the database rather than taken from the
	 * form. If it is 1, the operation is cancelled and the user is asked to disable; the reply is
	 * handled in confirmCallBack under the id disable_tableCopy.
	 */
	private void checkEnable(BeforeDoOperationEventArgs evt) {
		Object tableCopyId = getModel().getValue("id");
		if (tableCopyId != null && Long.parseLong(tableCopyId.toString()) != 0L) {
			DynamicObject tableCopy = BusinessDataServiceHelper.loadSingle(tableCopyId, "dbc_table_copy", "enable");
			if (tableCopy.getInt("enable") == 1) {
				evt.setCancel(true);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_tableCopy", this);

				// The prompt wording depends on whether the form is in view status (the user is
				// trying to modify) or not (the user is trying to save).
				String tips = OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())
						? ResManager.loadKDString("数据表复制禁用后才能修改，是否禁用？", "TableCopyFormPlugin_1",
								"isc-dbc-platform-plugin", new Object[0])
						: ResManager.loadKDString("数据表复制禁用后才能保存，是否禁用？", "TableCopyFormPlugin_2",
								"isc-dbc-platform-plugin", new Object[0]);
				getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
			}
		}
	}

	/**
	 * The entry must have rows and its first row must name a schema. Then each row's link, filter
	 * and custom condition must agree: a row without a link may have at most one of filter and
	 * custom condition, and a row with a link needs both. For example, no link with only a filter
	 * passes, while a link with only a filter fails. Checking continues after a failing row, and
	 * each failure shows its own message and cancels.
	 */
	private void checkEntries(BeforeDoOperationEventArgs evt) {
		DynamicObjectCollection tables = getModel().getEntryEntity("tables");
		if (tables.size() == 0) {
			getView().showMessage(ResManager.loadKDString("数据表对象分录为空。", "TableCopyFormPlugin_7",
					"isc-dbc-platform-plugin", new Object[0]));
			evt.setCancel(true);
		}

		if (tables.size() > 0 && tables.get(0).get("schema") == null) {
			getView().showMessage(ResManager.loadKDString("数据表对象第一条分录数据表名为空。", "TableCopyFormPlugin_8",
					"isc-dbc-platform-plugin", new Object[0]));
			evt.setCancel(true);
		}

		for (DynamicObject table : tables) {
			if (StringUtil.isEmpty(table.getString(LINK))) {
				// without a logical link, filter and custom condition must not both be set
				if (!StringUtil.isEmpty(table.getString("filter"))
						&& !StringUtil.isEmpty(table.getString("define_condition"))) {
					getView()
							.showMessage(String.format(ResManager.loadKDString("数据表对象分录第%s行的逻辑连接符为空。",
									"TableCopyFormPlugin_9", "isc-dbc-platform-plugin", new Object[0]), table.get("seq")));
					evt.setCancel(true);
				}
				continue;
			}

			// A link is present here, so both sides it joins must be filled; only then is the row
			// skipped, otherwise it falls through to the error below.
			if (!StringUtil.isEmpty(table.getString("filter"))
					&& !StringUtil.isEmpty(table.getString("define_condition"))) {
				continue;
			}

			getView()
					.showMessage(String.format(ResManager.loadKDString("数据表对象分录第%s行的逻辑连接符不为空。",
							"TableCopyFormPlugin_10", "isc-dbc-platform-plugin", new Object[0]), table.get("seq")));

			evt.setCancel(true);
		}
	}

	/**
	 * Only a Yes to the disable prompt acts. The stored enable flag is set to 0 and saved only
	 * when updateTableCopyStatus reports success; on failure the error has already been shown
	 * there and nothing is saved. The form model gets the same value so the page matches the
	 * database.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getResult() == MessageBoxResult.Yes) {
			String callback = evt.getCallBackId();
			if ("disable_tableCopy".equals(callback)) {
				Object id = getModel().getValue("id");
				DynamicObject tableCopy = BusinessDataServiceHelper.loadSingle(id, "dbc_table_copy");
				if (updateTableCopyStatus(tableCopy, "disable")) {
					tableCopy.set("enable", "0");
					SaveServiceHelper.save(new DynamicObject[] { tableCopy });
					getModel().setValue("enable", "0");
					// Outside view status the user came from a save attempt and is told to save
					// again; in view status the form is switched to edit and refreshed so the
					// modify can proceed.
					if (this.getView().getFormShowParameter() == null
							|| !OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
						getView().showMessage(ResManager.loadKDString("数据表复制已禁用，请再次尝试保存。",
								"TableCopyFormPlugin_4", "isc-dbc-platform-plugin", new Object[0]));
						return;
					}
					getView().setStatus(OperationStatus.EDIT);
					getView().cacheFormShowParameter();
					getView().updateView();
					getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "TableCopyFormPlugin_3",
							"isc-dbc-platform-plugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * Delegates to the list plugin's static enable or disable, which only act on records whose
	 * trigger type is auto; any other key does nothing yet still returns true. An exception is
	 * shown on the view and turned into false so the caller skips saving.
	 */
	private boolean updateTableCopyStatus(DynamicObject tableCopy, String operationKey) {
		try {
			if ("enable".equals(operationKey)) {
				TableCopyListPlugin.enable(new DynamicObject[] { tableCopy });
			} else if ("disable".equals(operationKey)) {
				TableCopyListPlugin.disable(new DynamicObject[] { tableCopy });
			}

			return true;
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
			return false;
		}
	}

	/**
	 * Hooks the schedule field's click (handled in click), the schema picker's F7 selection
	 * (beforeF7Select) and cell clicks in the tables entry grid (cellClick).
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { SCHEDULE });
		BasedataEdit schemaEdit = getView().getControl("schema");
		schemaEdit.addBeforeF7SelectListener(this);
		EntryGrid tables = getView().getControl("tables");
		tables.addCellClickListener(this);
	}

	/**
	 * A source database must be chosen before a schema can be picked; otherwise the selection is
	 * cancelled. For the schema field, the picker's tree is limited to the chosen database node
	 * and its list to schemas grouped under it, both keyed by the database's primary key.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject src_db = (DynamicObject) this.getModel().getValue("src_db");
		if (src_db == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("来源数据库为空，请先选择来源数据库。", "TableCopyFormPlugin_5",
							"isc-dbc-platform-plugin", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
		} else {
			String fieldKey = beforeF7SelectEvent.getProperty().getName();
			if ("schema".equals(fieldKey)) {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("id", "=", D.l(src_db.getPkValue())));
				showParameter.getTreeFilterParameter().setQFilters(filters);
				showParameter.getListFilterParameter()
						.setFilter(new QFilter("group.id", "=", D.l(src_db.getPkValue())));
			}

		}
	}

	/**
	 * Opens the cron expression editor seeded with the current cron and the start and expiry
	 * times; its result returns to closedCallBack under the action id schedule.
	 */
	public void click(EventObject evt) {
		Object src = evt.getSource();
		if (src instanceof TextEdit) {
			TextEdit edit = (TextEdit) src;
			if (SCHEDULE.equals(edit.getKey())) {
				Map<String, Object> params = new HashMap<>(1);
				params.put("cron_expr", D.s(getModel().getValue(SCHEDULE)));
				params.put("end_time", D.t(getModel().getValue("expired_time")));
				params.put("start_time", D.t(getModel().getValue("validated_time")));
				FormOpener.showForm(this, "isc_cron_expression", "", params, "schedule");
			}

		}
	}

	/**
	 * A trigger type change may seed a schedule, and an interval change rebuilds it from the new
	 * value. A schema change clears that row's filter, because the filter was built for the
	 * previous schema.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (name.equals(TRIGGER_TYPE)) {
			this.initCron();
		} else if (INTERVAL.equals(name)) {
			String interval = D.s(e.getChangeSet()[0].getNewValue());
			this.resetCronVal(interval);
		} else if (e.getChangeSet().length == 1 && "schema".equals(name)) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject rowEntity = getModel().getEntryRowEntity("tables", rowIndex);
			rowEntity.set("filter", "");
			getView().updateView("tables");
		}

	}

	/**
	 * Fills the schedule only when the trigger is auto, an interval exists and no schedule is set
	 * yet, so a cron already present is not replaced by switching trigger type.
	 */
	private void initCron() {
		if ("auto".equals(D.s(this.getModel().getValue(TRIGGER_TYPE)))) {
			String interval = D.s(this.getModel().getValue(INTERVAL));
			String schedule = D.s(this.getModel().getValue(SCHEDULE));
			if (interval != null && schedule == null) {
				this.resetCronVal(interval);
			}

		}
	}

	/**
	 * A null interval clears the schedule, and an interval of "0" leaves the existing schedule
	 * untouched. Any other value replaces it with a cron built from the interval and the time span
	 * of the start time.
	 */
	private void resetCronVal(String interval) {
		if (interval == null) {
			this.getModel().setValue(SCHEDULE, null);
		} else if (!"0".equals(interval)) {
			this.getModel().setValue(SCHEDULE, DataCopyTaskUtil.buildCron(interval, this.getTimeSpan()));
		}
	}

	/**
	 * Uses the start time when it is set; otherwise it uses the current time minus 86,400,000 ms,
	 * that is 24 hours earlier (24 × 60 × 60 × 1000).
	 */
	private TimeSpan getTimeSpan() {
		Date start = (Date) this.getModel().getValue("validated_time");
		if (start == null) {
			start = new Timestamp(System.currentTimeMillis() - 86400000L);
		}
		return DataCopyTaskUtil.getTimeSpan(start.getTime());
	}

	/**
	 * Dispatches on the action id given when the child form was opened: get_table_filter comes
	 * from cellClick and schedule comes from click. A filter dialog closed without confirming, or
	 * without filter data, only refreshes the grid and keeps the old filter. Otherwise the row
	 * index sent out as $row picks the entry row that receives the serialized filter.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		Object data = evt.getReturnData();
		if ("get_table_filter".equals(action) && data instanceof Map) {
			Map<String, Object> map = (Map) data;
			if (!D.x(map.get("btnok")) || map.get("filter") == null) {
				getView().updateView("tables");
				return;
			}

			Object rowValue = map.get("$row");
			DynamicObject row = getModel().getEntryRowEntity("tables", D.i(rowValue));
			String filter = this.parseFilter(map);
			row.set("filter", filter);
			getView().updateView("tables");
		} else if ("schedule".equals(action)) {
			// A cron dialog closed without return data keeps the existing schedule.
			if (data == null) {
				return;
			}

			this.getModel().setValue(SCHEDULE, ((Map) data).get("cron_expr"));
		}

	}

	/**
	 * Serializes each condition row, in row order, into a JSON object with the six filter keys;
	 * for example, two rows give a two-element array string. No rows gives an empty string rather
	 * than "[]", so removing every condition clears the row's filter field.
	 */
	private String parseFilter(Map<String, Object> map) {
		DynamicObjectCollection filter_collection = (DynamicObjectCollection) map.get("filter");
		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < filter_collection.size(); ++i) {
			JSONObject json = new JSONObject();
			DynamicObject obj = filter_collection.get(i);
			json.put(LEFT_BRACKET, obj.get(LEFT_BRACKET));
			json.put(COLUMN, obj.get(COLUMN));
			json.put(COMPARE, obj.get(COMPARE));
			json.put(VALUE_FIXED, obj.get(VALUE_FIXED));
			json.put(RIGHT_BRACKET, obj.get(RIGHT_BRACKET));
			json.put(LINK, obj.get(LINK));
			jsonArray.add(i, json);
		}

		if (jsonArray.size() > 0) {
			return jsonArray.toString();
		} else {
			return "";
		}
	}

	/**
	 * Turns a stored JSON array string back into one map per condition with the same six keys,
	 * each value read as a string. A null, empty or non-array string yields null, which is passed
	 * on to the filter dialog as its filter parameter.
	 */
	private List<Map<String, Object>> createFilter(String filter) {
		if (filter != null && !"".equals(filter) && JSON.isValidArray(filter)) {
			JSONArray jsonArray = JSON.parseArray(filter);
			List<Map<String, Object>> list = new ArrayList<>(jsonArray.size());

			for (int i = 0; i < jsonArray.size(); ++i) {
				JSONObject json = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<>(7);
				map.put(LEFT_BRACKET, json.getString(LEFT_BRACKET));
				map.put(COLUMN, json.getString(COLUMN));
				map.put(COMPARE, json.getString(COMPARE));
				map.put(VALUE_FIXED, json.getString(VALUE_FIXED));
				map.put(RIGHT_BRACKET, json.getString(RIGHT_BRACKET));
				map.put(LINK, json.getString(LINK));
				list.add(map);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Acts only on the filter column, and only once the row has a schema, because the schema's
	 * primary key is what the filter dialog is opened with. The row index goes out as $row so
	 * closedCallBack can write the result back to the same row, and the bill status is passed
	 * along.
	 */
	public void cellClick(CellClickEvent cellClickEvent) {
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		if ("filter".equals(cellClickEvent.getFieldKey())) {
			DynamicObject row = getModel().getEntryEntity("tables").get(cellClickEvent.getRow());
			if (row.getDynamicObject("schema") == null) {
				return;
			}

			long srcId = D.l(row.getDynamicObject("schema").getPkValue());
			Map<String, Object> params = new HashMap<>();
			params.put("filter", this.createFilter(D.s(row.get("filter"))));
			params.put("id", srcId);
			params.put("$row", cellClickEvent.getRow());
			params.put("billStatus", billShowParameter.getBillStatus());
			FormOpener.showForm(this, "dbc_table_filter", ResManager.loadKDString("数据表过滤条件", "TableCopyFormPlugin_6",
					"isc-dbc-platform-plugin", new Object[0]), params, "get_table_filter");
		}

	}

	/**
	 * Required by CellClickListener; double clicks do nothing.
	 */
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}
}
