// Stand-in for the host platform's API: an ORM filter, evaluated here in memory over dotted property paths
// (through basedata by pk, through entries where any row matches unless the row is bound by a query).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject obj) {
        return test(obj, null);
    }

    /** Left to right: ((this op1 f1) op2 f2) ...; bound maps an entry name to the one row a query is on. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = testSelf(obj, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, bound);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        for (Object v : resolve(obj, property, bound)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return eq(actual, value);
            case "!=":
            case "<>":
                return !eq(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                // Unlike SQL LIKE, the pattern runs as a Java regex, so characters such as . ( [
                // in the value act as regex syntax.
                String pattern = norm(value).replace("%", ".*").replace("_", ".");
                return actual != null && norm(actual).matches(pattern);
            case ">":
                return compare(actual, value) > 0;
            case "<":
                return compare(actual, value) < 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            if (eq(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static String norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        return v == null ? null : v.toString();
    }

    /**
     * Null equals null here, and != matches a null value, unlike SQL, where no comparison with
     * NULL is ever true.
     */
    private static boolean eq(Object a, Object b) {
        String x = norm(a);
        String y = norm(b);
        return x == null ? y == null : x.equals(y);
    }

    private static int compare(Object a, Object b) {
        String x = norm(a);
        String y = norm(b);
        // A null sorts below every value, so < and <= match null, which a SQL comparison with NULL
        // never does.
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    /** Every value at a dotted path: basedata objects give their pk, an entry gives its rows' pks. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(obj, obj.getDynamicObjectType().qualify(path).split("\\."), 0, bound, out);
        return out;
    }

    private static void walk(DynamicObject o, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        String seg = segs[i];
        DynamicObjectType type = o.getDynamicObjectType();
        if (!type.hasProperty(seg) && !type.isDynamic() && o.getParent() != null) {
            walk(o.getParent(), segs, i, bound, out);
            return;
        }
        Object v = o.get(seg);
        boolean last = i == segs.length - 1;
        if (v instanceof DynamicObjectCollection) {
            DynamicObject row = bound == null ? null : bound.get(seg);
            for (DynamicObject r : row != null ? Collections.singletonList(row) : (List<DynamicObject>) v) {
                if (last) {
                    out.add(r.getPkValue());
                } else {
                    walk(r, segs, i + 1, bound, out);
                }
            }
        } else if (last) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segs, i + 1, bound, out);
        } else {
            out.add(null);
        }
    }
}
