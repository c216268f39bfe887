package kd.occ.ocococ.business.deliveryorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;

/** Initial state of delivery orders made by a conversion. */
public final class DeliveryOrderBotpHelper {
    private DeliveryOrderBotpHelper() {
    }

    /** The bill and every line wait for delivery. */
    public static void afterConvert(DynamicObject bill) {
        // Overrides any status the conversion copied. This applies to the bill and every
        // entryentity line; an empty entry leaves only the bill set.
        bill.set("deliveryallstatus", DeliveryStatus.SALE_WAIT_DELIVERY);
        for (DynamicObject line : bill.getDynamicObjectCollection("entryentity")) {
            line.set("deliverystatus", DeliveryStatus.SALE_WAIT_DELIVERY);
        }
    }
}
