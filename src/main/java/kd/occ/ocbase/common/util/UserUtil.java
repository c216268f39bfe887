/*
 * Lists the current user's channels as the distinct owner values of enabled ocdbd_channeluser rows
 * whose sysuser is the current user.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/** The current user's channels. */
public final class UserUtil {
    private UserUtil() {
    }

    /** Distinct channel ids (owner) of the current user's enabled channel users. */
    public static List<Object> getChannelIDs() {
        // The enable condition comes from F7Utils, so only rows with enable "1" count.
        QFilter filter = new QFilter("sysuser", "=", UserServiceHelper.getCurrentUserId()).and(F7Utils.getEnableStatus());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channeluser", "owner", filter.toArray())) {
            Object owner = row.get("owner");
            // Null owners are skipped, and the contains check drops repeats while keeping
            // first-seen order.
            if (owner != null && !ids.contains(owner)) {
                ids.add(owner);
            }
        }
        return ids;
    }
}
