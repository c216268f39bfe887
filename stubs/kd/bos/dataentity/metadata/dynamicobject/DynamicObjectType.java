// Stand-in for the host platform's API: a data entity type built from metadata JSON (fields, entries, defaults).
// A type without metadata is dynamic: its properties are created untyped on first use.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.exception.KDBizException;

public class DynamicObjectType {
    private static final List<String> KINDS = Arrays.asList("text", "decimal", "integer", "long", "boolean", "date", "any");

    private final String name;
    private final DynamicObjectType parent;
    private final JSONObject meta;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, DynamicObjectType parent, JSONObject meta) {
        this.name = name;
        this.parent = parent;
        this.meta = meta;
        properties.add(new DynamicProperty("id", "long", null, null, null));
        if (parent != null) {
            properties.add(new DynamicProperty("seq", "integer", null, null, null));
        }
        if (meta == null) {
            return;
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                properties.add(toProperty(field.getKey(), field.getValue()));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType itemType = new DynamicObjectType(entry, this, entries.getJSONObject(entry));
                properties.add(new DynamicProperty(entry, "entry", null, itemType, null));
            }
        }
    }

    private static DynamicProperty toProperty(String key, Object spec) {
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
        Object def = spec instanceof JSONObject ? ((JSONObject) spec).get("default") : null;
        if (KINDS.contains(type)) {
            return new DynamicProperty(key, type, null, null, def);
        }
        return new DynamicProperty(key, "basedata", type, null, def);
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public boolean isDynamic() {
        return meta == null;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property, or null when a dynamic type has none of that name; a declared type fails. */
    public DynamicProperty getProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        if (p == null && !isDynamic()) {
            throw new KDBizException("Property " + propName + " is not declared on " + name);
        }
        return (DynamicProperty) p;
    }

    public boolean hasProperty(String propName) {
        return properties.get(propName) != null;
    }

    /** Creates the untyped property of a dynamic type. */
    public DynamicProperty addProperty(String propName) {
        DynamicProperty p = new DynamicProperty(propName, "any", null, null, null);
        properties.add(p);
        return p;
    }

    /**
     * Qualifies a path whose first segment is a field of an entry: field keys are unique in an entity, so
     * "qty" on a bill means "entryentity.qty". Paths that start with a declared property stay as they are.
     */
    public String qualify(String path) {
        String first = path.split("\\.")[0];
        if (isDynamic() || hasProperty(first)) {
            return path;
        }
        for (IDataEntityProperty p : properties) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item != null) {
                String inner = item.qualify(path);
                if (item.hasProperty(inner.split("\\.")[0])) {
                    return p.getName() + "." + inner;
                }
            }
        }
        return path;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The value an unset property reads as. */
    public static Object defaultOf(DynamicProperty p) {
        Object def = p.getDefault();
        switch (p.getKind()) {
            case "text":
                return def == null ? "" : def.toString();
            case "decimal":
                return def == null ? BigDecimal.ZERO : new BigDecimal(def.toString());
            case "integer":
                return def == null ? 0 : Integer.valueOf(def.toString());
            case "long":
                return def == null ? 0L : Long.valueOf(def.toString());
            case "boolean":
                return def != null && Boolean.parseBoolean(def.toString());
            default:
                return def;
        }
    }
}
