/*
 * Drives the serial entry flow of a delivery order through the host's form views, on the sample
 * data loaded before each test. The bill's selectserialid operation opens the ocococ_serialentry
 * form on the selected line, and that form's sn column opens the serial number query; confirmed
 * rows flow back up the same chain. Grids are read through SerialJobs.serials, and the query grid
 * through SerialNumberQueryTest.sns, so a change to that helper affects both classes. The tests
 * depend on the fixed ids of the sample data, such as delivery order 200203, material 200101 and
 * org 200001.
 */
package kd.occ.ocococ.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.occ.example.SampleData;
import kd.occ.example.SerialJobs;

/** Job 9 (serials of a delivery line) and job 10 (the serial entry form). */
class SerialEditTest {
    @BeforeEach
    void load() {
        SampleData.load();
    }

    @Test
    void job9And10PickSerialsIntoTheLine() {
        FormView bill = SerialJobs.pickSerialsForALine();
        DynamicObject line = bill.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("[S1-B-06, S1-B-01]", SerialJobs.serials(line.getDynamicObjectCollection("subentryentity"), "supplyserialnumber").toString());
        assertEquals(201006L, line.getDynamicObjectCollection("subentryentity").get(0).getDynamicObject("scmserialid").getPkValue());
        bill.invokeOperation("save");
        // Reads the order back from DataStore rather than from the open view, so the count checks
        // what save stored, not what the model still holds.
        DynamicObject stored = DataStore.get("ocococ_deliveryorder", 200203L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(2, stored.getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void job9MistakesEachGiveTheirMessage() {
        FormView bill = Host.openBill("ocococ_deliveryorder", 200203L);
        // The checks run in this order. With no row selected, the operation asks for an order line
        // to be selected first. Row 2 is refused because the line has no goods. Row 1 is refused
        // because its goods have no serial numbers enabled.
        bill.invokeOperation("selectserialid");
        assertEquals("请先选中一行订单明细再进行操作。", bill.lastNotification());
        bill.selectRows("entryentity", 2);
        bill.invokeOperation("selectserialid");
        assertEquals("当前行无商品，不允许录入。", bill.lastNotification());
        bill.selectRows("entryentity", 1);
        bill.invokeOperation("selectserialid");
        assertEquals("当前商品没有启用序列号、无需录入。", bill.lastNotification());
        // None of the three refusals opens the serial entry form, so the bill has no child view.
        assertNull(bill.getChild());
    }

    /**
     * Row 3 already holds serial S1-C-20, so the entry form opens with that one row and a
     * serialnumber count of 1.
     */
    @Test
    void job9PassesTheLinesSerialsAndLocksThem() {
        FormView bill = Host.openBill("ocococ_deliveryorder", 200203L);
        bill.selectRows("entryentity", 3);
        bill.invokeOperation("selectserialid");
        FormView entry = bill.getChild();
        assertEquals("[S1-C-20]", SerialJobs.serials(entry.getModel().getEntryEntity("entryentity"), "sn").toString());
        assertEquals(1, entry.getModel().getValue("serialnumber"));
        entry.click("sn");
        // The query lists seven candidates while S1-C-20 sits in a row; once that row is deleted,
        // S1-C-20 is offered again, so a line's serials are held back only while they are in the
        // grid.
        assertEquals(7, SerialNumberQueryTest.sns(entry.getChild()).size());
        entry.deleteRow("entryentity", 0);
        entry.click("sn");
        assertTrue(SerialNumberQueryTest.sns(entry.getChild()).contains("S1-C-20"));
    }

    /**
     * A key the form does not accept, here "other", cancels the opening and reports that the
     * page's opening parameters are wrong.
     */
    @Test
    void job10RefusesAnOpeningWithoutAKnownKey() {
        Map<String, Object> params = new HashMap<>();
        params.put("key", "other");
        FormView entry = Host.newForm("ocococ_serialentry", params);
        assertTrue(entry.isCancelled());
        assertEquals("页面打开参数有误， 请稍后重试。", entry.lastNotification());
    }

    @Test
    void job10OkChecksTheCountAndReturnsTheSerials() {
        // selectnumber 2 against one preset row (S1-B-02, id 201002), so OK first refuses with the
        // message that the goods quantity and the number of chosen serials differ.
        Map<String, Object> params = deliveryParams(2);
        JSONArray rows = new JSONArray();
        JSONObject row = new JSONObject();
        row.put("sn", "S1-B-02");
        row.put("supplyserialid", 201002L);
        rows.add(row);
        params.put("entryentity", rows);
        params.put("serialnumber", 1);
        FormView entry = Host.newForm("ocococ_serialentry", params);
        entry.click("btnok");
        assertEquals("商品数量与已选择序列号数量不同，请调整后再试。", entry.lastNotification());
        entry.getModel().createNewEntryRow("entryentity");
        entry.click("sn");
        FormView q = entry.getChild();
        // The query offers six of the seven org 200001 serials because S1-B-02 is already in the
        // grid; its first row, S1-B-01 with id 201001, fills the new entry row.
        assertEquals(6, SerialNumberQueryTest.sns(q).size());
        q.selectRows("entryentity", 0);
        q.click("btn_confirm");
        entry.click("btnok");
        assertTrue(entry.isClosed());
        // The returned array keeps the preset row first and the picked row second, each with its
        // supplyserialid and sn.
        assertEquals("[{\"supplyserialid\":201002,\"sn\":\"S1-B-02\"},{\"supplyserialid\":201001,\"sn\":\"S1-B-01\"}]",
                entry.getReturnData().toString());
    }

    @Test
    void job10DeletingARowRecountsAndOffersItsSerialAgain() {
        // Confirming the first three query rows fills three entry rows and sets serialnumber to 3.
        // Deleting row 2 drops the count to 2. The query then offers 7 minus the two still in the
        // grid, i.e. S1-B-03 to S1-B-07, so the deleted row's serial comes back.
        FormView entry = Host.newForm("ocococ_serialentry", deliveryParams(3));
        entry.getModel().createNewEntryRow("entryentity");
        entry.click("sn");
        entry.getChild().selectRows("entryentity", 0, 1, 2);
        entry.getChild().click("btn_confirm");
        assertEquals(3, entry.getModel().getValue("serialnumber"));
        entry.deleteRow("entryentity", 2);
        assertEquals(2, entry.getModel().getValue("serialnumber"));
        entry.click("sn");
        assertEquals("[S1-B-03, S1-B-04, S1-B-05, S1-B-06, S1-B-07]", SerialNumberQueryTest.sns(entry.getChild()).toString());
    }

    /** Opening parameters of the serial entry form for a delivery line of material S1 in org 200001. */
    private static Map<String, Object> deliveryParams(int selectNumber) {
        // The key delivery selects the delivery rules of the form; selectnumber is the count that
        // OK checks the rows against.
        Map<String, Object> params = new HashMap<>();
        params.put("key", "delivery");
        params.put("materialid", 200101L);
        params.put("stockorg", 200001L);
        params.put("selectnumber", selectNumber);
        return params;
    }
}
