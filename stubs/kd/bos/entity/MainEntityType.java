// Stand-in for the host platform's API: the type of a main entity (bill or basedata), read from metadata.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, JSONObject meta) {
        super(name, null, meta);
    }

    @Override
    public String toString() {
        return getName();
    }
}
