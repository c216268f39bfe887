// Stand-in for the host platform's API: the filter columns of a list, handed to plug-ins at start.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final List<FilterColumn> columns;
    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) { super(source); this.columns = columns; }
    public List<FilterColumn> getCommonFilterColumns() { return columns; }
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : columns) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }
}
