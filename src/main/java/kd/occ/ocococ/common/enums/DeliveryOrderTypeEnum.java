/*
 * Gives each delivery order bill type its fixed bill-type record id, read through getId.
 */
package kd.occ.ocococ.common.enums;

/** Delivery order bill types. */
public enum DeliveryOrderTypeEnum {
    DISTRIBUTIONDELIVERY(1038197845456356352L),
    RETAILDELIVERY(1047118809342782464L),
    DISTRIBUTIONRETURN(1041299740748200960L);

    private final long id;

    DeliveryOrderTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
