// Stand-in for the host platform's API: base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) { }
    public void filterContainerInit(FilterContainerInitArgs args) { }
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
    public ListSelectedRowCollection getSelectedRows() { return ((IListView) getView()).getSelectedRows(); }
}
