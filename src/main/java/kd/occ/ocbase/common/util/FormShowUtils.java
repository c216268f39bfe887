/*
 * Builds a FormShowParameter for opening a form. It sets the form id, the show type through the
 * open style, the operation status, an optional caption and any custom params, and returns the
 * parameter.
 */
package kd.occ.ocbase.common.util;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/** Builds the show parameter of a form; a blank caption keeps the form's own. */
public final class FormShowUtils {
    private FormShowUtils() {
    }

    public static FormShowParameter openNewForm(String caption, String formId, ShowType showType,
            OperationStatus status, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Only a null or zero-length caption is skipped; a whitespace-only caption is still set.
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        // A null map adds no custom params; otherwise every entry is set under its own key.
        if (customParams != null) {
            for (Map.Entry<String, Object> param : customParams.entrySet()) {
                parameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
        return parameter;
    }
}
