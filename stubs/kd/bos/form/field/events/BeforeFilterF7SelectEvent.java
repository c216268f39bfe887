// Stand-in for the host platform's API: before the picker of a list filter column opens.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private List<QFilter> customQFilters;
    public BeforeFilterF7SelectEvent(Object source, String fieldName) { super(source); this.fieldName = fieldName; }
    public String getFieldName() { return fieldName; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> filters) { customQFilters = filters; }
}
