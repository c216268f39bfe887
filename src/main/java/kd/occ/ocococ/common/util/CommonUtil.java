/*
 * Turns loosely typed values into long, int or String without throwing. Numbers are narrowed
 * directly, and anything else is parsed from its trimmed text as a BigDecimal. Missing, blank or
 * unparsable input becomes 0 or "".
 */
package kd.occ.ocococ.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** Null-safe conversions: 0 or "" when the value is missing or not a number. */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static long formatObjectToLong(Object obj) {
        // A DynamicObject is replaced by its primary key first, so a referenced record converts to
        // its id.
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Text such as " 12.9 " parses to 12.9 and longValue drops the fraction, giving 12; "abc"
        // gives 0.
        BigDecimal value = toDecimal(obj);
        return value == null ? 0L : value.longValue();
    }

    public static int formatObjectToInt(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        BigDecimal value = toDecimal(obj);
        return value == null ? 0 : value.intValue();
    }

    public static int formatStringToInt(String str) {
        return formatObjectToInt(str);
    }

    public static String formatStringToEmpty(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    private static BigDecimal toDecimal(Object obj) {
        try {
            return obj == null || obj.toString().trim().isEmpty() ? null : new BigDecimal(obj.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
