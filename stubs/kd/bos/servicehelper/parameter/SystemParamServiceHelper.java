// Stand-in for the host platform's API: bill type parameters, stored as records of the parameter form.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SystemParamServiceHelper {
    /**
     * The stored record of entity paramFormId whose "billtype" is the bill type (a pk or the bill type
     * object); else the record whose id is the bill type id; else null.
     */
    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        for (DynamicObject param : DataStore.all(paramFormId)) {
            if (param.containsProperty("billtype") && DataStore.key(param.get("billtype")).equals(billTypeId)) {
                return param;
            }
        }
        return DataStore.get(paramFormId, billTypeId);
    }
}
