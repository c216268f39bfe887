// Stand-in for the host platform's API: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) { super(key, view); }
    public void setMustInput(boolean must) { view.setMustInput(key, must); }
    public boolean isMustInput() { return view.isMustInput(key); }
}
