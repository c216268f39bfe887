/*
 * Drives the delivery order form through Host as user 100001 and checks what each operation
 * stores. It covers the defaults and field states of a new bill, the must-input rule for
 * distribution mode, manual marking of delivered quantities through the dialog, and confirm
 * delivery, sign and receive written back to the order and its POS and retail documents. Each test
 * reloads the sample data, so the ids refer to fixed sample bills. newBill builds an unsaved order
 * with one line of material 100702 at qty 3, and stored reads the saved copy back by the form's
 * key.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.example.FormJobs;
import kd.occ.example.SampleData;

/** Jobs 6, 7 and 8 on the delivery order bill (DeliveryOrderEdit, DeliveryOrderManualMarkEdit, DeliveryStatusWriteBackEdit). */
class DeliveryOrderEditTest {
    static final String DO = "ocococ_deliveryorder";
    /**
     * Id of the outbound delivery status, which a fully shipped header and line both carry.
     */
    static final long OUTBOUND = 1026078775852776448L;

    @BeforeEach
    void setUp() {
        SampleData.load();
        UserServiceHelper.setCurrentUserId(100001L);
    }

    /**
     * Reads the id of the record that a reference field points to.
     */
    private static long pk(DynamicObject o, String field) {
        return o.getDynamicObject(field).getLong("id");
    }

    private static FormView newBill() {
        FormView bill = Host.newForm(DO, null);
        bill.setValue("address", "100601");
        bill.setValue("detailaddress", "科技园1号");
        bill.getModel().createNewEntryRow("entryentity");
        bill.setValue("material", 100702L, 0);
        bill.setValue("qty", new BigDecimal("3"), 0);
        return bill;
    }

    private static DynamicObject stored(FormView bill) {
        return DataStore.get(DO, bill.getModel().getDataEntity().getPkValue());
    }

    @Test
    void newBillTakesBusinessTypeAndImmediateModeShipsEverything() {
        FormView bill = newBill();
        // A new bill defaults to business type 422876630176775168, and its billtype is disabled.
        assertEquals(422876630176775168L, pk(bill.getModel().getDataEntity(), "businesstype"));
        assertFalse(bill.isEnabled("billtype"));
        // With distribution mode 926601071999218688 chosen, submit ships every line at once.
        // Header and line become OUTBOUND, sign status becomes "A", delivered qty equals qty 3,
        // and alladdress joins the region of 100601 with the detail address.
        bill.setValue("distributionmode", 926601071999218688L);
        assertTrue(bill.invokeOperation("submit"));
        DynamicObject order = stored(bill);
        assertEquals("广东省深圳市南山区科技园1号", order.getString("alladdress"));
        assertEquals(OUTBOUND, pk(order, "deliveryallstatus"));
        assertEquals("A", order.getString("signallstatus"));
        DynamicObject line = order.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(OUTBOUND, pk(line, "deliverystatus"));
        assertEquals(0, new BigDecimal("3").compareTo(line.getBigDecimal("deliveredqty")));
    }

    @Test
    void distributionModeIsMustInputUnlessExempt() {
        // Order 130001 requires distribution mode; 130004 does not.
        assertTrue(Host.openBill(DO, 130001L).isMustInput("distributionmode"));
        assertFalse(Host.openBill(DO, 130004L).isMustInput("distributionmode"));
    }

    @Test
    void savingWithoutDistributionModeWarnsAndSavesAsIs() {
        FormView bill = newBill();
        // Saving without a mode still succeeds: it warns, fills alladdress and leaves
        // deliveryallstatus empty.
        assertTrue(bill.invokeOperation("save"));
        assertEquals("请先选择【配送模式】。", bill.lastNotification());
        assertEquals("广东省深圳市南山区科技园1号", stored(bill).getString("alladdress"));
        assertNull(stored(bill).getDynamicObject("deliveryallstatus"), "not shipped");
    }

    /**
     * Opens a stored order, selects the given rows and runs manualsend. If a dialog opened, it
     * enters the quantity and tracking data and confirms; otherwise callers read lastNotification.
     */
    private static FormView manualSend(long pk, String qty, int... rows) {
        FormView bill = Host.openBill(DO, pk);
        bill.selectRows("entryentity", rows);
        bill.invokeOperation("manualsend");
        FormView dialog = bill.getChild();
        if (dialog != null) {
            dialog.setValue("quantity", new BigDecimal(qty));
            dialog.setValue("trackingno", "YT1");
            dialog.setValue("logisticcompany", "圆通");
            dialog.click("btnok");
        }
        return bill;
    }

    private static DynamicObject row(FormView bill, int i) {
        return bill.getModel().getEntryEntity("entryentity").get(i);
    }

