/*
 * Acts out jobs 1 to 8 by driving the host's list and form views as a user would: opening lists
 * and bills, selecting rows, invoking operations, filling dialogs and clicking buttons, then
 * printing what the views and DataStore report. run sets the current user and then calls the jobs
 * in a fixed order. The order matters because later jobs read records that earlier ones changed;
 * for example, job 5 completes the manual delivery dialog for delivery order 130001 before job 8
 * runs its status operations on it. Small helpers build parameter maps and turn rows into bill
 * numbers or basedata names for printing.
 */
package kd.occ.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Jobs 1-8 (forms and lists), acted out as a user would through the host stand-in's entry
 * points: open a list or bill, select, click, type, run an operation; then print what came back.
 */
public final class FormJobs {
    /**
     * The user every job runs as; job 1 switches briefly to NO_CHANNEL_USER and then restores this
     * one.
     */
    static final long USER = 100001L;
    static final long NO_CHANNEL_USER = 100003L;
    /**
     * Bill type ids passed as the billTypeId list parameter; job 4 loops over the two retail ones,
     * and jobs 3 and 5 use KEY_SALES_DELIVERY.
     */
    static final long RETAIL_DELIVERY = 1047118809342782464L;
    static final long RETAIL_RETURN = 1047119905381539840L;
    static final long KEY_SALES_DELIVERY = 422876630176775168L;
    /**
     * Entity key of the delivery order, shared by jobs 3 to 8.
     */
    static final String DO = "ocococ_deliveryorder";

    private FormJobs() {
    }

    public static void run() {
        // Sets the user once before the jobs; any job that switches users must switch back so the
        // jobs after it still run as USER.
        UserServiceHelper.setCurrentUserId(USER);
        job1();
        job2();
        job3();
        job4();
        job5();
        job6();
        job7();
        job8();
    }

    static void print(String label, Object value) {
        System.out.println("  " + label + ": " + value);
    }

    /**
     * Reads alternating key and value arguments, e.g. params("billTypeId", 5L) gives
     * {billTypeId=5}. An odd count makes kv[i + 1] throw ArrayIndexOutOfBoundsException, and a
     * non-String key fails the cast.
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Produces one string per row, in row order, read from the given field.
     */
    static List<String> billnos(List<DynamicObject> rows, String field) {
        List<String> out = new ArrayList<>();
        for (DynamicObject o : rows) {
            out.add(o.getString(field));
        }
        return out;
    }

    /** The name of a basedata value at path (e.g. an entry row's status). */
    static String name(DynamicObject o, String field) {
        // A null object and an empty reference both print "-", so callers can pass rows or
        // references that may be absent.
        DynamicObject ref = o == null ? null : o.getDynamicObject(field);
        return ref == null ? "-" : ref.getString("name");
    }

    static void job1() {
        System.out.println("Job 1: POS list limited to the user's stores (BaseListPlugin on ocpos_saleorder)");
        // A null third argument opens the list with no custom parameters.
        ListView list = Host.openList("ocpos_saleorder", "ocpos_saleorder_poslist", null);
        print("rows shown", billnos(list.getRows(), "billno"));
        print("branchid.name combo", list.getFilterColumn("branchid.name").getComboItems());
        print("branchid.name picker", billnos(list.pickFilterValues("branchid.name"), "name"));
        print("cashierid.sysuser.name picker", billnos(list.pickFilterValues("cashierid.sysuser.name"), "name"));
        // Reopens the same list as a user with no channel user, then restores USER so the later
        // jobs are unaffected.
        UserServiceHelper.setCurrentUserId(NO_CHANNEL_USER);
        print("mistake, user without channel user sees", billnos(Host.openList("ocpos_saleorder", "ocpos_saleorder_poslist", null).getRows(), "billno"));
        UserServiceHelper.setCurrentUserId(USER);
    }

    static void job2() {
        System.out.println("Job 2: retail order invoice panels (RetailOrderEdit on ocpos_saleorder)");
        String[] panels = {"invoicetype", "pnl_person", "pnl_company", "pnl_invoicedetail"};
        // Opens each of the three sale orders fresh and prints its openquotype together with which
        // of the four invoice panels are visible.
        for (long pk : new long[] {110001L, 110002L, 110003L}) {
            FormView v = Host.openBill("ocpos_saleorder", pk);
            StringBuilder sb = new StringBuilder();
            for (String p : panels) {
                sb.append(p).append(v.isVisible(p) ? "=shown " : "=hidden ");
            }
            // trim drops the trailing space left by the last panel entry.
            print(v.getModel().getValue("billno") + " openquotype '" + v.getModel().getValue("openquotype") + "'", sb.toString().trim());
        }
    }

