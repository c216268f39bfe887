/*
 * Checks whether a value is empty, treating null and empty strings, collections, maps and arrays
 * alike.
 */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/** Common checks. */
public final class CommonUtils {
    private CommonUtils() {
    }

    /** True for null, or an empty string, collection, map or array. */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object counts as not empty, as do non-empty arrays and whitespace-only strings
        // such as " ".
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
