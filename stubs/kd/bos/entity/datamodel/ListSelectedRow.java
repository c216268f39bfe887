// Stand-in for the host platform's API: a selected list row (bill primary key).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public ListSelectedRow(Object primaryKeyValue, Boolean selected) { this(primaryKeyValue); }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
}
