/*
 * Drives serial number picking through the host views. It goes from a delivery order line to the
 * serial entry form and its serial query form, and from the list's manual delivery to the serial
 * input form for several lines. Each child view is read with getChild right after the click or
 * operation that opens it, so the calls must keep this order. pickSerialsForALine first triggers
 * the refusals of selectserialid, then picks serials by paging and by search.
 * inputSerialsOnManualDelivery picks serials per line, confirms, and then reads back the stored
 * order, POS sale order, retail bill, sales-out bills and serial relations.
 */
package kd.occ.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.orm.DataStore;
import kd.occ.ocbase.common.pagemodel.OcococDeliveryorder;

/**
 * The serial number jobs (9-12) as a user walks them: a delivery order line's serials (job 9) in the
 * serial entry form (job 10) picked from the serial query (job 12); then the delivery order list's
 * manual delivery (job 5) asking for the missing serials of several lines (job 11).
 */
public final class SerialJobs {
    private SerialJobs() {
    }

    public static void run() {
        System.out.println("== Serial jobs 9-12");
        pickSerialsForALine();
        inputSerialsOnManualDelivery();
    }

    /** Job 9 on delivery order DO-SN-003 -> job 10 -> job 12. */
    public static FormView pickSerialsForALine() {
        // An empty parameter map opens the entry form without its key, so its refusal notification
        // can be printed.
        FormView refused = Host.newForm("ocococ_serialentry", new HashMap<>());
        show("10 mistake, opened without key", refused.lastNotification());
        FormView bill = Host.openBill("ocococ_deliveryorder", 200203L);
        // Two rows, then row 2, then row 1 each invoke selectserialid and print the notification;
        // only row 0, selected afterwards, opens the entry form.
        bill.selectRows("entryentity", 0, 1);
        bill.invokeOperation("selectserialid");
        show("9 mistake, two rows", bill.lastNotification());
        bill.selectRows("entryentity", 2);
        bill.invokeOperation("selectserialid");
        show("9 mistake, no material", bill.lastNotification());
        bill.selectRows("entryentity", 1);
        bill.invokeOperation("selectserialid");
        show("9 mistake, no serials", bill.lastNotification());

        bill.selectRows("entryentity", 0);
        bill.invokeOperation("selectserialid");
        FormView entry = bill.getChild();
        show("10 opened, quantity", entry.getModel().getValue("selectnumber"));
        // Adds a blank serial row before opening the query from the sn field.
        entry.getModel().createNewEntryRow("entryentity");
        entry.click("sn");
        FormView query = entry.getChild();
        show("12 key delivery, page size C", page(query));
        // Changing pagesize, clicking next and setting pageindex each print the page the query
        // then shows; the value setValue returns for index 3 is printed as well.
        query.setValue("pagesize", "A");
        show("12 page size A, page 1", page(query));
        query.click("next");
        show("12 next, page 2", page(query));
        show("12 page index 3 accepted", query.setValue("pageindex", 3));
        query.click("btn_confirm");
        show("12 mistake, confirm with nothing selected", query.lastNotification());
        // Picks row 0 of the current page, and confirm carries it into the entry form's serial
        // rows.
        query.selectRows("entryentity", 0);
        query.click("btn_confirm");
        show("10 serials after one pick", serials(entry.getModel().getEntryEntity("entryentity"), "sn"));
        // OK is clicked with only one serial picked, and the notification shown is printed.
        entry.click("btnok");
        show("10 mistake, count differs", entry.lastNotification());

        // Reopens the query from a second blank row, filters it by the text "B-0" and picks its
        // first row before OK.
        entry.getModel().createNewEntryRow("entryentity");
        entry.click("sn");
        query = entry.getChild();
        query.search("search", "B-0");
        show("12 search \"B-0\" (picked one locked)", page(query));
        query.selectRows("entryentity", 0);
        query.click("btn_confirm");
        entry.click("btnok");
        show("10 OK returned", entry.getReturnData());
        // After OK, the bill's first line carries the picked serials in subentryentity as
        // supplyserialnumber.
        show("9 line 1 serials", serials(bill.getModel().getEntryRowEntity("entryentity", 0)
                .getDynamicObjectCollection("subentryentity"), "supplyserialnumber"));
        return bill;
    }

