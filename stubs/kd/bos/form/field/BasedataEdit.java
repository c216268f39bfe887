// Stand-in for the host platform's API: a basedata editor.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public BasedataEdit(String key, IFormView view) { super(key, view); }
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { view.listen("f7", key, l); }
}
