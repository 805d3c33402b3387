// Stand-in for the host platform (kd.bos): a field of an entity: its kind (text combo int long date ref entry id).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
	public final String name;
	public final String kind;
	public final String ref;
	public final DynamicObjectType entryType;

	public DynamicProperty(String name, String kind, String ref, DynamicObjectType entryType) {
		this.name = name;
		this.kind = kind;
		this.ref = ref;
		this.entryType = entryType;
	}

	public String getName() {
		return name;
	}
}
