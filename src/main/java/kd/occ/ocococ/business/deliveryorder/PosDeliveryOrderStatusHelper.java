/*
 * Writes delivery results, keyed by core entry ids, into delivery orders, POS sale documents and
 * retail bills. Each public method turns the ids into a set of non-zero longs with toIds and loads
 * the documents with a row carrying one of them. It then changes the matching rows and saves all
 * loaded documents in one call. Delivery order lines match on corebillentryid through loadOrders,
 * POS salesorderdelivery rows on their own pk, and retail ribilldelivery rows on
 * srcdeliveryentryid.
 */
package kd.occ.ocococ.business.deliveryorder;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocococ.common.util.CommonUtil;

/**
 * Writes delivery results into the documents of core (POS sale order) delivery rows: the delivery
 * order lines whose "corebillentryid" is one of the ids, the POS sale order rows
 * goodsentryentity.salesorderdelivery with those ids, and the retail bill rows
 * entryentity.ribilldelivery whose "srcdeliveryentryid" is one of them.
 */
public final class PosDeliveryOrderStatusHelper {
    private PosDeliveryOrderStatusHelper() {
    }

    /** Sets the lines' status; an order whose lines all have it gets it as its overall status. */
    public static void updataDeliveryOrderStatus(List<Object> coreEntryIds, DynamicObject status) {
        Set<Long> ids = toIds(coreEntryIds);
        DynamicObject[] orders = loadOrders(ids);
        for (DynamicObject order : orders) {
            // Each order starts as all-matching; any line outside the ids that does not already
            // hold the same status clears the flag.
            boolean all = true;
            for (DynamicObject line : order.getDynamicObjectCollection("entryentity")) {
                if (ids.contains(line.getLong("corebillentryid"))) {
                    line.set("deliverystatus", status);
                } else {
                    // Both sides go through CommonUtil.formatObjectToLong. Example: for lines A
                    // and B with only A's id given, the order gets the overall status only if B
                    // already holds it.
                    all &= CommonUtil.formatObjectToLong(line.get("deliverystatus")) == CommonUtil.formatObjectToLong(status);
                }
            }
            if (all) {
                order.set("deliveryallstatus", status);
            }
        }
        // Every loaded order is saved, including one whose overall status did not change.
        SaveServiceHelper.save(orders);
    }

    /** Adds the dialog's tracking number and logistics company as a logisticsinfo row of each order. */
    public static void updataReturnDataToDeliveryOrder(List<Object> coreEntryIds, DynamicObject returnData) {
        DynamicObject[] orders = loadOrders(toIds(coreEntryIds));
        for (DynamicObject order : orders) {
            // Each call adds a new logistics row to each order, so two calls with the same data
            // leave two rows.
            DynamicObject row = order.getDynamicObjectCollection("logisticsinfo").addNew();
            row.set("logisticscompany", returnData.get("logisticcompany"));
            row.set("logisticsbill", returnData.get("trackingno"));
        }
        SaveServiceHelper.save(orders);
    }

    /**
     * Sets the field on every salesorderdelivery row, under any goods row, whose own pk is in the
     * ids. The entity chooses the POS document type, and all bills loaded are saved.
     */
    public static void updataSaleOrderValue(String entity, List<Object> coreEntryIds, String field, Object value) {
        Set<Long> ids = toIds(coreEntryIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "goodsentryentity",
                new QFilter("goodsentryentity.salesorderdelivery.id", "in", ids).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject goods : bill.getDynamicObjectCollection("goodsentryentity")) {
                for (DynamicObject row : goods.getDynamicObjectCollection("salesorderdelivery")) {
                    if (ids.contains(CommonUtil.formatObjectToLong(row.getPkValue()))) {
                        row.set(field, value);
                    }
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Walks retail bills the same way but matches ribilldelivery rows by srcdeliveryentryid
     * instead of by their pk.
     */
    public static void updataRetailOrderStatus(List<Object> coreEntryIds, String field, Object value) {
        Set<Long> ids = toIds(coreEntryIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load("ocococ_retailbill", "entryentity",
                new QFilter("entryentity.ribilldelivery.srcdeliveryentryid", "in", ids).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject line : bill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject row : line.getDynamicObjectCollection("ribilldelivery")) {
                    if (ids.contains(row.getLong("srcdeliveryentryid"))) {
                        row.set(field, value);
                    }
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Loads only the entry and logistics fields used by the two order methods, for orders with at
     * least one matching line.
     */
    private static DynamicObject[] loadOrders(Set<Long> ids) {
        return BusinessDataServiceHelper.load("ocococ_deliveryorder", "entryentity,logisticsinfo",
                new QFilter("entryentity.corebillentryid", "in", ids).toArray());
    }

    /** The non-zero ids among the values. */
    public static Set<Long> toIds(Collection<?> values) {
        // Any value that CommonUtil.formatObjectToLong turns into 0 is dropped, and duplicates
        // collapse in the set.
        Set<Long> ids = new HashSet<>();
        if (values != null) {
            for (Object value : values) {
                long id = CommonUtil.formatObjectToLong(value);
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
