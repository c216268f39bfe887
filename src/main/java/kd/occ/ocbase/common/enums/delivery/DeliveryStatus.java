package kd.occ.ocbase.common.enums.delivery;

/** Ids of the delivery status records (ococic_deliverstatus). */
public final class DeliveryStatus {
    /** 待发货 */
    public static final Long SALE_WAIT_DELIVERY = 1026077891928346624L;
    /** 装车中 */
    public static final Long SALE_TRUCK_LOADING = 1026078526409128960L;
    /** 已出库 */
    public static final Long SALE_OUTBOUND = 1026078775852776448L;

    /**
     * The ids are boxed Long values, so compare them with equals, not ==.
     */
    private DeliveryStatus() {
    }
}
