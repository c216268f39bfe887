/*
 * Exercises the ocococ_snmainfile_query form for material 200101: query builds its opening
 * parameters and sns reads the sn column of its grid. The tests cover how the key and stock org
 * choose the rows, paging by page size and by typed page index, the comma-separated locked and
 * excepted id lists, search, and what confirm and double-click return.
 */
package kd.occ.ocococ.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.occ.example.SampleData;
import kd.occ.example.SerialJobs;

/** Job 12: the serial number query (SQL per key, paging, locked and excepted ids, return). */
class SerialNumberQueryTest {
    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * locked goes to locksnmainfiles and except to snmainfile, each a comma-separated list of
     * serial ids or an empty string for none; ismul is always true, yet a double-click is still
     * expected to return a single object.
     */
    static FormView query(String key, long stockOrg, String locked, String except) {
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("stockorg", stockOrg);
        params.put("materialid", 200101L);
        params.put("ismul", Boolean.TRUE);
        params.put("locksnmainfiles", locked);
        params.put("snmainfile", except);
        return Host.newForm("ocococ_snmainfile_query", params);
    }

    /**
     * Package-private so SerialEditTest can read the candidate grid of a query opened through the
     * entry form.
     */
    static List<String> sns(FormView query) {
        return SerialJobs.serials(query.getModel().getEntryEntity("entryentity"), "sn");
    }

    @Test
    void job12PagesAndReturnsTheSelectedRows() {
        FormView q = query("delivery", 200001L, "", "");
        assertEquals(7, sns(q).size());
        // With page size option A the seven rows split into pages of five and two, so totalcount
        // is 2 and page 1 holds S1-B-01 to S1-B-05.
        q.setValue("pagesize", "A");
        assertEquals(2, q.getModel().getValue("totalcount"));
        assertEquals("[S1-B-01, S1-B-02, S1-B-03, S1-B-04, S1-B-05]", sns(q).toString());
        q.click("last");
        assertEquals("[S1-B-06, S1-B-07]", sns(q).toString());
        // On the last page next is disabled; previous from page 2 goes back to page index 1.
        assertFalse(q.isEnabled("next"));
        q.click("previous");
        assertEquals(1, q.getModel().getValue("pageindex"));
        // Rows 1 and 2 of page 1 are S1-B-02 and S1-B-03; the returned list keeps that order and
        // carries each row's snmainfile id and sn.
        q.selectRows("entryentity", 1, 2);
        q.click("btn_confirm");
        assertTrue(q.isClosed());
        List<?> data = (List<?>) q.getReturnData();
        assertEquals(201002L, ((JSONObject) data.get(0)).getLongValue("snmainfile"));
        assertEquals("S1-B-03", ((JSONObject) data.get(1)).getString("sn"));
    }

    @Test
    void typedPageIndexOutsideTheTotalIsRefused() {
        FormView q = query("delivery", 200001L, "", "");
        q.setValue("pagesize", "A");
        // With two pages, typed indexes 0 and 3 fall outside 1..2 and setValue reports false; 2 is
        // accepted and loads the last page.
        assertFalse(q.setValue("pageindex", 0));
        assertFalse(q.setValue("pageindex", 3));
        assertTrue(q.setValue("pageindex", 2));
        assertEquals("[S1-B-06, S1-B-07]", sns(q).toString());
    }

    @Test
    void eachKeySelectsItsStatusesAndOrg() {
        // For material 200101: delivery finds 7 serials in org 200001 and only S1-B-10 in 200002.
        // posreturn finds the six S1-D serials in 200001 and none in 200002. return finds 17 in
        // 200001 and S1-B-10 plus S1-E-21 in 200002. An empty key gives the same 17 as return.
        assertEquals(7, sns(query("delivery", 200001L, "", "")).size());
        assertEquals("[S1-B-10]", sns(query("delivery", 200002L, "", "")).toString());
        assertEquals("[S1-D-11, S1-D-12, S1-D-13, S1-D-14, S1-D-15, S1-D-16]", sns(query("posreturn", 200001L, "", "")).toString());
        assertEquals(0, sns(query("posreturn", 200002L, "", "")).size());
        assertEquals(17, sns(query("return", 200001L, "", "")).size());
        assertEquals("[S1-B-10, S1-E-21]", sns(query("return", 200002L, "", "")).toString());
        assertEquals(17, sns(query("", 200001L, "", "")).size());
    }

    @Test
    void lockedIdsAreLeftOutAndExceptedIdsKept() {
        // Locking 201001 and 201002 drops S1-B-01 and S1-B-02 from the seven delivery rows.
        // Excepting 201020 adds S1-C-20, which the plain query leaves out; when an id is both
        // locked and excepted, the lock wins.
        assertEquals("[S1-B-03, S1-B-04, S1-B-05, S1-B-06, S1-B-07]", sns(query("delivery", 200001L, "201001,201002", "")).toString());
        assertTrue(sns(query("delivery", 200001L, "", "201020")).contains("S1-C-20"));
        assertFalse(sns(query("delivery", 200001L, "201020", "201020")).contains("S1-C-20"));
    }

    @Test
    void searchAndConfirmWithNothingSelected() {
        FormView q = query("posreturn", 200001L, "", "");
        // Search matches part of the serial: "D-1" keeps all six S1-D rows, "D-15" only S1-D-15.
        q.search("search", "D-1");
        assertEquals("[S1-D-11, S1-D-12, S1-D-13, S1-D-14, S1-D-15, S1-D-16]", sns(q).toString());
        q.search("search", "D-15");
        assertEquals("[S1-D-15]", sns(q).toString());
        // Confirm with no row selected asks for data to be selected and leaves the form open.
        q.click("btn_confirm");
        assertEquals("请选择要处理的数据。", q.lastNotification());
        assertFalse(q.isClosed());
        // Double-clicking returns that one row as a JSONObject, here id 201015, rather than a
        // list.
        q.doubleClickRow("entryentity", 0);
        assertEquals(201015L, ((JSONObject) q.getReturnData()).getLongValue("snmainfile"));
    }
}
