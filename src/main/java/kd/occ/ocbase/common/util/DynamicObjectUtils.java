package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.occ.ocococ.common.util.CommonUtil;

/**
 * Null-safe readers and writers of data entities. A key is a property name or a dotted path
 * (through basedata, and through entries to their first row); a missing object or property
 * reads as null, "", 0 or false.
 */
public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /**
     * An exact property name wins over a dotted path. For example, "entryentity.qty" reads the qty
     * of the first entry row. An empty entry, or a head that is neither an object nor a
     * collection, gives null.
     */
    public static Object get(DynamicObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        if (obj.containsProperty(key)) {
            return obj.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = get(obj, key.substring(0, dot));
        // Only the first entry row is followed; later rows are never read.
        if (head instanceof DynamicObjectCollection) {
            Collection<?> rows = (Collection<?>) head;
            head = rows.isEmpty() ? null : rows.iterator().next();
        }
        return head instanceof DynamicObject ? get((DynamicObject) head, key.substring(dot + 1)) : null;
    }

    public static String getString(DynamicObject obj, String key) {
        Object v = get(obj, key);
        return v == null ? "" : v.toString();
    }

    public static int getInt(DynamicObject obj, String key) {
        return CommonUtil.formatObjectToInt(get(obj, key));
    }

    public static long getLong(DynamicObject obj, String key) {
        return CommonUtil.formatObjectToLong(get(obj, key));
    }

    public static boolean getBoolean(DynamicObject obj, String key) {
        Object v = get(obj, key);
        // Boolean true, the text "true" in any case and "1" read as true; null and anything else
        // read as false.
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
        Object v = get(obj, key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Null and blank strings read as zero. A string that is not a number throws
        // NumberFormatException.
        return v instanceof Number || (v instanceof String && !((String) v).trim().isEmpty())
                ? new BigDecimal(v.toString().trim()) : BigDecimal.ZERO;
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        Object v = get(obj, key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        Object v = get(obj, key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** The object's own pk as a long, 0 for none. */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : CommonUtil.formatObjectToLong(obj.getPkValue());
    }

    /** The pk of the basedata at key (a plain number is taken as the pk), 0 for none. */
    public static long getPkValue(DynamicObject obj, String key) {
        Object v = get(obj, key);
        if (v instanceof DynamicObject) {
            return getPkValue((DynamicObject) v);
        }
        // When the basedata object is not loaded, this falls back to the raw key + "_id" property,
        // but only for plain keys the object has.
        if (v == null && obj != null && key.indexOf('.') < 0 && obj.containsProperty(key)) {
            v = obj.get(key + "_id");
        }
        return CommonUtil.formatObjectToLong(v);
    }

    public static long getDynamicObjectLPkValue(DynamicObject obj, String key) {
        return getPkValue(obj, key);
    }

    /** Sets the basedata at key to the object of that pk (none for a pk of 0 or less). */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String key, Object pk) {
        long id = CommonUtil.formatObjectToLong(pk);
        // A pk of 0 or less clears the field instead of pointing at a record.
        obj.set(key, id > 0 ? Long.valueOf(id) : null);
    }

    public static void setBaseDataByPkValue(IDataModel model, String key, Object pk) {
        long id = CommonUtil.formatObjectToLong(pk);
        model.setValue(key, id > 0 ? Long.valueOf(id) : null);
    }

    public static void setBaseDataByPkValue(IDataModel model, String key, Object pk, int row) {
        long id = CommonUtil.formatObjectToLong(pk);
        model.setValue(key, id > 0 ? Long.valueOf(id) : null, row);
    }

    /** Copies every property but the pk and the ignored keys; entry rows are copied as new rows. */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source, Set<String> ignoreKeys) {
        // The same ignoreKeys apply inside entry rows. Row "id" is never copied, so new rows keep
        // their own pk.
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || (ignoreKeys != null && ignoreKeys.contains(name))) {
                continue;
            }
            Object v = source.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                // Target rows are cleared first, so existing rows are replaced, not merged.
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copyPropertiesWithOutId(rows.addNew(), row, ignoreKeys);
                }
            } else {
                target.set(name, v);
            }
        }
    }
}
