// Stand-in for the host platform's API: object helpers.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean nullSafeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
