/*
 * Runs the conversion jobs by pushing source bills into target entities through
 * ConvertServiceHelper.pushAndSave, then printing each saved target bill in a compact form. run
 * calls show once per job. show calls push to build the selected rows, then uses fmt on the record
 * DataStore holds for every returned target id. Job 22 pushes one return order, then saves and
 * deletes the resulting delivery order, and reads the return order's pushstatus after each step.
 * The run ends by printing every sbs_billsnrelation record, so the relations written by all
 * earlier pushes appear together.
 */
package kd.occ.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Jobs 13-22 (conversions and write-back): the host pushes selected bills through ConvertServiceHelper.pushAndSave
 * as a user's "push" button would, then prints the target bills, the serial relations and the refusals.
 */
public final class ConvertJobs {
    private ConvertJobs() {
    }

    public static void run() {
        System.out.println("==== Conversions and write-back (jobs 13-22) ====");
        show(13, "delivery order -> sales-out (reservation split, unit, owner/keeper, exchange rate; waiting line DO-13-001#3 held back)",
                "ocococ_deliveryorder", "im_saloutbill", 300701L);
        show(14, "retail delivery order -> sales-out", "ocococ_deliveryorder", "im_saloutbill", 300703L);
        show(14, "refused: retail delivery order not audited", "ocococ_deliveryorder", "im_saloutbill", 300704L);
        show(15, "retail bill -> delivery order", "ocococ_retailbill", "ocococ_deliveryorder", 300801L);
        show(15, "refused: retail bill not audited", "ocococ_retailbill", "ocococ_deliveryorder", 300802L);
        show(16, "two delivery orders (first with two lines) -> consignment purchase-in", "ocococ_deliveryorder", "im_purinbill",
                300705L, 300706L);
        show(17, "consignment delivery order -> sales-out", "ocococ_deliveryorder", "im_saloutbill", 300707L);
        show(18, "POS delivery order -> sales-out", "ocococ_deliveryorder", "im_saloutbill", 300708L);
        show(19, "return order -> delivery order", "ocbsoc_returnorder", "ocococ_deliveryorder", 300601L);
        show(20, "sale order -> delivery order", "ocbsoc_saleorder", "ocococ_deliveryorder", 300501L);
        show(21, "after-delivery delivery order -> delivery record (only outbound lines)", "ocococ_deliveryorder",
                "ocococ_deliveryrecord", 300702L);
        // Pushes bill 300701 again after all the other pushes, so the output shows what a push of
        // lines already pushed above returns.
        show(13, "pushed again: every line already pushed", "ocococ_deliveryorder", "im_saloutbill", 300701L);

        System.out.println("-- job 22: return order push status written back by the delivery order's save / delete");
        System.out.println("   RO-22-001 pushstatus before: '" + pushStatus(300602L) + "'");
        // Calls push directly rather than show, because the target id is needed for the save and
        // delete that follow.
        ConvertOperationResult r = push("ocbsoc_returnorder", "ocococ_deliveryorder", 300602L);
        // Relies on the push returning at least one target id; if there are none, next() throws
        // NoSuchElementException.
        Object orderId = r.getTargetBillIds().iterator().next();
        System.out.println("   pushed (saved) delivery order " + orderId + ": pushstatus '" + pushStatus(300602L) + "'");
        // Saving and then deleting the same delivery order lets each pushStatus read show what
        // that single operation left on the return order.
        OperationServiceHelper.executeOperate("save", "ocococ_deliveryorder", new Object[] {orderId});
        System.out.println("   saved again: pushstatus '" + pushStatus(300602L) + "'");
        OperationServiceHelper.executeOperate("delete", "ocococ_deliveryorder", new Object[] {orderId});
        System.out.println("   deleted: pushstatus '" + pushStatus(300602L) + "'");

        System.out.println("-- serial relations (sbs_billsnrelation)");
        // Reads every relation the store holds at this point, including any written by the pushes
        // above.
        for (DynamicObject rel : DataStore.all("sbs_billsnrelation")) {
            System.out.println("   " + fmt(rel));
        }
    }

    /** Pushes the source bills (by pk) into the target entity, as the host's push does. */
    public static ConvertOperationResult push(String src, String tgt, Object... pks) {
        // Builds one ListSelectedRow per pk, in the given order; an empty pks array passes an
        // empty row list to the push.
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk, Boolean.TRUE));
        }
        // pushAndSave stores the targets as well as converting them, so show can read each
        // returned id back from DataStore.
        return ConvertServiceHelper.pushAndSave(new PushArgs(src, tgt, rows));
    }

    private static void show(int job, String what, String src, String tgt, Object... pks) {
        System.out.println("-- job " + job + ": " + what);
        ConvertOperationResult r = push(src, tgt, pks);
        // A failed push still falls through to the loop, which prints whatever target ids the
        // result carries, possibly none.
        if (!r.isSuccess()) {
            System.out.println("   push failed: " + r.getMessage());
        }
        for (Object id : r.getTargetBillIds()) {
            System.out.println("   " + tgt + " " + fmt(DataStore.get(tgt, id)));
        }
    }

    private static String pushStatus(long returnOrderId) {
        // Reads pushstatus from the store on each call, so each successive call in run sees the
        // write-back of the step just taken.
        return DataStore.get("ocbsoc_returnorder", returnOrderId).getString("pushstatus");
    }

    /** Non-empty values; basedata by name (or number), entries as [rows]. */
    public static String fmt(DynamicObject o) {
        // The builder starts with "{", so a length greater than 1 tells whether a ", " separator
        // is needed before the next name=value.
        StringBuilder sb = new StringBuilder("{");
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            // Entry collections are rendered recursively as a list of row strings; an empty
            // collection becomes null and is then dropped.
            if (v instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(fmt(row));
                }
                v = rows.isEmpty() ? null : rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                // A reference prints its name, else its number, else its primary key.
                v = ref.containsProperty("name") ? ref.get("name") : ref.containsProperty("number") ? ref.get("number") : ref.getPkValue();
            } else if (v instanceof BigDecimal) {
                // A zero amount is dropped; any other amount loses its trailing zeros and prints
                // without an exponent, e.g. 3.500 prints 3.5 and 1E+2 prints 100.
                v = ((BigDecimal) v).signum() == 0 ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
            } else if (v instanceof Date) {
                // A date prints as year-month-day, without its time.
                v = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            }
            // Skips null, empty strings, false, the seq property and any Number whose longValue()
            // is 0, such as a zero id; BigDecimals were already turned into strings above.
            if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !"seq".equals(p.getName())
                    && !(v instanceof Number && ((Number) v).longValue() == 0L)) {
                sb.append(sb.length() > 1 ? ", " : "").append(p.getName()).append('=').append(v);
            }
        }
        return sb.append('}').toString();
    }
}
