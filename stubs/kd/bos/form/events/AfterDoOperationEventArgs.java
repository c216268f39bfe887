// Stand-in for the host platform's API: after an operation ran.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final boolean success;
    public AfterDoOperationEventArgs(Object source, String operateKey, boolean success) { super(source); this.operateKey = operateKey; this.success = success; }
    public String getOperateKey() { return operateKey; }
    public boolean isSuccess() { return success; }
}
