// Host shell: a shown form or list: its plug-ins, model, controls and the events the host fires on them.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

public class Form implements IFormView {
	private static final Set<String> SAVE_KIND = Set.of("save", "start_comp", "start_copy");
	final FormShowParameter param;
	private final Form parent;
	private final String formId;
	private final String entity;
	private final boolean list;
	final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final PageCache pageCache = new PageCache();
	public final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	public Model model;
	private ListDataProvider provider;
	Object returnData;

	Form(FormShowParameter param, Form parent) {
		this.param = param;
		this.parent = parent;
		list = param instanceof ListShowParameter;
		formId = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
		entity = Meta.entity(formId);
		String plugin = Meta.plugin(formId, list);
		if (plugin != null) {
			try {
				plugins.add((AbstractFormPlugin) Class.forName(plugin).getConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			plugins.get(0).setView(this);
		}
		if (!list && entity != null) {
			long pk = param instanceof BillShowParameter ? D.l(((BillShowParameter) param).getPkId()) : 0;
			DynamicObject data = pk == 0 ? null : Store.load(entity, pk);
			model = new Model(this, data == null ? new DynamicObject(Meta.type(entity)) : data);
			if (param.getStatus() == null) {
				param.setStatus(data == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
			}
		}
	}

	void open() {
		EventObject e = new EventObject(this);
		plugins.forEach(p -> p.registerListener(e));
		if (list) {
			BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs();
			plugins.forEach(p -> ((AbstractListPlugin) p).beforeCreateListDataProvider(a));
			provider = a.getListDataProvider() == null ? new ListDataProvider() : a.getListDataProvider();
			provider.setContext(entity, ((ListShowParameter) param).getListFilterParameter().getQFilters());
			show();
		} else if (model != null) {
			if (param.getStatus() == OperationStatus.ADDNEW) {
				plugins.forEach(p -> p.afterCreateNewData(e));
			}
			plugins.forEach(p -> p.beforeBindData(e));
			plugins.forEach(p -> p.afterBindData(e));
		}
	}

	void show() {
		if (list) {
			provider.getData(0, Integer.MAX_VALUE).forEach(r -> Host.print("  #" + r.getPkValue() + describe(r)));
		} else if (model != null) {
			DynamicObject o = model.data;
			Host.print("  #" + o.getPkValue() + describe(o) + " [" + param.getStatus() + "]");
			for (DynamicProperty p : o.getDataEntityType().getProperties().values()) {
				if ("entry".equals(p.kind)) {
					showRows(p.name);
				}
			}
		}
	}

	private void showRows(String entry) {
		List<DynamicObject> rows = model.data.getDynamicObjectCollection(entry);
		for (int i = 0; i < rows.size(); i++) {
			Host.print("  " + entry + "#" + i + describe(rows.get(i)));
		}
	}

	private static String describe(DynamicObject o) {
		StringBuilder b = new StringBuilder();
		for (DynamicProperty p : o.getDataEntityType().getProperties().values()) {
			Object v = "entry".equals(p.kind) || "id".equals(p.kind) ? null : o.get(p.name);
			if (v != null) {
				b.append(' ').append(p.name).append('=').append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v);
			}
		}
		return b.toString();
	}

	private static DynamicProperty find(DynamicObjectType type, String key) {
		DynamicProperty found = type.getProperties().get(key);
		for (DynamicProperty p : type.getProperties().values()) {
			if (found == null && "entry".equals(p.kind)) {
				found = p.entryType.getProperties().get(key);
			}
		}
		return found;
	}

	private DynamicProperty property(String key) {
		return entity == null ? null : find(Meta.type(entity), key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, k -> {
			DynamicProperty p = property(k);
			String kind = p == null ? "button" : p.kind;
			return switch (kind) {
			case "ref" -> new BasedataEdit(k);
			case "combo" -> new ComboEdit(k);
			case "entry" -> new EntryGrid(k);
			case "button" -> new Button(k);
			default -> new TextEdit(k);
			};
		});
	}

	/** Runs an operation: beforeDoOperation, the host's own part unless cancelled, afterDoOperation. */
	void op(String key) {
		AbstractOperate operate = SAVE_KIND.contains(key) ? new Save(key) : new AbstractOperate(key);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
		plugins.forEach(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			Host.print("operation " + key + " cancelled");
			return;
		}
		if (SAVE_KIND.contains(key)) {
			Store.save(model.data);
			Host.print("saved #" + model.data.getPkValue());
			if (param.getStatus() == OperationStatus.ADDNEW) {
				setStatus(OperationStatus.EDIT);
			}
		} else if ("enable".equals(key) || "disable".equals(key)) {
			for (Object pk : selected.getPrimaryKeyValues()) {
				DynamicObject o = Store.load(entity, D.l(pk));
				o.set("enable", "enable".equals(key) ? "1" : "0");
				Store.save(o);
			}
		} else if ("modify".equals(key)) {
			setStatus(OperationStatus.EDIT);
		} else if ("refresh".equals(key) && list) {
			show();
		} else if ("refresh".equals(key)) {
			model.data = Store.load(entity, D.l(model.data.getPkValue()));
		}
		List<Object> pks = list ? new ArrayList<>(Arrays.asList(selected.getPrimaryKeyValues()))
				: new ArrayList<>(List.of(model.data.getPkValue()));
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(key, new OperationResult(pks));
		plugins.forEach(p -> p.afterDoOperation(after));
	}

	void click(String key) {
		Control c = getControl(key);
		c.clickListeners.forEach(l -> l.click(new EventObject(c)));
	}

	void cell(String entry, String field, int row, boolean dbl) {
		EntryGrid grid = getControl(entry);
		CellClickEvent e = new CellClickEvent(grid, field, row);
		grid.cellClickListeners.forEach(l -> {
			if (dbl) {
				l.cellDoubleClick(e);
			} else {
				l.cellClick(e);
			}
		});
	}

	/** The F7 list of a reference field: beforeF7Select, the list shown, the row set, afterF7Select. */
	void f7(String field, int row, long pk) {
		BasedataEdit edit = getControl(field);
		DynamicProperty p = property(field);
		ListShowParameter lp = new ListShowParameter();
		lp.setFormId("bos_listf7");
		lp.setBillFormId(p.ref);
		BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, p, lp);
		edit.beforeSelectListeners.forEach(l -> l.beforeF7Select(before));
		if (before.isCancel()) {
			return;
		}
		Form f7 = new Form(lp, this);
		Host.print("f7 " + f7);
		f7.open();
		List<DynamicObject> rows = Store.query(p.ref, lp.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
		if (rows.stream().noneMatch(r -> D.l(r.getPkValue()) == pk)) {
			Host.print("#" + pk + " is not in the list");
			return;
		}
		model.setValue(field, pk, row);
		AfterF7SelectEvent after = new AfterF7SelectEvent(edit, new ListSelectedRow(pk));
		edit.afterSelectListeners.forEach(l -> l.afterF7Select(after));
	}

	void detail(String field) {
		BasedataEdit edit = getControl(field);
		BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, model.getValue(field + "_id"));
		edit.viewDetailListeners.forEach(l -> l.beforeF7ViewDetail(e));
		if (!e.isCancel()) {
			showForm(bill(property(field).ref, e.getPkId()));
		}
	}

	void link(long pk) {
		HyperLinkClickArgs a = new HyperLinkClickArgs(new HyperLinkClickEvent(new BillList(new ListSelectedRow(pk))));
		plugins.forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(a));
		if (!a.isCancel()) {
			showForm(bill(formId, pk));
		}
	}

