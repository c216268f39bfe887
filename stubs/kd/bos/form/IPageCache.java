// Stand-in for the host platform's API: the page cache of one open form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
    void remove(String key);
}
