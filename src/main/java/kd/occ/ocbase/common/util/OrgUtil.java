package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org relations, stored as records of bos_org_biz_relation (fromorg, toorg, type); the type is the
 * method's relation name, e.g. "InventoryOrg2Org". The first match wins; null when none.
 */
public final class OrgUtil {
    private OrgUtil() {
    }

    /**
     * Callers must handle null, since an org may have no relation of the type.
     */
    public static Long getInventoryOrg2Org(long orgId) {
        return relation(orgId, "InventoryOrg2Org");
    }

    public static Long getPurchaseOrg2Org(long orgId) {
        return relation(orgId, "PurchaseOrg2Org");
    }

    public static Long getAccountOrg2Org(long orgId) {
        return relation(orgId, "AccountOrg2Org");
    }

    public static Long getPurchaseOrgFromOrg(long orgId) {
        return relation(orgId, "PurchaseOrgFromOrg");
    }

    public static Long getPurchaseOrgToInventoryOrg(long orgId) {
        return relation(orgId, "PurchaseOrgToInventoryOrg");
    }

    /**
     * Only toorg is read, from the single row queryOne returns.
     */
    private static Long relation(long orgId, String type) {
        QFilter filter = new QFilter("fromorg", "=", orgId).and(new QFilter("type", "=", type));
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_biz_relation", "toorg", filter.toArray());
        long toOrg = DynamicObjectUtils.getLong(row, "toorg");
        // A missing row reads as 0, so no relation and a zero toorg both give null, never 0.
        return toOrg > 0 ? Long.valueOf(toOrg) : null;
    }
}
