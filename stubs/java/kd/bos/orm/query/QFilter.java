// Stand-in for the host platform (kd.bos): a filter on stored rows (=, !=, in), joined left to right by and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String field;
	private final String op;
	private final Object value;
	private final List<Object[]> joined = new ArrayList<>();

	public QFilter(String field, String op, Object value) {
		this.field = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
		this.op = op;
		this.value = value;
	}

	public QFilter and(QFilter f) {
		joined.add(new Object[] { "and", f });
		return this;
	}

	public QFilter or(QFilter f) {
		joined.add(new Object[] { "or", f });
		return this;
	}

	public QFilter or(String field, String op, Object value) {
		return or(new QFilter(field, op, value));
	}

	/** Evaluates on a stored row, where a reference field holds the referenced id. */
	public boolean test(Map<String, Object> row) {
		boolean r = match(key(row.get(field)));
		for (Object[] j : joined) {
			boolean next = ((QFilter) j[1]).test(row);
			r = "and".equals(j[0]) ? r && next : r || next;
		}
		return r;
	}

	private boolean match(String v) {
		if (v == null) {
			return false;
		}
		if ("in".equals(op)) {
			Collection<?> c = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			return c.stream().anyMatch(o -> v.equals(key(o)));
		}
		String w = key(value);
		// In this stub any op other than "in" and "=" is read as "!=", so ">" or "like" gives a
		// plain inequality, unlike the platform's QFilter, which applies those operators.
		return w != null && ("=".equals(op) ? v.equals(w) : !v.equals(w));
	}

	private static String key(Object o) {
		if (o instanceof DynamicObject) {
			o = ((DynamicObject) o).getPkValue();
		}
		if (o instanceof Number && ((Number) o).doubleValue() == ((Number) o).longValue()) {
			return Long.toString(((Number) o).longValue());
		}
		return o == null ? null : o.toString();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(field + " " + op + " "
				+ (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
		joined.forEach(j -> b.append(" ").append(j[0]).append(" (").append(j[1]).append(")"));
		return b.toString();
	}
}
