// Stand-in for the host platform (kd.bos): reads a list's rows from the store under its filters.
package kd.bos.mvc.list;

import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
	private String entity;
	private List<QFilter> filters;

	public void setContext(String entity, List<QFilter> filters) {
		this.entity = entity;
		this.filters = filters;
	}

	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = new DynamicObjectCollection(Meta.type(entity));
		rows.addAll(Store.query(entity, filters.toArray(new QFilter[0])).stream().skip(start).limit(limit).toList());
		return rows;
	}
}