    /** Job 5's manual delivery of DO-SN-001 and DO-SN-002 -> job 11 -> job 12; OK writes back and pushes. */
    public static FormView inputSerialsOnManualDelivery() {
        Map<String, Object> params = new HashMap<>();
        // Uses the same sales delivery bill type as job 5, taken from the page model constant.
        params.put("billTypeId", OcococDeliveryorder.KEY_salesDelivery);
        ListView list = Host.openList("ocococ_deliveryorder", "ocococ_deliveryorder_list", params);
        // Selects both orders together, so one manual delivery covers the lines of both.
        list.select(200201L, 200202L);
        list.invokeOperation("manualdelivery");
        FormView input = list.getChild();
        List<String> items = new ArrayList<>();
        for (DynamicObject item : input.getModel().getEntryEntity("itementry")) {
            items.add(item.getString("materialid.name") + " x" + item.getInt("selectnumber"));
        }
        show("11 lines missing serials", items);
        // Clicks OK before any serial is picked and prints the notification.
        input.click("btnok");
        show("11 mistake, no serials yet", input.lastNotification());
        // Serves two item lines in turn: the first gets query rows 0 and 1, the second gets row 0,
        // matching the 2 and 1 in picks.
        int[] picks = {2, 1};
        for (int i = 0; i < picks.length; i++) {
            // Each pass selects item line i, adds a serial row and opens the query from sn before
            // picking.
            input.selectRows("itementry", i);
            input.getModel().createNewEntryRow("entryentity");
            input.click("sn");
            FormView query = input.getChild();
            show("12 no key, line " + (i + 1), page(query));
            query.selectRows("entryentity", i == 0 ? new int[] {0, 1} : new int[] {0});
            query.click("btn_confirm");
        }
        input.click("btnok");
        show("11 OK returned", input.getReturnData());
        // After OK, the order, the POS sale order and the retail bill are reread from the store to
        // print the serials written to each.
        DynamicObject order = DataStore.get("ocococ_deliveryorder", 200201L);
        show("11 DO-SN-001 line 1 serials", serials(order.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity"), "supplyserialnumber"));
        DynamicObject saleOrder = DataStore.get("ocpos_saleorder", 200501L);
        show("11 POS sale order delivery row serial", saleOrder.getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery").get(0).getString("deliveryserialnumber"));
        DynamicObject retailBill = DataStore.get("ocococ_retailbill", 200701L);
        show("11 retail bill delivery row serial", retailBill.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("ribilldelivery").get(0).getString("deliveryserialnumber"));
        List<String> outBills = new ArrayList<>();
        // A sales-out bill is listed once, at its first row whose srcbillid is one of the two
        // orders; break stops the row scan there. Its serial count sums qty over every relation
        // whose billid equals the bill's pk, e.g. relations with qty 2 and 1 give 3.
        for (DynamicObject out : DataStore.all("im_saloutbill")) {
            for (DynamicObject row : out.getDynamicObjectCollection("billentry")) {
                long src = row.getLong("srcbillid");
                if (src == 200201L || src == 200202L) {
                    int sns = 0;
                    for (DynamicObject rel : DataStore.all("sbs_billsnrelation")) {
                        sns += out.getPkValue().equals(rel.get("billid")) ? rel.getInt("qty") : 0;
                    }
                    outBills.add(out.getString("billno") + " from " + src + " status " + out.getString("billstatus")
                            + ", serials related " + sns);
                    break;
                }
            }
        }
        show("11 sales-out bills pushed and audited", outBills);
        // Invokes manualdelivery again on the same selection and prints which form, if any, it
        // opens now.
        list.invokeOperation("manualdelivery");
        show("5 then opens", list.getChild() == null ? null : list.getChild().getEntity());
        return input;
    }

    /** The query form's page: total pages, page index and the serial numbers shown. */
    public static String page(FormView query) {
        // Prints the query's totalcount as the page total, then the page index and the sn of each
        // shown row.
        return query.getModel().getValue("totalcount") + " page(s), page " + query.getModel().getValue("pageindex") + ": "
                + serials(query.getModel().getEntryEntity("entryentity"), "sn");
    }

    /**
     * Returns one value per row, in row order.
     */
    public static List<String> serials(List<DynamicObject> rows, String field) {
        List<String> sns = new ArrayList<>();
        for (DynamicObject row : rows) {
            sns.add(row.getString(field));
        }
        return sns;
    }

    private static void show(String label, Object value) {
        System.out.println("  " + label + ": " + value);
    }
}
