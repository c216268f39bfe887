// Stand-in for the host platform's API: whom to call back (plug-in class and action id) when a child form closes.
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;
    public CloseCallBack(Object plugin, String actionId) { this(plugin == null ? null : plugin.getClass().getName(), actionId); }
    public CloseCallBack(String className, String actionId) { this.className = className; this.actionId = actionId; }
    public String getClassName() { return className; }
    public String getActionId() { return actionId; }
}
