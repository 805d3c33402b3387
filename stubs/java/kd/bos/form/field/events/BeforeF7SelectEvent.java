// Stand-in for the host platform (kd.bos): the request to open a reference's F7 list.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelEvent;

public class BeforeF7SelectEvent extends CancelEvent {
	private final DynamicProperty property;
	private final FormShowParameter formShowParameter;

	public BeforeF7SelectEvent(Object source, DynamicProperty property, FormShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	public DynamicProperty getProperty() {
		return property;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}
}
