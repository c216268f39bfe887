// Stand-in for the host platform's data store: entity name -> pk -> data entity, in memory.
// Reads and writes go through deep copies; basedata references are kept as pks and loaded again on read.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

    private DataStore() {
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Pks compare as longs where they are numbers. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(pk).trim());
        } catch (NumberFormatException e) {
            return String.valueOf(pk);
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = pk == null ? null : table(entity).get(key(pk));
        return stored == null ? null : copy(stored);
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            out.add(copy(o));
        }
        return out;
    }

    /** Stores a copy of the object, giving it and its entry rows ids where they have none. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), copy(obj));
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        if (key(obj.getPkValue()).equals(0L)) {
            obj.set("id", DB.genLongId(obj.getDynamicObjectType().getName()));
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void remove(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType(), dst);
                for (DynamicObject row : from) {
                    rows.add(copy(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> refTable = DATA.get(ref.getDynamicObjectType().getName());
                Object pk = key(ref.getPkValue());
                boolean stored = ref.getParent() == null && refTable != null && refTable.containsKey(pk);
                v = stored && isBasedata(src.getDynamicObjectType(), e.getKey()) ? pk : copy(ref);
            }
            dst.rawValues().put(e.getKey(), v);
        }
        return dst;
    }

    private static boolean isBasedata(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        return p != null && "basedata".equals(((DynamicProperty) p).getKind());
    }

    /**
     * Loads sample data: {"entity": [{"id": 1, "field": value, "basedatafield": pk, "entry": [{row}]}]}.
     * A record whose id is already stored is merged: only the fields given are set.
     */
    public static synchronized void loadJson(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : all.keySet()) {
            DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
            for (Object item : all.getJSONArray(entity)) {
                JSONObject record = (JSONObject) item;
                DynamicObject obj = record.get("id") == null ? null : table(entity).get(key(record.get("id")));
                if (obj == null) {
                    obj = new DynamicObject(type);
                }
                fill(obj, record);
                assignIds(obj);
                table(entity).put(key(obj.getPkValue()), obj);
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject record) {
        for (Map.Entry<String, Object> e : record.entrySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperties().get(e.getKey());
            if (p != null && "entry".equals(((DynamicProperty) p).getKind()) && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) e.getValue()) {
                    JSONObject rowJson = (JSONObject) item;
                    DynamicObject row = null;
                    for (DynamicObject r : rows) {
                        if (rowJson.get("id") != null && key(r.getPkValue()).equals(key(rowJson.get("id")))) {
                            row = r;
                        }
                    }
                    fill(row == null ? rows.addNew() : row, rowJson);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }
}
