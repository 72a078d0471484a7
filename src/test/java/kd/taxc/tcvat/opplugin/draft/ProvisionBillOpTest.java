/*
 * Exercises provision-bill creation and removal for accrual (sjjt) and RTA drafts through a host
 * runner. Tests act on the accrual wizard page, the RTA form or the RTA list, and check both the
 * printed operation results and two snapshots of stored state. bills maps each provision bill's
 * entity number to its total and entry date. marks maps each draft's bill number to its
 * generatebusinessdoc flag. Both go through a TreeMap, so their strings are sorted by key and
 * compare stably.
 */
package kd.taxc.tcvat.opplugin.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The provision-bill operations newjtd/deletejtd of accrual and RTA drafts, on
 * src/test/resources/provision/jtd.json (JT1 and JT2 give 800 and 500.5, JT3 gives 0; RTA1 gives 120).
 */
public class ProvisionBillOpTest {

    /**
     * Reads every tctb_taxprovision row with no filter, one map entry per entitynumber, so the
     * string lists the bills of all drafts present.
     */
    private static String bills() {
        Map<String, String> bills = new TreeMap<>();
        for (DynamicObject bill : QueryServiceHelper.query("tctb_taxprovision", "entitynumber,total,entrydate", null)) {
            bills.put(bill.getString("entitynumber"), bill.getBigDecimal("total").toPlainString() + " "
                    + new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("entrydate")));
        }
        return bills.toString();
    }

    private static String marks() {
        Map<String, Object> marks = new TreeMap<>();
        for (DynamicObject draft : QueryServiceHelper.query("tcvat_sjjt_draft_query", "billno,generatebusinessdoc", null)) {
            // get keeps the raw value: a draft never given a bill prints null, while one whose
            // bill was deleted prints false.
            marks.put(draft.getString("billno"), draft.get("generatebusinessdoc"));
        }
        return marks.toString();
    }

    /**
     * Opens the accrual wizard for the org, sets the period start, runs the action and returns
     * only that action's printed output.
     */
    private static String draftPage(HostRunner r, String org, String period, String action) throws Exception {
        r.act("open", "tcvat_draft_page_sjjt", "orgid=" + org, "draftpurpose=sjjt");
        r.act("set", "skssqq", period);
        return r.act("do", action);
    }

    @Test
    public void accrualDraftsGetABillOfTheirRuleAmountAndLoseItOnDelete() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/provision/jtd.json");
        // Org 2 in April resolves to JT3, whose amount is 0, so newjtd reports a failure with
        // JT3's code and stores no bill.
        String zero = draftPage(r, "2", "2024-04-01", "newjtd");
        assertTrue(zero, zero.contains("operation result: failed 编码:JT3，没有满足条件的计提规则或计提金额为0，未生成计提单。"));
        // Org 3's January draft gets its bill here, so after org 2's run two bills exist, one per
        // draft.
        draftPage(r, "3", "2024-01-01", "newjtd");
        String made = draftPage(r, "2", "2024-01-01", "newjtd");
        assertTrue(made, made.contains("success: newjtd成功1条。"));
        assertEquals("{JT1=800 2024-03-31, JT2=500.5 2024-03-31}", bills());
        assertEquals("{JT1=true, JT2=true, JT3=null, RTA1=null}", marks());

        // The page still shows org 2's January draft JT1, whose bill is listed as JTD00002.
        // deletejtd removes only that bill and turns JT1's flag to false, leaving JT2's bill and
        // flag as they were.
        String listed = r.act("do", "checkjtd");
        assertTrue(listed, listed.contains("list tctb_taxprovision: [") && listed.contains("JTD00002]"));
        r.act("do", "deletejtd");
        assertEquals("{JT2=500.5 2024-03-31}", bills());
        assertEquals("{JT1=false, JT2=true, JT3=null, RTA1=null}", marks());
        // un-audited, the draft offers no bill; submitted again, it does
        assertTrue(r.act("do", "unaudit").contains("visible: recalc=true, newjtd=false"));
        assertTrue(r.act("do", "submit").contains("visible: recalc=false, newjtd=true"));
    }

    @Test
    public void rtaDraftBillIsMadeFromItsFormAndListedAndDeletedFromTheList() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/provision/jtd.json");
        r.act("open", "tcvat_rta_edit");
        r.act("set", "skssqq", "2024-03-05");
        // newjtd run on the form also updates the open model's generatebusinessdoc, which is read
        // below without reopening.
        r.act("do", "newjtd");
        // an RTA bill is entered on the last day of the month after the period
        assertEquals("{RTA1=120 2024-04-30}", bills());
        assertEquals(Boolean.TRUE, r.getView().getModel().getValue("generatebusinessdoc"));

        r.act("open", "tcvat_rta_query");
        // Rows 12 and 13 run in one operation: one gets a bill, the one resolving to JT3 fails,
        // and both counts share one message.
        r.act("select", "billlistap", "12", "13");
        String both = r.act("do", "newjtd");
        assertTrue(both, both.contains("success: newjtd成功1条。失败1条：编码:JT3，"));
        // Row 14 is RTA1's draft. Deleting its bill JTD00001 leaves only JT2's bill, sets RTA1's
        // flag to false, and leaves JT1, never billed in this test, at null.
        r.act("select", "billlistap", "14");
        String listed = r.act("do", "checkjtd");
        assertTrue(listed, listed.contains("list tctb_taxprovision: [") && listed.contains("JTD00001]"));
        r.act("do", "deletejtd");
        assertEquals("{JT2=500.5 2024-03-31}", bills());
        assertEquals("{JT1=null, JT2=true, JT3=null, RTA1=false}", marks());
    }

    @Test
    public void groupRtaDraftGetsABillPerMemberOrgFromItsTaxAllocationRows() throws Exception {
        // src/test/resources/provision/group.json: the rule reads the draft's dynamic rows sefpbd_dynrow (org 2: 120, org 3: 40)
        HostRunner r = new HostRunner("src/test/resources/provision/group.json");
        r.act("open", "tcvat_rta_query");
        r.act("select", "billlistap", "14");
        assertTrue(r.act("do", "newjtd").contains("success: newjtd成功1条。"));
        // Keyed by taxorg, so each member org's bill shows with its own total. The single success
        // counts the draft, not its two bills.
        Map<String, String> bills = new TreeMap<>();
        for (DynamicObject bill : QueryServiceHelper.query("tctb_taxprovision", "taxorg,total", null)) {
            bills.put(bill.getString("taxorg"), bill.getBigDecimal("total").toPlainString());
        }
        assertEquals("{2=120, 3=40}", bills.toString());
        // deleted, the draft's bills go, the member org's too
        r.act("do", "deletejtd");
        assertEquals("{}", bills());
    }
}