    @Test
    void manualMarkOnOneRowAddsQuantityAndLogistics() {
        // Marking 2 on row 0 of order 130005 brings delivered qty to 5 and base qty to 10, so 3
        // were delivered before and each unit counts as two base units. The row gets status F008
        // and a logistics row with the tracking data, and the dialog returns hide "b".
        FormView bill = manualSend(130005L, "2", 0);
        Map<?, ?> returned = (Map<?, ?>) bill.getChild().getReturnData();
        assertEquals("b", returned.get("hide"));
        DynamicObject line = row(bill, 0);
        assertEquals(0, new BigDecimal("5").compareTo(line.getBigDecimal("deliveredqty")));
        assertEquals(0, new BigDecimal("10").compareTo(line.getBigDecimal("deliveredbaseqty")));
        assertEquals("F008", line.getDynamicObject("deliverystatus").getString("number"));
        DynamicObject logistics = bill.getModel().getEntryEntity("logisticsinfo").get(0);
        assertEquals("YT1", logistics.getString("logisticsbill"));
        assertEquals("圆通", logistics.getString("logisticscompany"));
        // Marking 7 on a newly opened form of the same order gives status F003.
        FormView all = manualSend(130005L, "7", 0);
        assertEquals("F003", row(all, 0).getDynamicObject("deliverystatus").getString("number"));
    }

    @Test
    void manualMarkOnSeveralRowsDeliversAllAndLocks() {
        // When several rows are selected the entered 0 is not used: each row's delivered qty is
        // set to its qty with status F003, and that cell is locked.
        FormView bill = manualSend(130004L, "0", 0, 1);
        for (int i = 0; i < 2; i++) {
            assertEquals(0, row(bill, i).getBigDecimal("qty").compareTo(row(bill, i).getBigDecimal("deliveredqty")));
            assertEquals("F003", row(bill, i).getDynamicObject("deliverystatus").getString("number"));
            assertFalse(bill.isEnabled("deliveredqty", i));
        }
    }

    @Test
    void manualMarkMistakes() {
        // No selected row, an already shipped row of 130006, and 5 exceeding what 130002 still has
        // to ship each give their own message; the last leaves delivered qty at 0.
        assertEquals("请先选择订单明细。", manualSend(130004L, "1").lastNotification());
        assertEquals("所选行已全部发货，请检查", manualSend(130006L, "1", 0).lastNotification());
        FormView tooMuch = manualSend(130002L, "5", 0);
        assertEquals("发货数量超过要发货数量，请检查", tooMuch.lastNotification());
        assertEquals(0, BigDecimal.ZERO.compareTo(row(tooMuch, 0).getBigDecimal("deliveredqty")));
    }

    @Test
    void confirmDeliverySignAndReceiveWriteTheOrderAndRetailDocuments() {
        // Confirm delivery on 130001 sets its header and the delivery row of POS order 110001 to
        // status 1026079259451832320.
        Host.openBill(DO, 130001L).invokeOperation("b_confirmdelivery");
        DynamicObject order = DataStore.get(DO, 130001L);
        assertEquals(1026079259451832320L, pk(order, "deliveryallstatus"));
        DynamicObject pos = DataStore.get("ocpos_saleorder", 110001L).getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery").get(0);
        assertEquals(1026079259451832320L, pk(pos, "deliverystatus"));
        // Signing writes "D" to the delivery row of retail bill 120001 and to the order line;
        // confirm receive then sets the header to 1026079657449208832.
        Host.openBill(DO, 130001L).invokeOperation("bar_sign");
        DynamicObject rb = DataStore.get("ocococ_retailbill", 120001L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("ribilldelivery").get(0);
        assertEquals("D", rb.getString("signstatus"));
        assertEquals("D", DataStore.get(DO, 130001L).getDynamicObjectCollection("entryentity").get(0).getString("signstatus"));
        Host.openBill(DO, 130001L).invokeOperation("b_confirmreceive");
        assertEquals(1026079657449208832L, pk(DataStore.get(DO, 130001L), "deliveryallstatus"));
    }

    @Test
    void confirmReceiptAndSignOnARetailReturnReachItsPosReturnRow() {
        // On return order 130007, receive and sign reach the POS return row read by
        // FormJobs.posReturnRow.
        Host.openBill(DO, 130007L).invokeOperation("b_confirmreceive");
        assertEquals(1026079657449208832L, pk(FormJobs.posReturnRow(), "deliverystatus"));
        Host.openBill(DO, 130007L).invokeOperation("bar_sign");
        assertEquals("D", FormJobs.posReturnRow().getString("signstatus"));
    }
}
