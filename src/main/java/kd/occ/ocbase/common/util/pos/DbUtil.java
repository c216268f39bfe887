/*
 * Holds the database route named "sys" for shared use.
 */
package kd.occ.ocbase.common.util.pos;

import kd.bos.db.DBRoute;

/** Database routes. */
public final class DbUtil {
    public static final DBRoute SYS = DBRoute.of("sys");

    private DbUtil() {
    }
}
