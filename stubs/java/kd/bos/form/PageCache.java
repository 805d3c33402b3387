// Stand-in for the host platform (kd.bos): text values kept for the life of a form.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {
	private final Map<String, String> values = new HashMap<>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}
}
