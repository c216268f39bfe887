// Stand-in for the host platform's API: one property of a dynamic type (its kind, basedata target or entry row type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private final Object defaultValue;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, decimal, integer, long, boolean, date, basedata, entry or any. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public Object getDefault() {
        return defaultValue;
    }
}
