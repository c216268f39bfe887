package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;

/** Filters for base data pickers: enabled is enable = "1", audited is status = "C". */
public final class F7Utils {
    private F7Utils() {
    }

    public static QFilter getEnableStatus() {
        // enable is compared as the text "1".
        return new QFilter("enable", "=", "1");
    }

    public static QFilter getEnableFilter() {
        return getEnableStatus();
    }

    public static QFilter getCommonStatusFilter() {
        // Both must hold: audited and enabled.
        return new QFilter("status", "=", "C").and(getEnableStatus());
    }
}
