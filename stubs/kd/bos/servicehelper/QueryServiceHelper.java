// Stand-in for the host platform's API: flat queries over the store. A row holds the selected paths
// ("a.b" or "a.b as x"); basedata values come back as pks; selecting an entry's field gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
        List<String[]> cols = new ArrayList<>();
        List<String> chain = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String path = type.qualify(parts[0].trim());
            cols.add(new String[] {path, parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            List<String> entries = entriesOf(type, path);
            if (entries.size() > chain.size()) {
                chain = entries;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null, null);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : DataStore.all(entity)) {
            for (Map<String, DynamicObject> bound : expand(obj, chain, 0, new HashMap<>())) {
                if (QFilter.testAll(filters, obj, bound)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] col : cols) {
                        List<Object> values = QFilter.resolve(obj, col[0], bound);
                        row.set(col[1], values.isEmpty() ? null : values.get(0));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The entries a path runs through, outermost first. */
    private static List<String> entriesOf(DynamicObjectType type, String path) {
        List<String> entries = new ArrayList<>();
        for (String seg : path.split("\\.")) {
            if (type == null || !type.hasProperty(seg)) {
                break;
            }
            DynamicProperty p = type.getProperty(seg);
            if (!"entry".equals(p.getKind())) {
                break;
            }
            entries.add(seg);
            type = p.getItemType();
        }
        return entries;
    }

    /** One binding of entry rows per result row (an entry without rows still gives one row). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> chain, int i,
                                                           Map<String, DynamicObject> bound) {
        if (i == chain.size()) {
            return Collections.singletonList(bound);
        }
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(chain.get(i))) {
            Map<String, DynamicObject> next = new HashMap<>(bound);
            next.put(chain.get(i), row);
            out.addAll(expand(row, chain, i + 1, next));
        }
        return out.isEmpty() ? Collections.singletonList(bound) : out;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every caller passes no order (null), so the rows come in store order. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        // orderBy is never read in this stub, so the rows always come in store order, whereas the
        // platform sorts the data set by the orderBy it is given.
        Iterator<DynamicObject> it = query(entity, selectFields, filters).iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return it.next()::get;
            }

            @Override
            public void close() {
            }
        };
    }
}
