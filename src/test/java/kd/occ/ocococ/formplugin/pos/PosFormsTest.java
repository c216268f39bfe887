/*
 * Checks the POS sale order list and form as user 100001. The list keeps only the rows of stores
 * the user's orgs permit, and its store and cashier filters offer matching choices, while a user
 * without a channel user sees no rows. The form shows invoice panels according to the title type
 * of each sample order.
 */
package kd.occ.ocococ.formplugin.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.example.SampleData;

/** Jobs 1 and 2: the POS sale order list (BaseListPlugin) and form (RetailOrderEdit). */
class PosFormsTest {
    @BeforeEach
    void setUp() {
        SampleData.load();
        UserServiceHelper.setCurrentUserId(100001L);
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static ListView openList() {
        // The list is opened without parameters.
        return Host.openList("ocpos_saleorder", "ocpos_saleorder_poslist", null);
    }

    @Test
    void listShowsOnlyThePermittedStoresOfTheUser() {
        ListView list = openList();
        List<Object> rows = ids(list.getRows());
        assertTrue(rows.contains(110001L) && rows.contains(110003L));
        // 110002 is in a store of an org the user may not see, and 110004 is in a channel that is
        // not a store.
        assertFalse(rows.contains(110002L), "store of an org the user may not see");
        assertFalse(rows.contains(110004L), "channel that is no store");
        List<String> combo = list.getFilterColumn("branchid.name").getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        // The store combo lists 100201 and 100202, yet picking filter values offers only 100201.
        assertTrue(combo.contains("100201") && combo.contains("100202"));
        assertEquals(java.util.Collections.singletonList(100201L), ids(list.pickFilterValues("branchid.name")));
        // Cashier choices include 100001 and 100002, but not a disabled channel user or one from
        // another store.
        List<Object> users = ids(list.pickFilterValues("cashierid.sysuser.name"));
        assertTrue(users.contains(100001L) && users.contains(100002L));
        assertFalse(users.contains(100004L), "disabled channel user");
        assertFalse(users.contains(100005L), "channel user of another store");
    }

    @Test
    void userWithoutChannelUserSeesNoRows() {
        UserServiceHelper.setCurrentUserId(100003L);
        assertTrue(openList().getRows().isEmpty());
    }

    @Test
    void invoicePanelsFollowTheTitleType() {
        // Order 110001 shows the person panels without the company panel, 110002 shows the company
        // panel, and 110003 hides invoice type and every panel.
        FormView person = Host.openBill("ocpos_saleorder", 110001L);
        assertFalse(person.isVisible("pnl_company"));
        assertTrue(person.isVisible("invoicetype") && person.isVisible("pnl_person") && person.isVisible("pnl_invoicedetail"));
        FormView company = Host.openBill("ocpos_saleorder", 110002L);
        assertFalse(company.isVisible("pnl_person"));
        assertTrue(company.isVisible("pnl_company"));
        FormView none = Host.openBill("ocpos_saleorder", 110003L);
        for (String key : new String[] {"invoicetype", "pnl_person", "pnl_company", "pnl_invoicedetail"}) {
            assertFalse(none.isVisible(key), key);
        }
    }
}
