/*
 * Finds delivery order lines that still need serial numbers. getItemNoSerialList loads the orders
 * by id and walks each line. For lines that pass the cheap checks, it calls isSerial, which asks
 * bd_materialinventoryinfo whether the material has serials enabled. Each qualifying line becomes
 * one map holding its goods, material, auxiliary property, the order's stock org, the quantity and
 * the line id.
 */
package kd.occ.ocococ.business.deliveryorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/** Delivery order lines that still lack serial numbers. */
public final class DeliverySerialHelper {
    private DeliverySerialHelper() {
    }

    /**
     * One map per line of the orders whose material has serials enabled and fewer serials than its
     * quantity (whole units); "saleorderid" is the line's id, "selectnumber" the quantity.
     */
    public static List<Map<String, Object>> getItemNoSerialList(List<Object> orderIds) {
        List<Map<String, Object>> items = new ArrayList<>();
        // A null or empty id list returns an empty list without any query.
        if (orderIds == null || orderIds.isEmpty()) {
            return items;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("ocococ_deliveryorder", "stockorg,entryentity",
                new QFilter("id", "in", orderIds).toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject line : order.getDynamicObjectCollection("entryentity")) {
                long materialId = DynamicObjectUtils.getPkValue(line, "material");
                // The quantity is truncated to whole units: 2.7 becomes 2, so a line that already
                // has two serials is skipped.
                int qty = DynamicObjectUtils.getBigDecimal(line, "qty").intValue();
                // The lookup runs last, so the per-material query runs only for lines that have a
                // material and too few serials. A quantity of 0 is always skipped, because any row
                // count is at least 0.
                if (materialId == 0L || line.getDynamicObjectCollection("subentryentity").size() >= qty || !isSerial(materialId)) {
                    continue;
                }
                Map<String, Object> item = new HashMap<>(8);
                item.put("goodsid", DynamicObjectUtils.getPkValue(line, "item"));
                item.put("materialid", materialId);
                item.put("auxpty", DynamicObjectUtils.getPkValue(line, "materialass"));
                item.put("stockorg", DynamicObjectUtils.getPkValue(order, "stockorg"));
                item.put("selectnumber", qty);
                item.put("saleorderid", DynamicObjectUtils.getPkValue(line));
                items.add(item);
            }
        }
        return items;
    }

    private static boolean isSerial(long materialId) {
        // One inventory-info row with serials enabled for the material's master id is enough.
        QFilter filter = new QFilter("masterid", "=", materialId).and(new QFilter("enableserial", "=", Boolean.TRUE));
        return QueryServiceHelper.queryOne("bd_materialinventoryinfo", "id", filter.toArray()) != null;
    }
}
