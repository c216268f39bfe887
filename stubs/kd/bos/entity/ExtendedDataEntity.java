// Stand-in for the host platform's API: a data entity (bill or entry row) wrapped for conversion plug-ins.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String prop) {
        return dataEntity.get(prop);
    }

    public void setValue(String prop, Object value) {
        dataEntity.set(prop, value);
    }
}
