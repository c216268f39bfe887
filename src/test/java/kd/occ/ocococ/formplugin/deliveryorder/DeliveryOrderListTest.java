/*
 * Opens the delivery order lists through Host as user 100001 and checks which sample bills each
 * shows, which toolbar buttons are hidden, the bill type combo, the captions, and manual delivery
 * from the list with its dialog. list passes billTypeId only when one is given, and salesList
 * opens the sales list with bill type 422876630176775168. A confirmed manual delivery must reach
 * the order header and lines, its logistics entry, and the POS and retail documents linked to it.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.example.SampleData;

/** Jobs 3, 4 and 5: the delivery order lists (DeliveryOrderList, PosDeliveryOrderList) and the manual-mark dialog. */
class DeliveryOrderListTest {
    static final String DO = "ocococ_deliveryorder";
    /**
     * Waiting status id, which an order keeps when the dialog is cancelled.
     */
    static final long WAIT = 1026077891928346624L;
    static final long OUTBOUND = 1026078775852776448L;

    @BeforeEach
    void setUp() {
        SampleData.load();
        UserServiceHelper.setCurrentUserId(100001L);
    }

    /**
     * Without a bill type the parameter is left out entirely rather than put as null.
     */
    private static ListView list(String key, Object billTypeId) {
        Map<String, Object> params = new HashMap<>();
        if (billTypeId != null) {
            params.put("billTypeId", billTypeId);
        }
        return Host.openList(DO, key, params);
    }

    private static ListView salesList() {
        return list("ocococ_deliveryorder_list", 422876630176775168L);
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static long status(DynamicObject o, String field) {
        return o.getDynamicObject(field).getLong("id");
    }

    @Test
    void posListShowsOneBillTypeAndCaptionsTheOpenedBill() {
        // With the retail type, the POS list shows 130001 but not return 130007, hides
        // t_confirmreceive and captions the opened row with the type name. With the return type it
        // shows only 130007 and hides t_confirmdelivery.
        ListView retail = list("ocococ_deliveryorder_poslist", 1047118809342782464L);
        assertTrue(ids(retail).contains(130001L));
        assertFalse(ids(retail).contains(130007L));
        assertFalse(retail.isVisible("t_confirmreceive"));
        assertEquals("标准零售发货单", retail.openRow(130001L).getFormShowParameter().getCaption());
        ListView returns = list("ocococ_deliveryorder_poslist", 1047119905381539840L);
        assertEquals(java.util.Collections.singletonList(130007L), ids(returns));
        assertFalse(returns.isVisible("t_confirmdelivery"));
        assertEquals("标准零售退货单", returns.openRow(130007L).getFormShowParameter().getCaption());
    }

    @Test
    void posListWithoutBillTypeShowsNothing() {
        // Opened with no bill type, the POS list is empty.
        assertTrue(ids(list("ocococ_deliveryorder_poslist", null)).isEmpty());
    }

    @Test
    void salesDeliveryListFiltersAndFillsTheBillTypeCombo() {
        ListView list = salesList();
        // The sales list includes 130001, 130002 and 130005 but not the return 130007.
        assertTrue(ids(list).containsAll(java.util.Arrays.asList(130001L, 130002L, 130005L)));
        assertFalse(ids(list).contains(130007L));
        assertFalse(list.isVisible("t_confirmreceive"));
        // The combo holds exactly the distribution and retail delivery types as id=name, in that
        // order.
        assertEquals("[1038197845456356352=标准分销发货单, 1047118809342782464=标准零售发货单]",
                list.getFilterColumn("billtype.name").getComboItems().toString());
    }

    @Test
    void manualDeliverySetsOutboundAndLogisticsOnOrderAndRetailDocuments() {
        ListView list = salesList();
        // Confirming the dialog with only tracking data on audited order 130001 sets its header
        // and line to OUTBOUND and adds a logistics row. It also marks the delivery rows of POS
        // order 110001 and retail bill 120001 OUTBOUND.
        list.select(130001L);
        list.invokeOperation("manualdelivery");
        FormView dialog = list.getChild();
        assertEquals("ocococ_manualmark", dialog.getEntity());
        dialog.setValue("trackingno", "SF200");
        dialog.setValue("logisticcompany", "顺丰");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertTrue(dialog.getReturnData() instanceof DynamicObject, "the list gets the dialog's data entity");
        DynamicObject order = DataStore.get(DO, 130001L);
        assertEquals(OUTBOUND, status(order, "deliveryallstatus"));
        assertEquals(OUTBOUND, status(order.getDynamicObjectCollection("entryentity").get(0), "deliverystatus"));
        DynamicObject logistics = order.getDynamicObjectCollection("logisticsinfo").get(0);
        assertEquals("SF200", logistics.getString("logisticsbill"));
        assertEquals("顺丰", logistics.getString("logisticscompany"));
        DynamicObject pos = DataStore.get("ocpos_saleorder", 110001L).getDynamicObjectCollection("goodsentryentity").get(0);
        assertEquals(OUTBOUND, status(pos.getDynamicObjectCollection("salesorderdelivery").get(0), "deliverystatus"));
        DynamicObject rb = DataStore.get("ocococ_retailbill", 120001L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(OUTBOUND, status(rb.getDynamicObjectCollection("ribilldelivery").get(0), "deliverystatus"));
    }

    @Test
    void cancelInTheDialogChangesNothing() {
        ListView list = salesList();
        list.select(130001L);
        list.invokeOperation("manualdelivery");
        list.getChild().setValue("quantity", BigDecimal.ONE);
        // Cancelling after entering a quantity returns null and leaves the order WAIT.
        list.getChild().click("btncancel");
        assertNull(list.getChild().getReturnData());
        assertEquals(WAIT, status(DataStore.get(DO, 130001L), "deliveryallstatus"));
    }

    @Test
    void manualDeliveryWithNothingSelectedOrANonAuditedOrder() {
        ListView list = salesList();
        // Nothing selected, the unaudited 130002 alone, or 130002 mixed with 130001 are each
        // refused, and no dialog opens.
        list.invokeOperation("manualdelivery");
        assertEquals("请选择要执行的数据。", list.lastNotification());
        list.select(130002L);
        list.invokeOperation("manualdelivery");
        assertEquals("只有已审核且待发货的单据才能手工发货。", list.lastNotification());
        list.select(130001L, 130002L);
        list.invokeOperation("manualdelivery");
        assertEquals("只有已审核且待发货的单据才能手工发货。", list.lastNotification());
        assertNull(list.getChild());
    }

    @Test
    void manualDeliveryOnMixedBillTypesUpdatesTheRetailDocumentsOfEach() {
        // The retail order is stored after a distribution order, so the query lists the distribution order first.
        DynamicObject retail = DataStore.get(DO, 130001L);
        DataStore.remove(DO, 130001L);
        DataStore.save(retail);
        ListView list = salesList();
        list.select(130004L, 130001L);
        list.invokeOperation("manualdelivery");
        // Confirming for 130004 and 130001 must still update the POS row of 130001, though it is
        // listed second.
        list.getChild().click("btnok");
        DynamicObject pos = DataStore.get("ocpos_saleorder", 110001L).getDynamicObjectCollection("goodsentryentity").get(0);
        assertEquals(OUTBOUND, status(pos.getDynamicObjectCollection("salesorderdelivery").get(0), "deliverystatus"));
    }
}
