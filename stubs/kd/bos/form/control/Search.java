// Stand-in for the host platform's API: a search box firing its enter listeners.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public Search(String key, IFormView view) { super(key, view); }
    public void addEnterListener(SearchEnterListener l) { view.listen("search", key, l); }
}
