/*
 * Runs conversion pushes on freshly loaded sample data and checks the target bills they produce:
 * entry splits and filters, defaulted fields, exchange rates, link rows, serial relations and the
 * push status written back to the source. Each test reloads the data first, so pushes and edits in
 * one test do not carry into the next. push fails the test when the conversion reports failure and
 * otherwise reads every target bill back from the store. relations gathers the serial relation
 * records of one target bill, which shows which entry a serial landed on.
 */
package kd.occ.ocococ.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.example.ConvertJobs;
import kd.occ.example.SampleData;

/** Jobs 13-22: pushes through the conversion rules and the write-back, on the sample data of convert.json. */
class ConvertJobsTest {
    /**
     * Entity keys of the delivery order and the sales-out bill, the source and target of most
     * pushes here.
     */
    private static final String DO = "ocococ_deliveryorder";
    private static final String SALOUT = "im_saloutbill";

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * Uses the conversion's message as the failure text, then loads the target bills in the order
     * getTargetBillIds returns them, so get(0) is the first of that list.
     */
    private static List<DynamicObject> push(String src, String tgt, Object... pks) {
        ConvertOperationResult r = ConvertJobs.push(src, tgt, pks);
        assertTrue(r.isSuccess(), r.getMessage());
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : r.getTargetBillIds()) {
            bills.add(DataStore.get(tgt, id));
        }
        return bills;
    }

    private static DynamicObjectCollection rows(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry);
    }

    /**
     * Scans every stored serial relation and keeps those whose billid matches; an empty list means
     * the bill got no relation.
     */
    private static List<DynamicObject> relations(Object billId) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rel : DataStore.all("sbs_billsnrelation")) {
            // billId is cast to Long and unboxed for ==, so the key passed in must be a Long.
            if (rel.getLong("billid") == (Long) billId) {
                out.add(rel);
            }
        }
        return out;
    }

    /** Two bills pushed together, each with one serial relation on its own entry. */
    private static void eachBillRelatesOnlyItsOwnEntry(List<DynamicObject> bills) {
        // Exactly two bills must come back, and each must have one relation whose entryid is its
        // own first entry, not the other bill's.
        assertEquals(2, bills.size());
        for (DynamicObject bill : bills) {
            List<DynamicObject> rel = relations(bill.getPkValue());
            assertEquals(1, rel.size());
            assertEquals(rows(bill, "billentry").get(0).getPkValue(), rel.get(0).get("entryid"));
        }
    }

    /**
     * compareTo ignores scale, so "1.2" matches 1.20 where equals would not.
     */
    private static void dec(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void job13DeliveryOrderToSalesOut() {
        // Order 300701 yields four entries. The fourth comes from source entry 300712 and links
        // back to bill 300701, and the bill has one relation for two serials, the second being
        // SN-13-02.
        DynamicObject bill = push(DO, SALOUT, 300701L).get(0);
        assertEquals(4, rows(bill, "billentry").size());
        DynamicObject phone = rows(bill, "billentry").get(3);
        assertEquals(300712L, phone.getLong("srcbillentryid"));
        assertEquals(300701L, rows(phone, "billentry_lk").get(0).getLong("billentry_lk_sbillid"));
        List<DynamicObject> rel = relations(bill.getPkValue());
        assertEquals(1, rel.size());
        assertEquals(2, rel.get(0).getInt("qty"));
        assertEquals("SN-13-02", rows(rel.get(0), "entryentity").get(1).getString("snnumber"));
    }

    @Test
    void reservationSplitWithRemainder() {
        // Source entry 300711 is split into three rows with base quantities 12, 10 and 8 (30 in
        // all), and each qty is base/10, so 12 gives 1.2 and the rows sum to 3. Only the second
        // row carries lot L02, and only the third has warehouse 0 and status 300161.
        DynamicObjectCollection rows = rows(push(DO, SALOUT, 300701L).get(0), "billentry");
        String[] base = {"12", "10", "8"};
        String[] qty = {"1.2", "1", "0.8"};
        long[] warehouse = {300181L, 300182L, 0L};
        for (int i = 0; i < 3; i++) {
            assertEquals(300711L, rows.get(i).getLong("srcbillentryid"));
            dec(base[i], rows.get(i).getBigDecimal("baseqty"));
            dec(qty[i], rows.get(i).getBigDecimal("qty"));
            assertEquals(warehouse[i], rows.get(i).getLong("warehouse_id"));
            assertEquals(300711L, rows(rows.get(i), "billentry_lk").get(0).getLong("billentry_lk_sid"));
        }
        assertEquals("L02", rows.get(1).getString("lotnumber"));
        assertEquals(300161L, rows.get(2).getLong("outinvstatus_id"));
    }

    @Test
    void afterDeliveryRowFilterHoldsBackWaitingLines() {
        // The first push must leave out source entry 300713.
        for (DynamicObject row : rows(push(DO, SALOUT, 300701L).get(0), "billentry")) {
            assertTrue(row.getLong("srcbillentryid") != 300713L);
        }
        // After settletimepoint "0" is saved in parameter 100161, pushing the same order again
        // yields only entry 300713; the lines already pushed do not come again.
        DynamicObject param = DataStore.get("ocococ_delorder_btparam", 100161L);
        param.set("settletimepoint", "0");
        DataStore.save(param);
        DynamicObject again = push(DO, SALOUT, 300701L).get(0);
        assertEquals(1, rows(again, "billentry").size());
        assertEquals(300713L, rows(again, "billentry").get(0).getLong("srcbillentryid"));
    }

    @Test
    void ownerAndKeeperDefaultsByType() {
        DynamicObject phone = rows(push(DO, SALOUT, 300701L).get(0), "billentry").get(3);
        // With the scheme's defaults the fourth row gets owner 100101 and keeper 300111.
        assertEquals(100101L, phone.getLong("outowner"));
        assertEquals(300111L, phone.getLong("outkeeper"));
        // Clearing and reloading undoes the first push, so order 300701 can be pushed again under
        // the changed scheme.
        DataStore.clear();
        SampleData.load();
        // Setting both type fields of scheme 300101 to bd_customer makes owner and keeper the
        // customer 100901.
        DynamicObject scheme = DataStore.get("im_invscheme", 300101L);
        scheme.set("outownertype", "bd_customer");
        scheme.set("outkeepertype", "bd_customer");
        DataStore.save(scheme);
        phone = rows(push(DO, SALOUT, 300701L).get(0), "billentry").get(3);
        assertEquals(100901L, phone.getLong("outowner"));
        assertEquals(100901L, phone.getLong("outkeeper"));
    }

    @Test
    void exchangeRateFromTheOrgsRateTable() {
        DynamicObject bill = push(DO, SALOUT, 300701L).get(0);
        // The bill takes currency 100951, rate table 300141 and rate 7.2 for order 300701.
        assertEquals(100951L, bill.getLong("currency_id"));
        assertEquals(300141L, bill.getLong("exratetable_id"));
        dec("7.2", bill.getBigDecimal("exchangerate"));
        // A different currency and business date on order 300702 select rate 7.1 from the table.
        DynamicObject order = DataStore.get(DO, 300702L);
        order.set("currency", 300131L);
        order.set("bizdate", "2024-03-01");
        DataStore.save(order);
        dec("7.1", push(DO, SALOUT, 300702L).get(0).getBigDecimal("exchangerate"));
    }

    @Test
    void job14RetailDeliveryOrderToSalesOut() {
        DynamicObject bill = push(DO, SALOUT, 300703L).get(0);
        // Retail order 300703 gets the retail bill type, owner 300111 and status 300161, and its
        // relation points at its own entry.
        assertEquals("ocococ_deliveryorder_RD_S", bill.getDynamicObject("billtype").getString("number"));
        DynamicObject row = rows(bill, "billentry").get(0);
        assertEquals(300111L, row.getLong("outowner"));
        assertEquals(300161L, row.getLong("outinvstatus_id"));
        List<DynamicObject> rel = relations(bill.getPkValue());
        assertEquals(row.getPkValue(), rel.get(0).get("entryid"));
        assertEquals("SN-14-01", rows(rel.get(0), "entryentity").get(0).getString("snnumber"));
        // Order 300704 is not audited in the sample data, so its push fails with the not-audited
        // message naming DO-14-002.
        ConvertOperationResult refused = ConvertJobs.push(DO, SALOUT, 300704L);
        assertFalse(refused.isSuccess());
        assertEquals("发货单DO-14-002未审核，不能下推。", refused.getMessage());
    }

    @Test
    void twoRetailDeliveryOrdersPushedTogetherEachRelateToTheirOwnBill() {
        // Status "C" lets 300704 be pushed, and its own serial SN-14-02 keeps the two relations
        // apart.
        DynamicObject second = DataStore.get(DO, 300704L);
        second.set("billstatus", "C");
        rows(second, "entryentity").get(0).set("deliveryserialnumber", "SN-14-02");
        DataStore.save(second);
        List<DynamicObject> bills = push(DO, SALOUT, 300703L, 300704L);
        eachBillRelatesOnlyItsOwnEntry(bills);
    }

    @Test
    void job15RetailBillToDeliveryOrder() {
        // The delivery order takes bill type 1047118809342782464, the retail type in
        // DeliveryOrderListTest, and its entries name ocococ_retailbill as source.
        DynamicObject order = push("ocococ_retailbill", DO, 300801L).get(0);
        assertEquals(1047118809342782464L, order.getLong("billtype_id"));
        assertEquals("ocococ_retailbill", rows(order, "entryentity").get(0).getString("srcbillentity"));
        // Here the refusal is read from the first bill report's fail message, not from getMessage.
        ConvertOperationResult refused = ConvertJobs.push("ocococ_retailbill", DO, 300802L);
        assertEquals("零售单RB-15-002未审核，不能下推。", refused.getBillReports().get(0).getFailMessage());
    }

    @Test
    void job16ConsignmentPurchaseInTakesEachBillsOwnDeliveryOrder() {
        // Orders 300705 and 300706 are pushed together, and the two purchase-in bills must carry
        // different orgs, 300113 and 300118, each from its own delivery order.
        List<DynamicObject> bills = push(DO, "im_purinbill", 300705L, 300706L);
        assertEquals(300113L, bills.get(0).getLong("org_id"));
        assertEquals(300118L, bills.get(1).getLong("org_id"));
        assertEquals(300114L, bills.get(1).getLong("bizorg_id"));
        assertEquals(300321L, bills.get(0).getLong("supplier_id"));
        // On the first bill's row, owner and settle org are 300115, request org is 300116 and
        // keeper equals the bill org 300113.
        DynamicObject row = rows(bills.get(0), "billentry").get(0);
        assertEquals(300115L, row.getLong("owner_id"));
        assertEquals(300115L, row.getLong("entrysettleorg_id"));
        assertEquals(300116L, row.getLong("entryreqorg_id"));
        assertEquals(300113L, row.getLong("keeper_id"));
        // The relation records the target type im_purinbill.
        assertEquals("im_purinbill", relations(bills.get(0).getPkValue()).get(0).getString("billtype"));
    }

    @Test
    void job17ConsignmentSalesOut() {
        // Consignment order 300707 gives settle type 300342, status "A", and a relation whose
        // first serial points at main file 300354.
        DynamicObject bill = push(DO, SALOUT, 300707L).get(0);
        assertEquals(300342L, bill.getLong("settletype_id"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(300354L, rows(relations(bill.getPkValue()).get(0), "entryentity").get(0).getLong("snmainfile"));
    }

    @Test
    void job18PosDeliveryOrderToSalesOut() {
        // The ids of order 300708 and its first entry are zeroed before saving, so the copy is
        // stored under new keys, read back through second.getPkValue(). Its serial becomes
        // SN-18-02, so the two bills relate different serials.
        DynamicObject second = DataStore.get(DO, 300708L);
        second.set("id", 0L);
        rows(second, "entryentity").get(0).set("id", 0L);
        rows(second, "entryentity").get(0).set("deliveryserialnumber", "SN-18-02");
        DataStore.save(second);
        List<DynamicObject> bills = push(DO, SALOUT, 300708L, second.getPkValue());
        eachBillRelatesOnlyItsOwnEntry(bills);
        assertEquals("SN-18-01", rows(relations(bills.get(0).getPkValue()).get(0), "entryentity").get(0).getString("snnumber"));
    }

    @Test
    void job19ReturnOrderToDeliveryOrder() {
        // Return order 300601 gives sign status "A", the address parts joined with underscores,
        // close status "1", paying and settle customers 300312 and 300313, and delivery status
        // 1026077891928346624, the id DeliveryOrderListTest calls WAIT.
        DynamicObject order = push("ocbsoc_returnorder", DO, 300601L).get(0);
        assertEquals("A", order.getString("signallstatus"));
        assertEquals("广东省_深圳市_南山区科技园1号", order.getString("alladdress"));
        DynamicObject row = rows(order, "entryentity").get(0);
        assertEquals("1", row.getString("closestatus"));
        assertEquals(300312L, row.getLong("payingcustomer_id"));
        assertEquals(300313L, row.getLong("settlecustomer_id"));
        assertEquals(1026077891928346624L, row.getLong("deliverystatus_id"));
    }

    @Test
    void job20SaleOrderToDeliveryOrder() {
        // Sale order 300501 gives trade type "1", assist qty 3, paying customer 300312 and a
        // srcbilleid equal to the sale order id.
        DynamicObject order = push("ocbsoc_saleorder", DO, 300501L).get(0);
        assertEquals("1", order.getString("tradetype"));
        DynamicObject row = rows(order, "entryentity").get(0);
        dec("3", row.getBigDecimal("assistqty"));
        assertEquals(300312L, row.getLong("payingcustomer_id"));
        assertEquals(300501L, row.getLong("srcbilleid"));
    }

    @Test
    void job21DeliveryRecordTakesOnlyOutboundLines() {
        // Of order 300702's lines, only entry 300721 reaches the delivery record.
        DynamicObjectCollection rows = rows(push(DO, "ocococ_deliveryrecord", 300702L).get(0), "entryentity");
        assertEquals(1, rows.size());
        assertEquals(300721L, rows.get(0).getLong("srcbillentryid"));
    }

    @Test
    void job22ReturnOrderPushStatusWrittenBack() {
        // Pushing sets the return order's pushstatus to "A"; deleting the delivery order clears it
        // to "".
        Object id = push("ocbsoc_returnorder", DO, 300602L).get(0).getPkValue();
        assertEquals("A", DataStore.get("ocbsoc_returnorder", 300602L).getString("pushstatus"));
        OperationServiceHelper.executeOperate("delete", DO, new Object[] {id});
        assertEquals("", DataStore.get("ocbsoc_returnorder", 300602L).getString("pushstatus"));
    }

    @Test
    void twoDeliveryOrdersFromOneReturnOrderKeepThePushStatusUntilTheLastIsDeleted() {
        DynamicObject first = push("ocbsoc_returnorder", DO, 300603L).get(0);
        // The first delivery order's second entry is removed and saved as a draft, which frees
        // that line, so a second push from 300603 creates another order.
        rows(first, "entryentity").remove(1);
        OperationServiceHelper.executeOperate("savedraft", DO, new DynamicObject[] {first});
        Object second = push("ocbsoc_returnorder", DO, 300603L).get(0).getPkValue();
        assertEquals("A", DataStore.get("ocbsoc_returnorder", 300603L).getString("pushstatus"));
        OperationServiceHelper.executeOperate("delete", DO, new Object[] {first.getPkValue()});
        // Deleting one of the two leaves pushstatus "A"; only deleting the last clears it.
        assertEquals("A", DataStore.get("ocbsoc_returnorder", 300603L).getString("pushstatus"));
        OperationServiceHelper.executeOperate("delete", DO, new Object[] {second});
        assertEquals("", DataStore.get("ocbsoc_returnorder", 300603L).getString("pushstatus"));
    }
}
