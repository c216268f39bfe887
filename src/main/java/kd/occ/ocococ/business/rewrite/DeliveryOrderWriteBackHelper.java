package kd.occ.ocococ.business.rewrite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocococ.business.deliveryorder.PosDeliveryOrderStatusHelper;

/**
 * Writes a delivery or sign status into a delivery order's lines (all lines when entryIds is null,
 * else the lines with those ids), the order itself, and the POS document and retail bill rows
 * its lines came from (their "corebillentryid"); saves them all. The POS document is the POS return
 * (ocpos_saleorder_return) for a retail return delivery order, else the POS sale order.
 */
public final class DeliveryOrderWriteBackHelper {
    /** The retail return delivery order bill type. */
    private static final long RETAIL_RETURN = 1047119905381539840L;

    private DeliveryOrderWriteBackHelper() {
    }

    public static void updateDeliveryOrderAndOtherDeliveryStatus(DynamicObject order, Collection<?> entryIds, DynamicObject status) {
        update(order, entryIds, "deliveryallstatus", "deliverystatus", status);
    }

    public static void updateDeliveryOrderAndOtherSignStatus(DynamicObject order, Collection<?> entryIds, String signStatus) {
        update(order, entryIds, "signallstatus", "signstatus", signStatus);
    }

    private static void update(DynamicObject order, Collection<?> entryIds, String billField, String field, Object value) {
        // null means every line. An empty collection matches no line, yet the overall field is
        // still set and the order still saved.
        Set<Long> lineIds = entryIds == null ? null : PosDeliveryOrderStatusHelper.toIds(entryIds);
        List<Object> coreIds = new ArrayList<>();
        for (DynamicObject line : order.getDynamicObjectCollection("entryentity")) {
            if (lineIds == null || lineIds.contains(DynamicObjectUtils.getPkValue(line))) {
                line.set(field, value);
                // Each corebillentryid is collected as is; toIds later drops empty ones.
                coreIds.add(line.get("corebillentryid"));
            }
        }
        // The overall field takes the value even when only some lines were set.
        order.set(billField, value);
        // The order is saved before the POS and retail documents are written, so a failure there
        // leaves the order already saved.
        SaveServiceHelper.save(new DynamicObject[] {order});
        String posEntity = DynamicObjectUtils.getPkValue(order, "billtype") == RETAIL_RETURN ? "ocpos_saleorder_return" : "ocpos_saleorder";
        PosDeliveryOrderStatusHelper.updataSaleOrderValue(posEntity, coreIds, field, value);
        PosDeliveryOrderStatusHelper.updataRetailOrderStatus(coreIds, field, value);
    }
}
