package kd.occ.ocococ.business.push;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Push checks: a bill may be pushed on once it is audited (billstatus "C") and, for a delivery
 * order, has a bill type. "" when allowed, else a message naming the bill.
 */
public final class DeliveryOrderPushHelper {
    private DeliveryOrderPushHelper() {
    }

    /**
     * The bill type is checked before the audit state, so an unaudited order without a bill type
     * gets the bill type message. A null order gives an empty bill number in the message.
     */
    public static String checkDeliveryOrderAllowPush(DynamicObject order, String billTypeNumber) {
        String billNo = DynamicObjectUtils.getString(order, "billno");
        if (billTypeNumber == null || billTypeNumber.isEmpty()) {
            return String.format("发货单%s没有单据类型，不能下推。", billNo);
        }
        return audited(order) ? "" : String.format("发货单%s未审核，不能下推。", billNo);
    }

    public static String checkRetailOrderAllowPush(DynamicObject retailBill) {
        return audited(retailBill) ? "" : String.format("零售单%s未审核，不能下推。", DynamicObjectUtils.getString(retailBill, "billno"));
    }

    private static boolean audited(DynamicObject bill) {
        return "C".equals(DynamicObjectUtils.getString(bill, "billstatus"));
    }
}
