/*
 * Edits a database entry bound to a database link and keeps its connection type in step with that
 * link. When opened with a dblink custom parameter, the form is prefilled from the show parameters
 * after binding; before binding, the connection type dropdown is narrowed to the stored type.
 * Choosing a link, by property change or F7 selection, goes through changeType. That method either
 * sets the type at once or parks the link's type in the page cache and asks the user;
 * confirmCallBack then applies it or clears the link. A save is cancelled without a link, without
 * a name or number, or when another isc_data_source record shares the name or number.
 */
package kd.isc.dbc.platform.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DbcDatabaseFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener {
	
	private static final String NAME = "name";
	private static final String CONNECTION_TYPE = "connection_type";
	private static final String NUMBER = "number";
	private static final String DATABASE_TYPE = "database_type";
	private static final String ISC_DATABASE_LINK = "isc_database_link";
	private static final String DB_LINK = "dblink";
	
	@Override
	public void registerListener(EventObject e) {
		// Viewing the link's detail opens the form mapped from its database_type, modal and
		// read-only, instead of the default view.
		BasedataEdit dbLink = this.getControl(DB_LINK);
		IFormView view = this.getView();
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
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object dblink = params.get(DB_LINK);
		// Prefill happens only when the opener passed a dblink; a plain open keeps the bound
		// values.
		if (dblink != null) {
			getModel().setValue(DB_LINK, dblink);
			getModel().setValue(NUMBER, params.get(NUMBER));
			getModel().setValue(NAME, params.get(NAME));
			getModel().setValue(CONNECTION_TYPE, params.get(CONNECTION_TYPE));
			if (D.s(params.get("isv")) != null) {
				getModel().setValue("isv", params.get("isv"));
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof Save) {
			String type = D.s(getModel().getValue(CONNECTION_TYPE));
			long id = D.l(this.getModel().getValue("id"));
			long dblink = D.l(this.getModel().getValue("dblink_id"));
			// A zero link id means no link is chosen, so the save is cancelled with a tip.
			if (dblink == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据库连接。", "DbcDatabaseFormPlugin_9", "isc-dbc-platform-plugin", new Object[0]));
				
				args.setCancel(true);
			}
			// A missing connection type is taken from the chosen link's database_type.
			if (dblink != 0 && type == null) {
				getModel().setValue(CONNECTION_TYPE, getConnectionTypeById(dblink));
			}
			String name = D.s(getModel().getValue(NAME));
			String number = D.s(getModel().getValue(NUMBER));
			if(name==null||number==null){
				this.getView().showTipNotification(ResManager.loadKDString("编码与名称不能为空，请填写。", "DbcDatabaseFormPlugin_10", "isc-dbc-platform-plugin", new Object[0]));
				args.setCancel(true);
			}
			// Matches the same name or the same number but excludes this record's id. So resaving
			// record 7 named A passes, while another record 9 named A blocks it.
			QFilter qFilter = new QFilter(NAME, "=", name).or(new QFilter(NUMBER, "=", number));
			QFilter[] filters = { qFilter.and(new QFilter("id", "!=", id)) };
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_data_source", "id", filters);
			if (dynamicObject != null) {
				this.getView().showTipNotification(ResManager.loadKDString("已存在相同名称或编码的数据库。", "DbcDatabaseFormPlugin_7", "isc-dbc-platform-plugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String prop = e.getProperty().getName();
		if (DB_LINK.equals(prop)) {
			// Only the first change is read. Clearing the link, including the clear done on a
			// declined confirmation, gives null and stops here.
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValue == null) {
				return;
			}
			DynamicObject link = BusinessDataServiceHelper.loadSingle(newValue.getPkValue(), ISC_DATABASE_LINK, DATABASE_TYPE);
			changeType(link);
		}
	}

	private void changeType(DynamicObject link) {
		String databaseType = D.s(link.getString(DATABASE_TYPE));
		String connectionType = D.s(getModel().getValue(CONNECTION_TYPE));
		// E.g. stored type A with a link of type B asks first; with no stored type, or type A
		// again, the type is set directly.
		if ((connectionType != null) && (!databaseType.equals(connectionType))) {
			// The pending type is kept in the page cache because confirmCallBack runs later and
			// reads it from there.
			this.getPageCache().put("selected_type", databaseType);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_connection_type", this);
			String connectionTypeName = getConnectionTypeName(connectionType);
			String msg;
			// An empty name means no isc_connection_type record carries the stored type's number,
			// or that record's name is empty.
			if (StringUtil.isEmpty(connectionTypeName)) {
				msg = ResManager.loadKDString("检测到您当前数据库的连接类型为空，请确保已建立该连接类型。","DbcDatabaseFormPlugin_8",
				"isc-dbc-platform-plugin", new Object[0]);
			} else {
				msg = String.format(ResManager.loadKDString("警告：当前选择的连接类型[%1$s]与上次的[%2$s]不一致，确认要切换连接类型？","DbcDatabaseFormPlugin_11",
				"isc-dbc-platform-plugin", new Object[0]),getConnectionTypeName(databaseType),connectionTypeName);
			}
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			getModel().setValue(CONNECTION_TYPE, databaseType);
			setConnectionType(databaseType);
		}
	}

	private void setConnectionType(String databaseType) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type", "number,name",
				new QFilter[] { new QFilter("number", "=", databaseType) });
		// With no connection type record for that number, the dropdown is left unchanged.
		if (dynamicObject == null)
			return;
		DynamicObject[] types = new DynamicObject[] { dynamicObject };
		ComboEdit combo = this.getView().getControl(CONNECTION_TYPE);
		// The dropdown is filled from a one-element array, so it offers just this one type.
		InitBindDataUtil.initComboList(types, combo, ConnectionFactory.class);
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		ListSelectedRow selectedRow = afterF7SelectEvent.getListSelectedRow();
		// Null when the F7 closes without a selection. A link already set on the field was checked
		// by propertyChanged.
		if(selectedRow==null || D.l(selectedRow.getPrimaryKeyValue()) == D.l(getModel().getValue("dblink_id"))){
			return;
		}
		DynamicObject link = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), ISC_DATABASE_LINK, DATABASE_TYPE);
		changeType(link);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Narrows the dropdown to the stored type before the data is shown.
		setConnectionType(D.s(getModel().getValue(CONNECTION_TYPE)));
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if("change_connection_type".equals(evt.getCallBackId())){
			if(evt.getResult()==MessageBoxResult.Yes){
				// Yes applies the cached type to both the field and the dropdown; No clears the
				// link, which propertyChanged then ignores.
				getModel().setValue(CONNECTION_TYPE, this.getPageCache().get("selected_type"));
				this.setConnectionType(this.getPageCache().get("selected_type"));
			}else{
				this.getModel().setValue(DB_LINK, null);
			}
		}
	}
	
	
	private String getConnectionTypeById(long dblink) {
		// Zero short-circuits to null without a query.
		if(dblink==0) return null;
		DynamicObject link = BusinessDataServiceHelper.loadSingle(dblink, ISC_DATABASE_LINK, DATABASE_TYPE);
		return D.s(link.getString(DATABASE_TYPE));
	}	
	
	private String getConnectionTypeName(String databaseType) {
		if(databaseType==null) return null;
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_connection_type", "name",
				new QFilter[] { new QFilter("number", "=", databaseType) });

		// Null when no connection type has that number.
		return obj!=null?obj.getString("name"):null;
	}
}
