// Stand-in for the host platform (kd.bos): a listener of grid row clicks (no event is fired here).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
