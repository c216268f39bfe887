/*
 * Prepares bills pushed from delivery orders for serial relations and builds those relations.
 * autoSetPrimaryKey gives each bill, and each of its billentry rows, a fresh id wherever the pk
 * reads as 0. queryDeliveryOrderSnData loads the delivery orders that contain the given line ids
 * and collects each line's serial file id and serial number in row order. buildSaleOutBillSn and
 * buildPurInBillSn turn one line's list into a new sbs_billsnrelation for a sales-out or
 * purchase-in bill line. Because billId and entryId are copied into the relation, they should be
 * set before the relation is built.
 */
package kd.occ.ocbase.business.handle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/** Serial number relations of bills pushed from delivery orders. */
public final class ScmSNHandle {
    private ScmSNHandle() {
    }

    /** Gives fresh ids to the bills and their "billentry" rows that lack one; returns the bills. */
    public static List<DynamicObject> autoSetPrimaryKey(ExtendedDataEntity[] entities) {
        // Returns the bills in input order; a bill whose billentry collection is null keeps its
        // rows as they are.
        List<DynamicObject> bills = new ArrayList<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            setId(bill);
            DynamicObjectCollection rows = DynamicObjectUtils.getDynamicObjectCollection(bill, "billentry");
            if (rows != null) {
                rows.forEach(ScmSNHandle::setId);
            }
            bills.add(bill);
        }
        return bills;
    }

    private static void setId(DynamicObject obj) {
        // Draws a new id from the entity type's name only when the pk reads as 0, so an existing
        // id is kept and a second call changes nothing.
        if (DynamicObjectUtils.getPkValue(obj) == 0L) {
            obj.set("id", DB.genLongId(obj.getDynamicObjectType().getName()));
        }
    }

    /** Delivery order line id -> its serials {serial file id, serial number}, in row order. */
    public static Map<Long, List<Object[]>> queryDeliveryOrderSnData(Collection<Long> entryIds) {
        Map<Long, List<Object[]>> snData = new HashMap<>();
        // Null or empty input returns an empty map without running a query.
        if (entryIds == null || entryIds.isEmpty()) {
            return snData;
        }
        QFilter filter = new QFilter("entryentity.id", "in", entryIds);
        // Loads only the entry and subentry fields of every order that holds any of the given line
        // ids.
        for (DynamicObject order : BusinessDataServiceHelper.load("ocococ_deliveryorder", "entryentity,subentryentity", filter.toArray())) {
            for (DynamicObject line : order.getDynamicObjectCollection("entryentity")) {
                long lineId = DynamicObjectUtils.getPkValue(line);
                // Other lines of a loaded order are skipped, so only the requested ids become
                // keys; a line with no serials maps to an empty list.
                if (!entryIds.contains(lineId)) {
                    continue;
                }
                List<Object[]> serials = new ArrayList<>();
                for (DynamicObject sn : line.getDynamicObjectCollection("subentryentity")) {
                    serials.add(new Object[] {DynamicObjectUtils.getPkValue(sn, "scmserialid"),
                            DynamicObjectUtils.getString(sn, "supplyserialnumber")});
                }
                snData.put(lineId, serials);
            }
        }
        return snData;
    }

    public static DynamicObject buildSaleOutBillSn(long billId, long entryId, List<Object[]> snData) {
        return buildBillSn("im_saloutbill", billId, entryId, snData);
    }

    public static DynamicObject buildPurInBillSn(long billId, long entryId, List<Object[]> snData) {
        return buildBillSn("im_purinbill", billId, entryId, snData);
    }

    /** A new sbs_billsnrelation of one bill line, one row per serial. */
    private static DynamicObject buildBillSn(String billType, long billId, long entryId, List<Object[]> snData) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
        relation.set("billtype", billType);
        relation.set("entrykey", "billentry");
        relation.set("billid", billId);
        relation.set("entryid", entryId);
        // qty is the serial count, e.g. three serials give qty 3.
        relation.set("qty", snData.size());
        DynamicObjectCollection rows = relation.getDynamicObjectCollection("entryentity");
        for (Object[] sn : snData) {
            DynamicObject row = rows.addNew();
            // seq is set after addNew, so it counts from 1: the first row gets 1 and the third
            // gets 3.
            row.set("seq", rows.size());
            row.set("snmainfile", sn[0]);
            row.set("snnumber", sn[1]);
        }
        return relation;
    }
}
