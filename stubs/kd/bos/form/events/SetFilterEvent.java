// Stand-in for the host platform's API: lets list plug-ins add filters to the rows shown.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> customQFilters = new ArrayList<>();
    public SetFilterEvent(Object source) { super(source); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
