// Stand-in for the host platform's API: bill operations run without a form, then the write-back of their conversion rule.
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class OperationServiceHelper {
    public static DynamicObject[] executeOperate(String opKey, String entity, Object[] pks) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.get(entity, pk);
            if (bill == null) {
                throw new KDBizException(String.format("%s：数据 %s 不存在。", entity, pk));
            }
            bills.add(bill);
        }
        return executeOperate(opKey, entity, bills.toArray(new DynamicObject[0]));
    }

    /**
     * save, savedraft (op type draft) and other keys store the bills, submit sets billstatus B, audit C, unaudit A, and they store; delete removes.
     * Then the write-back of each rule whose target is this entity runs for the source bills linked from the
     * bills' rows: the rule's "writeBackSum" {source-entry field: target-entry field} sets each source row's field to
     * the sum over the stored target rows linked to it, then its write-back plug-in runs. Returns the bills (with their ids).
     */
    public static DynamicObject[] executeOperate(String opKey, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (opKey) {
                case "submit":
                case "audit":
                case "unaudit":
                    bill.set("billstatus", "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "A");
                    DataStore.save(bill);
                    break;
                case "delete":
                    DataStore.remove(entity, bill.getPkValue());
                    break;
                default:
                    DataStore.save(bill);
            }
        }
        writeBack("savedraft".equals(opKey) ? "draft" : opKey, entity, bills);
        return bills;
    }

    private static void writeBack(String opType, String entity, DynamicObject[] bills) {
        for (JSONObject rule : ConvertServiceHelper.rules()) {
            String src = rule.getString("source");
            String entry = rule.getString("tgtEntry");
            if (!entity.equals(rule.getString("target")) || rule.getString("writeBackPlugin") == null) {
                continue;
            }
            Set<Object> srcIds = new LinkedHashSet<>();
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    if (src.equals(row.getString("srcbillentity"))) {
                        srcIds.add(DataStore.key(row.get("srcbillid")));
                    }
                }
            }
            List<DynamicObject> srcBills = new ArrayList<>();
            for (Object id : srcIds) {
                DynamicObject srcBill = DataStore.get(src, id);
                if (srcBill != null) {
                    sumLinked(rule.getJSONObject("writeBackSum"), srcBill.getDynamicObjectCollection(rule.getString("srcEntry")), src, entity, entry);
                    srcBills.add(DataStore.save(srcBill));
                }
            }
            if (!srcBills.isEmpty()) {
                AbstractWriteBackPlugIn plugin = ConvertServiceHelper.newInstance(rule.getString("writeBackPlugin"),
                        AbstractWriteBackPlugIn.class);
                plugin.setOpType(opType);
                plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(
                        (BillEntityType) MetadataServiceHelper.getDataEntityType(src), srcBills.toArray(new DynamicObject[0])));
            }
        }
    }

    private static void sumLinked(JSONObject fields, List<DynamicObject> srcRows, String src, String tgt, String tgtEntry) {
        if (fields == null) {
            return;
        }
        List<DynamicObject> tgtBills = DataStore.all(tgt);
        for (DynamicObject srcRow : srcRows) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject bill : tgtBills) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(tgtEntry)) {
                        if (src.equals(row.getString("srcbillentity"))
                                && DataStore.key(srcRow.getPkValue()).equals(DataStore.key(row.get("srcbillentryid")))) {
                            sum = sum.add(row.getBigDecimal((String) f.getValue()));
                        }
                    }
                }
                srcRow.set(f.getKey(), sum);
            }
        }
    }
}
