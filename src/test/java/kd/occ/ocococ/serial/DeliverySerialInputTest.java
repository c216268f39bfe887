/*
 * Exercises the serial input dialog that manual delivery opens from the sales delivery list for
 * orders 200201 and 200202. open selects both orders and returns the dialog, and SerialJobs drives
 * a complete input. On confirm the serials must be written to the delivery lines and to the POS
 * sale order and retail bill rows. Each order must also be pushed to one audited sales-out bill
 * whose serial relation sits on that bill's own entry. The count of serials per line is checked
 * before anything is stored.
 */
package kd.occ.ocococ.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.occ.example.SampleData;
import kd.occ.example.SerialJobs;

/** Job 11: serial input for several delivery lines, opened by the delivery order list's manual delivery. */
class DeliverySerialInputTest {
    @BeforeEach
    void load() {
        SampleData.load();
    }

    @Test
    void job11WritesTheSerialsBackAndPushesEachOrder() {
        // After SerialJobs completes the input, the dialog closes returning TRUE.
        FormView input = SerialJobs.inputSerialsOnManualDelivery();
        assertTrue(input.isClosed());
        assertEquals(Boolean.TRUE, input.getReturnData());
        DynamicObject line = DataStore.get("ocococ_deliveryorder", 200201L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("S1-B-01", line.getString("deliveryserialnumber"));
        // The line keeps its first serial in deliveryserialnumber and both serials in its
        // subentries.
        assertEquals("[S1-B-01, S1-B-02]", SerialJobs.serials(line.getDynamicObjectCollection("subentryentity"), "supplyserialnumber").toString());
        DynamicObject other = DataStore.get("ocococ_deliveryorder", 200202L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("T1-B-17", other.getString("deliveryserialnumber"));
        DynamicObject saleRow = DataStore.get("ocpos_saleorder", 200501L).getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery").get(0);
        // The delivery row of POS order 200501 gets serial main file 201002, and the row of retail
        // bill 200702 gets T1-B-17.
        assertEquals(201002L, saleRow.getDynamicObject("snmainfile").getPkValue());
        DynamicObject retailRow = DataStore.get("ocococ_retailbill", 200702L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("ribilldelivery").get(0);
        assertEquals("T1-B-17", retailRow.getString("deliveryserialnumber"));
        assertEquals("S1-B-01", pushedSerial(200201L));
        assertEquals("T1-B-17", pushedSerial(200202L));
    }

    @Test
    void job11CompletesForAnOrderWithNoRetailBill() {
        // Without retail bill 200702 the input still closes, and order 200202 is still written and
        // pushed.
        DataStore.remove("ocococ_retailbill", 200702L);
        assertTrue(SerialJobs.inputSerialsOnManualDelivery().isClosed());
        assertEquals("T1-B-17", DataStore.get("ocococ_deliveryorder", 200202L).getDynamicObjectCollection("entryentity").get(0)
                .getString("deliveryserialnumber"));
        assertEquals("T1-B-17", pushedSerial(200202L));
    }

    /** The serial related to the one audited sales-out bill pushed from the delivery order, on that bill's own entry. */
    private static String pushedSerial(long orderId) {
        // Finds sales-out bills whose first entry came from the order; exactly one must exist, and
        // it must have status "C".
        List<DynamicObject> outs = new ArrayList<>();
        for (DynamicObject out : DataStore.all("im_saloutbill")) {
            if (out.getDynamicObjectCollection("billentry").get(0).getLong("srcbillid") == orderId) {
                outs.add(out);
            }
        }
        assertEquals(1, outs.size());
        assertEquals("C", outs.get(0).getString("billstatus"));
        for (DynamicObject rel : DataStore.all("sbs_billsnrelation")) {
            if (outs.get(0).getPkValue().equals(rel.get("billid"))) {
                assertEquals(outs.get(0).getDynamicObjectCollection("billentry").get(0).getPkValue(), rel.get("entryid"));
                return rel.getDynamicObjectCollection("entryentity").get(0).getString("snnumber");
            }
        }
        // Returns null when the bill has no relation, which fails the caller's assertEquals.
        return null;
    }

    @Test
    void job11WritesBackALineThatAlsoHasATypedSerialWithoutRecord() {
        FormView input = openWithTwoSerialsOnTheFirstLine();
        // The second line gets a typed serial T1-TYPED and a picked one, and confirming still
        // closes with T1-B-17 on the retail bill.
        input.selectRows("itementry", 1);
        input.getModel().createNewEntryRow("entryentity");
        input.setValue("sn", "T1-TYPED");
        input.getModel().createNewEntryRow("entryentity");
        input.click("sn");
        input.getChild().selectRows("entryentity", 0);
        input.getChild().click("btn_confirm");
        input.click("btnok");
        assertTrue(input.isClosed());
        assertEquals("T1-B-17", DataStore.get("ocococ_retailbill", 200702L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("ribilldelivery").get(0).getString("deliveryserialnumber"));
    }

    @Test
    void job11RefusesALineWhoseCountDiffers() {
        FormView input = openWithTwoSerialsOnTheFirstLine();
        // The first line has two serials for its count of 2, but the second needs 1 and has none,
        // so confirming names row 2, stays open and stores no subentries.
        input.click("btnok");
        assertEquals("第2行,商品数量与已选择序列号数量不同，请调整后再试。", input.lastNotification());
        assertFalse(input.isClosed());
        assertEquals(0, DataStore.get("ocococ_deliveryorder", 200201L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void job11DeletingASerialRowRecountsItsLine() {
        FormView input = openWithTwoSerialsOnTheFirstLine();
        // serialnumber counts the current line's serial rows: 2 after picking two, 1 after
        // deleting one.
        assertEquals(2, input.getModel().getValue("serialnumber"));
        input.deleteRow("entryentity", 1);
        assertEquals(1, input.getModel().getValue("serialnumber"));
    }

    private static FormView openWithTwoSerialsOnTheFirstLine() {
        FormView input = open();
        input.selectRows("itementry", 0);
        input.getModel().createNewEntryRow("entryentity");
        input.click("sn");
        input.getChild().selectRows("entryentity", 0, 1);
        input.getChild().click("btn_confirm");
        return input;
    }

    @Test
    void job5OpensTheInputWithOnlyTheLinesMissingSerials() {
        // Only lines still missing serials appear, listed as saleorderid x selectnumber: 200211
        // needs 2 and 200213 needs 1.
        FormView input = open();
        assertEquals("ocococ_seriallistinput", input.getEntity());
        List<String> lines = new ArrayList<>();
        for (DynamicObject item : input.getModel().getEntryEntity("itementry")) {
            lines.add(item.getLong("saleorderid") + "x" + item.getInt("selectnumber"));
        }
        assertEquals("[200211x2, 200213x1]", lines.toString());
    }

    private static FormView open() {
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        // The list is opened with the sales delivery bill type constant, and both orders are
        // selected before manualdelivery.
        params.put("billTypeId", kd.occ.ocbase.common.pagemodel.OcococDeliveryorder.KEY_salesDelivery);
        ListView list = Host.openList("ocococ_deliveryorder", "ocococ_deliveryorder_list", params);
        list.select(200201L, 200202L);
        list.invokeOperation("manualdelivery");
        return list.getChild();
    }
}
