// Stand-in for the host platform's API: a list over an entity. Its layout ("lists" in the entity's metadata) names
// the plug-ins and filter columns; setFilter filters limit the rows; rows can be selected, opened and picked.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    ListView(ListShowParameter param, FormView parent, JSONObject layout) {
        super(param, parent, param.getBillFormId(), layout.getJSONArray("plugins").toJavaList(String.class));
        if (layout.containsKey("filters")) {
            for (String f : layout.getJSONArray("filters").toJavaList(String.class)) {
                filterColumns.add(new CommonFilterColumn(f));
            }
        }
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void loadData(EventObject e) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(args));
        refresh();
    }

    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        fireList(p -> p.setFilter(e));
        filters = e.getCustomQFilters();
    }

    @Override public IListModel getListModel() { return () -> entity; }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.addAll(selection);
        return c;
    }

    @Override
    protected void doOperation(String operateKey) {
        OperationServiceHelper.executeOperate(operateKey, entity, getSelectedRows().getPrimaryKeyValues());
        refresh();
    }

    // ---- the host's user entry points ----
    /** The rows the list shows: the entity's stored records passing every setFilter filter. */
    public List<DynamicObject> getRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject o : DataStore.all(entity)) {
            if (filters.stream().allMatch(f -> f.test(o))) {
                rows.add(o);
            }
        }
        return rows;
    }

    /** The user ticks rows by primary key (replacing the selection). */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            selection.add(new ListSelectedRow(pk));
        }
    }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : filterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                return (CommonFilterColumn) c;
            }
        }
        return null;
    }

    /** The user opens a row: beforeShowBill, then the bill form opens (returned). */
    public FormView openRow(Object pk) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(entity);
        bsp.setPkId(pk);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bsp);
        fireList(p -> p.beforeShowBill(e));
        showForm(bsp);
        return getChild();
    }

    /**
     * The user opens the picker of a filter column (e.g. "cashierid.sysuser.name"): filterContainerBeforeF7Select,
     * then the records of the column's last basedata entity that pass the plug-ins' custom filters.
     */
    public List<DynamicObject> pickFilterValues(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        DynamicObjectType t = type;
        String ref = entity;
        for (String seg : fieldName.split("\\.")) {
            DynamicProperty p = t.isDynamic() ? null : (DynamicProperty) t.getProperties().get(seg);
            if (p == null || !"basedata".equals(p.getKind())) {
                break;
            }
            ref = p.getRefEntity();
            t = Host.type(ref);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : DataStore.all(ref)) {
            if (e.getCustomQFilters() == null || e.getCustomQFilters().stream().allMatch(f -> f.test(o))) {
                out.add(o);
            }
        }
        return out;
    }
}
