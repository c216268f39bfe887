package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * The current user's org grants: perm_userorg records (user, org, viewtype). A grant holds for every
 * entity; a blank viewtype holds for every view.
 */
public final class OrgHelper {
    /** The sales view. */
    public static final String VIEW_SALE = "02";

    private OrgHelper() {
    }

    public static String getOrgViewType() {
        return VIEW_SALE;
    }

    /**
     * Distinct org ids in query order. A grant matches when its viewtype is blank or equals
     * viewType. The list is empty when the user has no matching grant.
     */
    public static List<Long> getHasPermissionOrg(String entityId, String viewType) {
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId());
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userorg", "org,viewtype", filter.toArray())) {
            String type = DynamicObjectUtils.getString(grant, "viewtype");
            long orgId = DynamicObjectUtils.getLong(grant, "org");
            // The contains check keeps an org granted by several rows only once.
            if ((type.isEmpty() || type.equals(viewType)) && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