    static void job3() {
        System.out.println("Job 3: manual-mark dialog (DeliveryFillInDelivery on ocococ_manualmark)");
        // The billTypeId parameter opens the sales delivery list; the single selected order then
        // launches the manualdelivery dialog as the list's child view.
        ListView list = Host.openList(DO, "ocococ_deliveryorder_list", params("billTypeId", KEY_SALES_DELIVERY));
        list.select(130001L);
        list.invokeOperation("manualdelivery");
        FormView dialog = list.getChild();
        print("opened from the list", dialog.getEntity());
        dialog.click("btncancel");
        // Cancel's return data is printed, and the order's status is reread from the store to show
        // what it holds after the cancel.
        print("Cancel returns", dialog.getReturnData() + "; DO-001 status stays " + name(DataStore.get(DO, 130001L), "deliveryallstatus"));
        FormView bill = Host.openBill(DO, 130005L);
        // Row 0 is selected first because manualsend acts on the selected entry rows; job 7 prints
        // the notification shown when none is selected.
        bill.selectRows("entryentity", 0);
        bill.invokeOperation("manualsend");
        dialog = bill.getChild();
        // Fills quantity, tracking number and logistics company before OK; the return data printed
        // is what the dialog hands back to the bill.
        dialog.setValue("quantity", new BigDecimal("1"));
        dialog.setValue("trackingno", "SF100");
        dialog.setValue("logisticcompany", "顺丰");
        dialog.click("btnok");
        print("OK returns to the bill", dialog.getReturnData());
    }

    static void job4() {
        System.out.println("Job 4: POS delivery order list (PosDeliveryOrderList)");
        // Opens the POS list once per bill type and prints, for each, the rows and whether the two
        // confirm buttons are visible.
        for (long bt : new long[] {RETAIL_DELIVERY, RETAIL_RETURN}) {
            ListView list = Host.openList(DO, "ocococ_deliveryorder_poslist", params("billTypeId", bt));
            List<DynamicObject> rows = list.getRows();
            print("billTypeId " + bt + " rows", billnos(rows, "billno") + ", t_confirmreceive "
                    + (list.isVisible("t_confirmreceive") ? "shown" : "hidden") + ", t_confirmdelivery "
                    + (list.isVisible("t_confirmdelivery") ? "shown" : "hidden"));
            // Opens the first row, so each bill type needs at least one matching order; otherwise
            // get(0) throws.
            print("opened bill caption", list.openRow(rows.get(0).getPkValue()).getFormShowParameter().getCaption());
        }
        // Opens the list again without billTypeId and prints the rows it returns.
        print("mistake, no billTypeId rows", billnos(Host.openList(DO, "ocococ_deliveryorder_poslist", null).getRows(), "billno"));
    }

