package kd.occ.ocbase.common.pagemodel;

/**
 * Keys of the delivery order list's "billTypeId" param: the ids of the business types each list
 * shows (sales delivery, return recovery).
 */
public final class OcococDeliveryorder {
    /**
     * Boxed Long keys: compare with equals, since == on boxed values compares references.
     */
    public static final Long KEY_salesDelivery = 422876630176775168L;
    public static final Long KEY_returnRecovery = 688855385217756160L;

    private OcococDeliveryorder() {
    }
}
