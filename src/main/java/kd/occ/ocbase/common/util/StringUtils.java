package kd.occ.ocbase.common.util;

/** String checks: empty means null or a blank text form. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(Object obj) {
        // Whitespace-only text, and any object whose toString is blank, count as empty.
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
