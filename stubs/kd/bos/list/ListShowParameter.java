// Stand-in for the host platform's API: opens a list of an entity (billFormId) with a list layout (formId).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    /**
     * Always false in this stub, which has no setter; the platform's class can set it.
     */
    public boolean isLookUp() { return lookUp; }
}
