// Stand-in for the host platform's API: the grid showing an entry; keeps the user's row selection (not its paging).
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    public EntryGrid(String key, IFormView view) { super(key, view); }
    public String getEntryKey() { return key; }
    public int[] getSelectRows() { return selectRows.clone(); }
    public void selectRows(int... rows) { selectRows = rows.clone(); }
    public void addRowClickListener(RowClickEventListener l) { view.listen("row", key, l); }
    public void setSplitPage(boolean split) { }
}
