package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** A bill type's parameter record; its parameter form is the bill type's "paramform" field. */
public final class BillTypeParameterHelper {
    private BillTypeParameterHelper() {
    }

    /** Null when the bill type or its parameter form is missing. */
    public static DynamicObject getBillTypeParameter(String formId, long billTypeId) {
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
        // A missing bill type reads as a blank paramform, so it also takes the null return.
        String paramForm = DynamicObjectUtils.getString(billType, "paramform");
        if (paramForm.isEmpty()) {
            return null;
        }
        // The cast assumes the host returns a DynamicObject.
        return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramForm, billTypeId);
    }
}