    static void job5() {
        System.out.println("Job 5: delivery order list, filters and manual delivery (DeliveryOrderList)");
        ListView list = Host.openList(DO, "ocococ_deliveryorder_list", params("billTypeId", KEY_SALES_DELIVERY));
        print("sales delivery rows", billnos(list.getRows(), "billno"));
        print("billtype.name combo", list.getFilterColumn("billtype.name").getComboItems());
        // Invokes manualdelivery with nothing selected, then with 130002 selected, printing the
        // list's last notification each time; with 130003 selected, it prints the child form and
        // its "list" custom parameter.
        list.invokeOperation("manualdelivery");
        print("mistake, nothing selected", list.lastNotification());
        list.select(130002L);
        list.invokeOperation("manualdelivery");
        print("mistake, DO-002 not audited", list.lastNotification());
        list.select(130003L);
        list.invokeOperation("manualdelivery");
        print("DO-003 lines missing serials open", list.getChild().getEntity() + " with list "
                + list.getChild().getFormShowParameter().getCustomParam("list"));
        // 130001 goes through the full dialog. Afterwards its stored record and the delivery rows
        // of POS sale order 110001 and retail bill 120001 are read to print the status each now
        // holds.
        list.select(130001L);
        list.invokeOperation("manualdelivery");
        FormView dialog = list.getChild();
        dialog.setValue("quantity", new BigDecimal("1"));
        dialog.setValue("trackingno", "SF200");
        dialog.setValue("logisticcompany", "顺丰");
        dialog.click("btnok");
        DynamicObject order = DataStore.get(DO, 130001L);
        // Expects OK to have left at least one logisticsinfo row; with none, get(0) throws.
        DynamicObject logistics = order.getDynamicObjectCollection("logisticsinfo").get(0);
        print("DO-001 after OK", name(order, "deliveryallstatus") + ", line " + name(order.getDynamicObjectCollection("entryentity").get(0), "deliverystatus")
                + ", logistics " + logistics.getString("logisticscompany") + " " + logistics.getString("logisticsbill"));
        DynamicObject pos = DataStore.get("ocpos_saleorder", 110001L);
        print("POS-001 delivery row", name(pos.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery").get(0), "deliverystatus"));
        DynamicObject rb = DataStore.get("ocococ_retailbill", 120001L);
        print("RB-001 delivery row", name(rb.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("ribilldelivery").get(0), "deliverystatus"));
    }

    static void job6() {
        System.out.println("Job 6: new delivery order (DeliveryOrderEdit)");
        // A null parameter map opens a blank new delivery order.
        FormView bill = Host.newForm(DO, null);
        print("new bill businesstype from its bill type's parameter", name(bill.getModel().getDataEntity(), "businesstype"));
        print("billtype enabled", bill.isEnabled("billtype"));
        // Sets the address and detail address before saving, so the stored alladdress can be
        // printed after the save.
        bill.setValue("address", "100601");
        bill.setValue("detailaddress", "科技园1号");
        bill.getModel().createNewEntryRow("entryentity");
        // The trailing index targets entry row 0, created just above; qty and baseqty are both set
        // to 3.
        bill.setValue("material", 100702L, 0);
        bill.setValue("qty", new BigDecimal("3"), 0);
        bill.setValue("baseqty", new BigDecimal("3"), 0);
        // Saves without a distribution mode, then prints the notification together with the
        // alladdress the store then holds.
        bill.invokeOperation("save");
        print("mistake, saved without distribution mode", bill.lastNotification() + " -> stored "
                + DataStore.get(DO, bill.getModel().getDataEntity().getPkValue()).getString("alladdress"));
        // Sets a distribution mode before submitting; the print that follows shows the header
        // status, sign status, line status and delivered quantity from the stored record.
        bill.setValue("distributionmode", 926601071999218688L);
        bill.invokeOperation("submit");
        DynamicObject stored = DataStore.get(DO, bill.getModel().getDataEntity().getPkValue());
        DynamicObject line = stored.getDynamicObjectCollection("entryentity").get(0);
        print("submitted with immediate mode", "alladdress " + stored.getString("alladdress") + ", status " + name(stored, "deliveryallstatus")
                + ", sign " + stored.getString("signallstatus") + ", line " + name(line, "deliverystatus") + " delivered " + line.getBigDecimal("deliveredqty"));
        FormView express = Host.openBill(DO, 130001L);
        // Compares whether distributionmode is must-input on two stored orders with different
        // distribution modes.
        print("DO-001 (express) distributionmode must-input", express.isMustInput("distributionmode"));
        print("DO-004 (self pick-up, exempt) must-input", Host.openBill(DO, 130004L).isMustInput("distributionmode"));
    }

    /**
     * Opens the bill afresh, selects the given entry rows and runs manualsend. Only if a dialog
     * opened and is still open does it fill quantity, a tracking number of "YT" plus the pk and a
     * logistics company, then click OK. Either way it returns the bill, so callers can print its
     * lines or its last notification. E.g. manualSend(130005L, "2", 0) enters quantity 2 for row 0
     * with tracking number YT130005.
     */
    static FormView manualSend(long pk, String qty, int... rows) {
        FormView bill = Host.openBill(DO, pk);
        bill.selectRows("entryentity", rows);
        bill.invokeOperation("manualsend");
        FormView dialog = bill.getChild();
        // getChild may be null, or the dialog may already be closed, when manualsend is refused.
        if (dialog != null && !dialog.isClosed()) {
            dialog.setValue("quantity", new BigDecimal(qty));
            dialog.setValue("trackingno", "YT" + pk);
            dialog.setValue("logisticcompany", "圆通");
            dialog.click("btnok");
        }
        return bill;
    }

    static String lines(FormView bill) {
        StringBuilder sb = new StringBuilder();
        // Writes one bracket per entry row with its quantity, delivered quantity, delivered base
        // quantity and status name; the logisticsinfo row count is appended at the end.
        for (DynamicObject l : bill.getModel().getEntryEntity("entryentity")) {
            sb.append("[qty ").append(l.getBigDecimal("qty")).append(" delivered ").append(l.getBigDecimal("deliveredqty"))
                    .append(" base ").append(l.getBigDecimal("deliveredbaseqty")).append(' ').append(name(l, "deliverystatus")).append("] ");
        }
        return sb + "logistics rows " + bill.getModel().getEntryRowCount("logisticsinfo");
    }

    static void job7() {
        System.out.println("Job 7: manual mark on a delivery order (DeliveryOrderManualMarkEdit)");
        // The first call adds 2 on row 0. The second reopens 130005 and adds 7, and only that
        // second view is then saved.
        print("DO-005 one row, +2", lines(manualSend(130005L, "2", 0)));
        FormView bill = manualSend(130005L, "7", 0);
        print("DO-005 one row, +7 (all)", lines(bill));
        bill.invokeOperation("save");
        // Selects rows 0 and 1 and enters quantity 0. The print shows each row after OK and
        // whether row 0's deliveredqty field stays enabled.
        FormView two = manualSend(130004L, "0", 0, 1);
        print("DO-004 two rows, all delivered", lines(two) + ", deliveredqty row 0 enabled " + two.isEnabled("deliveredqty", 0));
        // An empty rows varargs selects nothing before manualsend.
        print("mistake, no row selected", manualSend(130004L, "1").lastNotification());
        print("mistake, DO-006 fully delivered", manualSend(130006L, "1", 0).lastNotification());
        print("mistake, too much on DO-002", manualSend(130002L, "5", 0).lastNotification());
    }

    static void job8() {
        System.out.println("Job 8: confirm delivery / sign / confirm receipt (DeliveryStatusWriteBackEdit)");
        // Pairs each operation key with the field to read afterwards; for the header,
        // deliverystatus is read as deliveryallstatus and signstatus as signallstatus.
        String[][] ops = {{"b_confirmdelivery", "deliverystatus"}, {"bar_sign", "signstatus"}, {"b_confirmreceive", "deliverystatus"}};
        for (String[] op : ops) {
            // Each operation reopens 130001, and the three records are reread from the store after
            // it, so each line printed reflects that single step.
            Host.openBill(DO, 130001L).invokeOperation(op[0]);
            DynamicObject order = DataStore.get(DO, 130001L);
            DynamicObject pos = DataStore.get("ocpos_saleorder", 110001L).getDynamicObjectCollection("goodsentryentity").get(0)
                    .getDynamicObjectCollection("salesorderdelivery").get(0);
            DynamicObject rb = DataStore.get("ocococ_retailbill", 120001L).getDynamicObjectCollection("entryentity").get(0)
                    .getDynamicObjectCollection("ribilldelivery").get(0);
            String field = op[1];
            print(op[0], "DO-001 " + value(order, "deliverystatus".equals(field) ? "deliveryallstatus" : "signallstatus")
                    + ", line " + value(order.getDynamicObjectCollection("entryentity").get(0), field)
                    + ", POS-001 " + value(pos, field) + ", RB-001 " + value(rb, field));
        }
        // Confirms receipt on retail return order 130007, then reads its status and the POS
        // return's delivery row.
        Host.openBill(DO, 130007L).invokeOperation("b_confirmreceive");
        print("b_confirmreceive on retail return DO-007", "DO-007 " + value(DataStore.get(DO, 130007L), "deliveryallstatus")
                + ", POS-R-001 " + value(posReturnRow(), "deliverystatus"));
    }

    /** The delivery row of the POS return POS-R-001. */
    public static DynamicObject posReturnRow() {
        // Assumes return 110005 has at least one goods row with at least one delivery row;
        // otherwise get(0) throws.
        return DataStore.get("ocpos_saleorder_return", 110005L).getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery").get(0);
    }

    static String value(DynamicObject o, String field) {
        // A reference prints its name; anything else, null included, goes through String.valueOf,
        // so a missing value prints "null".
        Object v = o.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : String.valueOf(v);
    }
}
