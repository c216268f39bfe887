// Stand-in for the host platform's API: how a form opens (nothing is shown here, so it is not kept).
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType t) { }
}
