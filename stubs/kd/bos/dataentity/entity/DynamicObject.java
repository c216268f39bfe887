// Stand-in for the host platform's API: a data entity, a property map typed by its DynamicObjectType.
// Basedata properties hold the referenced object, or its pk until first read (then loaded from the store).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The raw values, for the host's own copy and query code. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return type.hasProperty(name);
    }

    private DynamicProperty property(String name, boolean create) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && create) {
            p = type.addProperty(name);
        }
        return p;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(String name) {
        if (!type.hasProperty(name)) {
            if (name.endsWith("_id") && type.hasProperty(name.substring(0, name.length() - 3))) {
                DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
                return ref == null ? 0L : ref.getPkValue();
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.hasProperty(name.substring(0, dot))) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
        }
        DynamicProperty p = property(name, false);
        if (p == null) {
            return values.get(name);
        }
        Object v = values.get(name);
        if ("entry".equals(p.getKind())) {
            if (v == null) {
                v = new DynamicObjectCollection(p.getItemType(), this);
                values.put(name, v);
            }
            return v;
        }
        if (v == null) {
            v = DynamicObjectType.defaultOf(p);
        }
        if ("basedata".equals(p.getKind()) && v != null && !(v instanceof DynamicObject)) {
            v = DataStore.get(p.getRefEntity(), v);
            values.put(name, v);
        }
        return v;
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name, true);
        values.put(name, convert(p, value));
    }

    private Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "text":
                return v.toString();
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
            case "date":
                return v instanceof Date ? v : parseDate(v.toString());
            case "basedata":
                if (v instanceof DynamicObject) {
                    return v;
                }
                long pk = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                return pk == 0L ? null : pk;
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
                for (Object row : (Iterable<?>) v) {
                    rows.add((DynamicObject) row);
                }
                return rows;
            default:
                return v;
        }
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + s);
        }
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public boolean isInitialized() {
        return initializing;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }
}
