// Stand-in for the host platform (kd.bos): an entity or entry type, its fields by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
	private final String name;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
		add(new DynamicProperty("id", "id", null, null));
	}

	public void add(DynamicProperty p) {
		properties.put(p.name, p);
	}

	public String getName() {
		return name;
	}

	public Map<String, DynamicProperty> getProperties() {
		return properties;
	}
}