	private static BillShowParameter bill(String formId, Object pk) {
		BillShowParameter b = new BillShowParameter();
		b.setFormId(formId);
		b.setPkId(pk);
		return b;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(param.getFormId());
		if (param instanceof BillShowParameter) {
			b.append(" #").append(D.l(((BillShowParameter) param).getPkId()));
		}
		if (list) {
			b.append(" of ").append(formId).append(" filter ").append(((ListShowParameter) param).getListFilterParameter().getQFilters());
			List<QFilter> tree = ((ListShowParameter) param).getTreeFilterParameter().getQFilters();
			b.append(tree.isEmpty() ? "" : " tree " + tree);
		}
		for (Object o : new Object[] { param.getStatus(), param.getOpenStyle().getShowType(), param.getCaption() }) {
			b.append(o == null ? "" : " " + o);
		}
		return b + (param.getCustomParams().isEmpty() ? "" : " " + param.getCustomParams());
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public PageCache getPageCache() {
		return pageCache;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return param;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		Host.open(parameter, this);
	}

	@Override
	public void showMessage(String msg) {
		Host.print("message: " + msg);
	}

	@Override
	public void showTipNotification(String msg) {
		Host.print("tip: " + msg);
	}

	/**
	 * The duration is ignored in this stub, while the platform shows the tip for the given number
	 * of milliseconds.
	 */
	@Override
	public void showTipNotification(String msg, Integer millis) {
		showTipNotification(msg);
	}

	@Override
	public void showSuccessNotification(String msg) {
		Host.print("success: " + msg);
	}

	@Override
	public void showErrMessage(String detail, String msg) {
		Host.print("error: " + msg);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		Host.print("confirm: " + msg + " (yes/no)");
		Host.confirm(listener);
	}

	@Override
	public void setStatus(OperationStatus status) {
		param.setStatus(status);
	}

	@Override
	public void cacheFormShowParameter() {
	}

	/**
	 * Does nothing in this stub, whereas the platform's updateView refreshes the whole view on the
	 * client.
	 */
	@Override
	public void updateView() {
	}

	/** The rows of an entry are shown again. */
	@Override
	public void updateView(String key) {
		DynamicProperty p = property(key);
		if (model != null && p != null && "entry".equals(p.kind)) {
			showRows(key);
		}
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	@Override
	public void close() {
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		plugins.forEach(p -> p.beforeClosed(e));
		Host.FORMS.remove(this);
		Host.print("closed " + param.getFormId());
		CloseCallBack cb = param.getCloseCallBack();
		if (parent != null && cb != null) {
			ClosedCallBackEvent c = new ClosedCallBackEvent(cb.getActionId(), returnData);
			parent.plugins.forEach(p -> p.closedCallBack(c));
		}
	}
}
