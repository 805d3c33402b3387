/*
 * Edits a grid of filter rows (left bracket, column, comparison, fixed value, right bracket, link)
 * for a parent form and hands them back when the form closes. After new data is created, rows are
 * loaded from the "filter" custom parameter. Double-clicking the column or fixed-value cell opens
 * a picker form, and closedCallBack writes the picker's result into the row it names. Pressing OK
 * checks the values and the bracket balance, then stores the grid and an OK flag into the same
 * custom parameter map and closes. beforeClosed returns that map to the parent, so edited rows
 * reach the parent only through a successful OK.
 */
package kd.isc.dbc.platform.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class TableFilterFormPlugin extends AbstractListPlugin implements CellClickListener {

	public static final String ENTRYENTITY = "entryentity";

	public static final String FILTER = "filter";

	public static final String BTN_OK = "btnok";

	private static final String LEFT_BRACKET = "left_bracket";

	private static final String VALUE_FIXED = "value_fixed";

	private static final String COMPARE = "compare";

	private static final String COLUMN = "column";

	private static final String RIGHT_BRACKET = "right_bracket";

	private static final String LINK = "link";

	/**
	 * Comparison codes that take no operand: propertyChanged clears their fixed value and
	 * checkFilterValue rejects one.
	 */
	private static final String IS_NULL = "IS_NULL";

	private static final String IS_NOT_NULL = "IS_NOT_NULL";

	/**
	 * Each picker opened in cellDoubleClick carries one of these action ids, and closedCallBack
	 * uses it to choose the handler for the returned data.
	 */
	private static final String ACTION_ISC_META_SELECT = "isc_meta_select";

	private static final String ACTION_GET_ISCENV_VAR = "get_iscenv_var";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { BTN_OK });

		EntryGrid tables = this.getView().getControl(ENTRYENTITY);
		// Without this registration, cellDoubleClick would never be called for grid cells.
		tables.addCellClickListener(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params != null && params.get(FILTER) != null) {
			// Each list element is read as a map keyed by the entry field names; parseFilter
			// replaces any rows already in the grid.
			parseFilter((List) params.get(FILTER));
		}
		if(params != null && params.get("billStatus")!= null) {
			getView().setStatus(getBillStatusByParentView(D.s(params.get("billStatus"))));
		}
	}

	/**
	 * Maps the parent's status text: "ADDNEW" gives ADDNEW, "EDIT" or "AUDIT" gives EDIT, and
	 * anything else (for example "SUBMIT" or an unknown value) gives VIEW, which also makes
	 * cellDoubleClick ignore clicks.
	 */
	private OperationStatus getBillStatusByParentView(String billStatus) {
		if("ADDNEW".equals(billStatus)) {
			return OperationStatus.ADDNEW;
		}else if("EDIT".equals(billStatus) || "AUDIT".equals(billStatus)) {
			return OperationStatus.EDIT;
		}
		return OperationStatus.VIEW;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// The metadata id is needed by the column picker; when it is missing the user only gets a
		// tip, and the form stays open.
		if (params != null && params.containsKey("id")) {
			// 正常
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("缺少元数据id，无法获取元数据属性!", "TableFilterFormPlugin_0", "isc-dbc-platform-plugin", new Object[0]));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

		ChangeData[] changeSet = e.getChangeSet();
		// Only single-row edits of the comparison field are handled; a change set covering several
		// rows is ignored.
		if ((changeSet.length == 1) && (name.equals(COMPARE))) {
			int rowIndex = changeSet[0].getRowIndex();
			DynamicObject row = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
			if ((IS_NOT_NULL.equals(row.getString(COMPARE))) || (IS_NULL.equals(row.getString(COMPARE)))) {
				// Clearing the value here keeps a null or not-null row from later failing
				// checkFilterValue, which forbids a fixed value for these comparisons.
				row.set(VALUE_FIXED, null);
				this.getView().updateView(ENTRYENTITY);
			}
		}
	}

	private void parseFilter(List<Map<String, Object>> filters) {
		DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
		// Clearing first means the grid holds exactly the passed filters, with no rows left over
		// from before.
		coll.clear();
		for (Map<String, Object> filter : filters) {
			DynamicObject item = new DynamicObject(coll.getDynamicObjectType());
			item.set(LEFT_BRACKET, filter.get(LEFT_BRACKET));
			item.set(COLUMN, filter.get(COLUMN));
			item.set(COMPARE, filter.get(COMPARE));
			item.set(VALUE_FIXED, filter.get(VALUE_FIXED));
			item.set(RIGHT_BRACKET, filter.get(RIGHT_BRACKET));
			item.set(LINK, filter.get(LINK));
			coll.add(item);
		}
		this.getView().updateView(ENTRYENTITY);
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		Object data = evt.getReturnData();
		// Requiring more than one entry means the picker returned something besides "$row", such
		// as "number"; any other reply to the metadata action is dropped.
		if ((ACTION_ISC_META_SELECT.equals(action)) && ((data instanceof Map)) && (((Map)data).size() > 1)) {
		    setReturnValues(data, action);
		}else if(ACTION_GET_ISCENV_VAR.equals(action)) {
			setIscVariable(evt, getView());
		}
	}

	private void setReturnValues(Object data, String action) {
		if ((data instanceof Map)) {
		     Map<?, ?> map = (Map)data;
		     Object rowValue = map.get("$row");
		     if (rowValue != null) {
		    	 // "$row" is the row index that cellDoubleClick sent to the picker and the picker
		    	 // echoed back; a non-numeric value makes parseInt throw.
		    	 int index = Integer.parseInt(rowValue.toString());
		    	 if (ACTION_ISC_META_SELECT.equals(action)) {
		             DynamicObject row = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
		             row.set(COLUMN, map.get("number"));
		             this.getView().updateView(ENTRYENTITY);
		          }
		     }
		}
	}
	
	public void click(EventObject evt){
		super.click(evt);
		  Object src = evt.getSource();
		  if ((src instanceof Button)) {
		    Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
		    if (BTN_OK.equals(((Button)src).getKey())){
	    	  // A true result means a check failed and a tip has already been shown, so the form
	    	  // stays open for correction.
	    	  if (checkFilterEntries(this.getView(), this.getModel())){
	    		  return;
	    	  }
	    	  // This map is the one beforeClosed returns to the parent, so writing the model's
	    	  // entry collection here is how the edited rows reach it.
	    	  params.put(FILTER, this.getModel().getEntryEntity(ENTRYENTITY));
	    	  params.put(BTN_OK, Boolean.TRUE);
	    	  this.getView().close();
		    }
		  }
		}

	private boolean checkFilterEntries(IFormView view, IDataModel model){
		DynamicObjectCollection filterEntries = model.getEntryEntity(ENTRYENTITY);
	    // Value checks run first, so a bracket error is reported only once every row has its
	    // column, comparison and value in order.
	    if (checkFilterValue(filterEntries, view)) {
	    	return true;
	    }

	    if (validateFilterBracket(filterEntries)) {
	    	view.showTipNotification(ResManager.loadKDString("【过滤条件】分录中括号未正确匹配，请修改。", "TableFilterFormPlugin_1", "isc-dbc-platform-plugin", new Object[0]), 3000);
	    	return true;
	    }
	    return false;
	}

	private boolean checkFilterValue(DynamicObjectCollection filterEntries, IFormView view){
		for (int i = 0; i < filterEntries.size(); i++) {
	      DynamicObject filter = filterEntries.get(i);
	      // Row numbers in the messages are 1-based (i + 1); the first failing row stops the scan.
	      if ((StringUtil.isEmpty(D.s(filter.get(COLUMN)))) || (StringUtil.isEmpty(D.s(filter.get(COMPARE))))) {
	        view.showTipNotification(String.format(ResManager.loadKDString("【过滤条件】分录中第%s行：“条件字段”或者“比较方式“为空。", "TableFilterFormPlugin_8", "isc-dbc-platform-plugin", new Object[0]), i + 1), 3000);
	        return true;
	      }
	      String filterCompare = filter.getString(COMPARE);
	      if (!StringUtil.isEmpty(filterCompare)){
	    	String value_fixed = D.s(filter.get(VALUE_FIXED));
	        // A missing fixed value is allowed only for IS_NULL and IS_NOT_NULL, and a present
	        // value is rejected for exactly those two.
	        if (value_fixed == null){
	          if (!IS_NULL.equals(filterCompare)){
	            if (!IS_NOT_NULL.equals(filterCompare)){
	            	view.showTipNotification(String.format(ResManager.loadKDString("【过滤条件】分录中第%s行：未填写“固定比较值”。", "TableFilterFormPlugin_9", "isc-dbc-platform-plugin", new Object[0]), i + 1), 3000);
	            	return true;
	            }
	           }
	      }else if((IS_NULL.equals(filterCompare)) || (IS_NOT_NULL.equals(filterCompare)) ){
		    	view.showTipNotification(String.format(ResManager.loadKDString("【过滤条件】分录中第%s行：比较条件是“为空”或“不为空”时，不允许填写“固定比较值”。", "TableFilterFormPlugin_10", "isc-dbc-platform-plugin", new Object[0]), i + 1), 3000);
	            return true;
	          }
	      }
	    }
	    return false;
	}
	   
	/**
	 * Keeps a running balance: each row adds the length of its left-bracket text and subtracts the
	 * length of its right-bracket text. Rows "((", ")", ")" give 2, 1, 0, which is valid. A first
	 * row of ")" gives -1 at once, and a lone "(" ends at 1; both return true.
	 */
	private boolean validateFilterBracket(DynamicObjectCollection filterEntries){
	    int count = 0;
	    for (DynamicObject filter : filterEntries){
	      String left_bracket = filter.getString(LEFT_BRACKET);
	      String right_bracket = filter.getString(RIGHT_BRACKET);
	      int left = left_bracket == null ? 0 : left_bracket.length();
	      int right = right_bracket == null ? 0 : right_bracket.length();
	      count = count + left - right;
	      if (count < 0){
	        return true;
	      }
	    }
	    return count != 0;
	}
	  
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// Runs on every close, including a close without OK; the parent tells the cases apart by
		// the BTN_OK flag, which is set only after validation passes.
		this.getView().returnDataToParent(params);
	}

	/**
	 * Single clicks need no handling; only double clicks open pickers.
	 */
	public void cellClick(CellClickEvent cellClickEvent) {
	}
	
	/**
	 * 设置isc环境变量
	 */
	private void setIscVariable(ClosedCallBackEvent evt, IFormView view) {
		// Copies the expression chosen in the environment-variable picker into the fixed value of
		// the row named by "$row"; if either key is absent, nothing changes.
		Object data = evt.getReturnData();
		if (!(data instanceof Map)) {
			return;
		}
		Map<?,?> map = (Map<?, ?>) data;
		Object rowValue = map.get("$row");
		Object expression = map.get("expression");
		if(rowValue != null && expression != null) {
			DynamicObject row = view.getModel().getEntryRowEntity(ENTRYENTITY, D.i(rowValue));
			row.set(VALUE_FIXED, D.s(expression));
			view.updateView(ENTRYENTITY);
		}
	}
	
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		//只读状态下，不响应鼠标双击事件
		if(null != params && params.get("billStatus") != null
				&& OperationStatus.VIEW == getBillStatusByParentView(D.s(params.get("billStatus")))) {
			return;
		}
		
		String fieldKey = cellClickEvent.getFieldKey();
		// The column picker opens only when a non-zero metadata id was passed in, since that id
		// selects whose properties are listed.
		if (null != params && fieldKey.equals(COLUMN)
				&& D.l(params.get("id")) != 0L) {
			Map<String, Object> param = new HashMap<>();
			param.put("id", D.l(params.get("id")));
			// The row index is sent to the picker so its reply tells closedCallBack which row to
			// update.
			param.put("$row", cellClickEvent.getRow());
			FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择字段属性", "TableFilterFormPlugin_6",
					"isc-dbc-platform-plugin", new Object[0]), param, ACTION_ISC_META_SELECT);
		} else if (fieldKey.equals(VALUE_FIXED)) {
			Map<String, Object> param = new HashMap<>();
			param.put("$row", cellClickEvent.getRow());
			FormOpener.showForm(this, "fixed_value_selector", ResManager
					.loadKDString("选择环境变量表达式", "TableFilterFormPlugin_7", "isc-dbc-platform-plugin", new Object[0]),
					param, ACTION_GET_ISCENV_VAR);
		}
	}

}
