// Stand-in for the host platform's API: opens a bill form, new or by primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT); }
}
