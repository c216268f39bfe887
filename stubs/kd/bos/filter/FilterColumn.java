// Stand-in for the host platform's API: one column of a list's filter container.
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    public FilterColumn(String fieldName) { this.fieldName = fieldName; }
    public String getFieldName() { return fieldName; }
}
