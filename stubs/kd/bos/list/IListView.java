// Stand-in for the host platform's API: a list view (rows of an entity limited by filters, a selection).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();
    ListSelectedRowCollection getSelectedRows();
    void refresh();
}
