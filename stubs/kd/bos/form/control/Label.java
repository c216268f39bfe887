// Stand-in for the host platform's API: a text label.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {
    private String text = "";
    public Label(String key, IFormView view) { super(key, view); }
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}
