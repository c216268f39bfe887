// Stand-in for the host platform's API: the type of a bill entity.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, JSONObject meta) {
        super(name, meta);
    }
}
