// Stand-in for the host platform's API: the data model of an open form, built from the form's metadata.
// Entry rows are addressed relative to the current row of their parent entry; changes fire propertyChanged
// to the view's plug-ins unless the model is in init mode.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.DataStore;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;

    public FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
    }

    void setData(DynamicObject data) { this.data = data; currentRows.clear(); }

    /** The type declaring the property (the form's own type or one of its entry types), or null. */
    public DynamicObjectType ownerOf(String key) { return ownerOf(type, key); }

    private static DynamicObjectType ownerOf(DynamicObjectType t, String key) {
        if (t.hasProperty(key)) {
            return t;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            DynamicObjectType found = item == null ? null : ownerOf(item, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public DynamicProperty property(String key) {
        DynamicObjectType owner = ownerOf(key);
        return owner == null ? null : (DynamicProperty) owner.getProperties().get(key);
    }

    private DynamicObject target(String key, int row) {
        DynamicObjectType owner = ownerOf(key);
        if (owner == null || owner.getParent() == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(owner.getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int rowFor(String key) {
        DynamicObjectType owner = ownerOf(key);
        return owner == null || owner.getParent() == null ? -1 : getEntryCurrentRowIndex(owner.getName());
    }

    @Override public DynamicObjectType getDataEntityType() { return type; }
    @Override public DynamicObject getDataEntity() { return data; }
    @Override public DynamicObject getDataEntity(boolean includeEntry) { return data; }
    @Override public Object getValue(String key) { return getValue(key, rowFor(key)); }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject obj = target(key, row);
        return obj == null ? null : obj.get(key);
    }

    @Override public void setValue(String key, Object value) { setValue(key, value, rowFor(key)); }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject obj = target(key, row);
        if (obj == null) {
            throw new IndexOutOfBoundsException("No row " + row + " for field " + key);
        }
        DynamicProperty p = property(key);
        if (p != null && "basedata".equals(p.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.get(p.getRefEntity(), value);
        }
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (!init && p != null && !same(old, now)) {
            ChangeData cd = new ChangeData(obj, row, old, now);
            view.fire(pl -> pl.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {cd})));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override public void setItemValueByID(String key, Object pk) { setValue(key, pk); }
    @Override public void setItemValueByID(String key, Object pk, int row) { setValue(key, pk, row); }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectType owner = ownerOf(entryKey);
        if (owner == null) {
            throw new IllegalArgumentException("No entry " + entryKey + " on " + type.getName());
        }
        if (owner.getParent() == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(owner.getName());
        int row = getEntryCurrentRowIndex(owner.getName());
        if (row < 0 || row >= parents.size()) {
            DynamicProperty p = (DynamicProperty) owner.getProperties().get(entryKey);
            return new DynamicObjectCollection(p.getItemType(), null);
        }
        return parents.get(row).getDynamicObjectCollection(entryKey);
    }

    @Override public DynamicObject getEntryRowEntity(String entryKey, int row) { return getEntryEntity(entryKey).get(row); }
    @Override public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    /**
     * No row-added event reaches the plug-ins in this stub, unlike the platform model, which
     * notifies them of new entry rows.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        row = Math.max(0, Math.min(row, rows.size()));
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override public void beginInit() { init = true; }
    @Override public void endInit() { init = false; }
    @Override public boolean isInitialized() { return init; }
}
