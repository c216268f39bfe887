// Stand-in for the host platform's API: calls into other clouds' services, with the two stand-ins the project uses.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class DispatchServiceHelper {
    /** Reservation records ("reserveentryid" = the sale order's reservation row id) live in this entity. */
    public static final String RESERVE_RECORD = "ocdbd_reserverecord";

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        // Only these two services exist in this stub; any other name throws KDBizException instead
        // of reaching the real service.
        String name = cloud + "/" + app + "/" + service + "." + method;
        switch (name) {
            case "scmc/im/InvBillBotpService.imBillsAfterConvert":
                return imBillsAfterConvert((List<DynamicObject>) params[1]);
            case "occ/ocdbd/ReserveRecordQueryService.reserveRecordQuery":
                return reserveRecordQuery((Set<?>) params[0]);
            default:
                throw new KDBizException("No service " + name);
        }
    }

    /** Inventory post-processing: copies of the bills, in order, with status "A" and business time filled where empty. */
    private static List<DynamicObject> imBillsAfterConvert(List<DynamicObject> bills) {
        List<DynamicObject> out = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject copy = DataStore.copy(bill);
            if (copy.containsProperty("billstatus") && copy.getString("billstatus").isEmpty()) {
                copy.set("billstatus", "A");
            }
            if (copy.containsProperty("biztime") && copy.get("biztime") == null) {
                copy.set("biztime", new Date());
            }
            out.add(copy);
        }
        return out;
    }

    /** Reservation row id -> its records as JSON objects (basedata as pks), in store order. */
    private static Map<Long, JSONArray> reserveRecordQuery(Set<?> reserveEntryIds) {
        Map<Long, JSONArray> out = new HashMap<>();
        for (DynamicObject record : DataStore.all(RESERVE_RECORD)) {
            Long entryId = record.getLong("reserveentryid");
            if (!reserveEntryIds.contains(entryId)) {
                continue;
            }
            JSONObject json = new JSONObject();
            for (IDataEntityProperty p : record.getDynamicObjectType().getProperties()) {
                Object v = record.get(p.getName());
                json.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.computeIfAbsent(entryId, k -> new JSONArray()).add(json);
        }
        return out;
    }
}
