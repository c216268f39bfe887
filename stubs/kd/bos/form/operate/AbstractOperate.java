// Stand-in for the host platform's API: an operation invoked on a form or list.
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;
    private final Object view;
    public AbstractOperate(String operateKey, Object view) { this.operateKey = operateKey; this.view = view; }
    public String getOperateKey() { return operateKey; }
    public Object getView() { return view; }
}
