// Stand-in for the host platform's API: how a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    public void setShowType(ShowType t) { showType = t; }
}
