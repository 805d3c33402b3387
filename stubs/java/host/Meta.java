// Host shell: reads the entity and form metadata (dbc.meta of the module, isc.meta of the base stand-in).
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Lines: {@code entity NAME FIELD...} (a field is {@code name}, {@code name:kind}, {@code name>entity} or
 * {@code name[field,...]} for an entry), {@code form ID ENTITY|- FORM_PLUGINS|- [LIST_PLUGINS]} and
 * {@code row ENTITY field=value...} for preset rows.
 */
public class Meta {
	static final Map<String, MainEntityType> TYPES = new HashMap<>();
	static final Map<String, String[]> FORMS = new HashMap<>();
	static final List<String[]> PRESETS = new ArrayList<>();

	static {
		for (String file : new String[] { "/isc.meta", "/dbc.meta" }) {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(Meta.class.getResourceAsStream(file), StandardCharsets.UTF_8))) {
				r.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(Meta::read);
			} catch (Exception e) {
				throw new IllegalStateException(file, e);
			}
		}
	}

	private static void read(String line) {
		String[] t = line.split("\\s+");
		if ("entity".equals(t[0])) {
			MainEntityType type = new MainEntityType(t[1]);
			Arrays.stream(t, 2, t.length).forEach(f -> field(type, f));
			TYPES.put(t[1], type);
		} else if ("form".equals(t[0])) {
			FORMS.put(t[1], new String[] { t[2], t.length > 3 ? t[3] : "-", t.length > 4 ? t[4] : "-" });
		} else {
			PRESETS.add(t);
		}
	}

	private static void field(DynamicObjectType type, String f) {
		int b = f.indexOf('['), r = f.indexOf('>'), k = f.indexOf(':');
		if (b > 0) {
			DynamicObjectType entry = new DynamicObjectType(f.substring(0, b));
			entry.add(new DynamicProperty("seq", "int", null, null));
			for (String s : f.substring(b + 1, f.length() - 1).split(",")) {
				field(entry, s);
			}
			type.add(new DynamicProperty(entry.getName(), "entry", null, entry));
		} else if (r > 0) {
			type.add(new DynamicProperty(f.substring(0, r), "ref", f.substring(r + 1), null));
		} else {
			type.add(new DynamicProperty(k > 0 ? f.substring(0, k) : f, k > 0 ? f.substring(k + 1) : "text", null, null));
		}
	}

	/** The entity a form or entity id stands for, or null for a plain form. */
	public static String entity(String id) {
		String[] form = FORMS.get(id);
		return form != null ? (form[0].equals("-") ? null : form[0]) : TYPES.containsKey(id) ? id : null;
	}

	public static MainEntityType type(String id) {
		MainEntityType t = TYPES.get(entity(id));
		if (t == null) {
			throw new IllegalArgumentException("no entity " + id);
		}
		return t;
	}

	/** The plug-in class of a form (list false) or of its list, or null; a short name is one of the module's. */
	static String plugin(String id, boolean list) {
		String[] form = FORMS.get(id);
		String name = form == null ? "-" : form[list ? 2 : 1];
		return "-".equals(name) ? null : name.contains(".") ? name : "kd.isc.dbc.platform.plugin." + name;
	}
}
