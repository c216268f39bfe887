// Stand-in for the host platform's API: a basedata editor.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class BasedataEdit extends FieldEdit {
    public BasedataEdit(String key, IFormView view) { super(key, view); }
}
