// Stand-in for the host platform's API: listens to grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowDoubleClick(RowClickEvent e) { }
}
