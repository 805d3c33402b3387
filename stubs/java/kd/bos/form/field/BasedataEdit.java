// Stand-in for the host platform (kd.bos): a reference field with its F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends Control {
	/**
	 * Unlike the platform class, this stub exposes its listener lists as public fields.
	 */
	public final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();
	public final List<BeforeF7SelectListener> beforeSelectListeners = new ArrayList<>();
	public final List<AfterF7SelectListener> afterSelectListeners = new ArrayList<>();

	public BasedataEdit(String key) {
		super(key);
	}

	public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener l) {
		viewDetailListeners.add(l);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
		beforeSelectListeners.add(l);
	}

	public void addAfterF7SelectListener(AfterF7SelectListener l) {
		afterSelectListeners.add(l);
	}
}
