package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.devhost.HostRunner;

/** The dynamic rows of a template draft, fetched by the rules confirmed for the period (src/test/resources/declare/declare.json). */
public class TcvatCommonDynamicRowListFetchPluginTest {

    /** Group number → its rows, as the template page's fetch prints the draft's dynamic rows. */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Map<String, String>>> rows(HostRunner r, String org, String start, String end) throws Exception {
        String printed = r.act("fetch", TcvatCommonDynamicRowListFetchPlugin.class.getName(), "orgid=" + org, "startdate=" + start,
                "enddate=" + end, "draftpurpose=nssb", "templateId=77");
        Map<String, List<Map<String, String>>> byNo = new HashMap<>();
        for (String line : printed.split("\n")) {
            if (line.startsWith("dynamic rows ")) {
                byNo.put(line.substring("dynamic rows ".length(), line.indexOf(": ")),
                        (List<Map<String, String>>) (List<?>) JSON.parseArray(line.substring(line.indexOf(": ") + 2), Map.class));
            }
        }
        return byNo;
    }

    @Test
    public void eachDraftTableGetsItsRowsAndABrokenRuleGivesNone() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        Map<String, List<Map<String, String>>> byNo = rows(r, "1", "2024-01-01", "2024-01-31");
        assertTrue(byNo.keySet().toString(), byNo.containsKey("tcvat_account_summary_1#1") && byNo.containsKey("tcvat_roll_out_summary_1#1"));
        assertTrue(byNo.get("tcvat_account_summary_1#1").isEmpty());
        // the additional-deduction rows of the month, general and immediate-refund items
        List<Map<String, String>> add = byNo.get("tcvat_income_add_temp_1#1");
        assertEquals(2, add.size());
        assertEquals("2024-01", add.get(0).get("tcvat_income_add_temp_1#1#tcvat_income_add_temp_taxperiod"));
        assertEquals(2, byNo.get("hszz#1").size());

        // a confirmed income rule without a rate breaks the fetch: no rows
        assertTrue(rows(r, "5", "2023-12-01", "2023-12-31").isEmpty());
    }

    /** A prepayment rule's detail row (account/fetched.json, invoice P2) is saved once by the fetch. */
    @Test
    public void prepaymentDetailsAreSavedOnce() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/fetched.json");
        String printed = r.act("fetch", TcvatCommonDynamicRowListFetchPlugin.class.getName(), "orgid=1001", "startdate=2024-01-01",
                "enddate=2024-01-31", "draftpurpose=nssb", "templateId=77");
        assertEquals(1, printed.split("\nsaved tcvat_accdetail_perpre ", -1).length - 1);
    }
}
