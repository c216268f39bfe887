// Stand-in for the host platform's API: before a basedata picker of a field opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final String name;
    private final List<QFilter> customQFilters = new ArrayList<>();
    public BeforeF7SelectEvent(Object source, String name) { super(source); this.name = name; }
    public String getName() { return name; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
