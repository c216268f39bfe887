// Stand-in for the host platform's API: a control of a form view, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.FormView;

public class Control {
    protected final String key;
    protected final FormView view;
    public Control(String key, IFormView view) { this.key = key; this.view = (FormView) view; }
    public String getKey() { return key; }
    public IFormView getView() { return view; }
    public void addClickListener(ClickListener listener) { view.listen("click", key, listener); }
    public void setVisible(boolean visible) { view.setVisible(visible, key); }
    public void setEnable(boolean enable) { view.setEnable(enable, key); }
}
