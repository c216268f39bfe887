// Stand-in for the host platform's API: base of write-back plug-ins, run when a pushed bill is saved or deleted.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {
    private String opType;

    /** Host: the operation type of the target bill's operation (save, draft, delete, ...). */
    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
