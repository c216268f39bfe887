// Stand-in for the host platform's API: a text editor; its button click goes to the click listeners.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public TextEdit(String key, IFormView view) { super(key, view); }
    public void addButtonClickListener(ClickListener l) { addClickListener(l); }
}
