package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;

/** J24: the dynamic rows of a template draft, fetched by the rules confirmed for the period (src/test/resources/declare/declare.json). */
public class TcvatCommonDynamicRowListFetchPluginTest {

    /** The rows the global fetch returns, called from the start with the business params as JSON. */
    private static JSONArray rows(String org, String start, String end) throws Exception {
        String printed = new HostRunner("src/test/resources/declare/declare.json").act("call",
                TcvatCommonDynamicRowListFetchPlugin.class.getName() + ".globalDynrowQuery", "{\"orgId\": \"" + org + "\", \"startDate\": \""
                        + start + "\", \"endDate\": \"" + end + "\", \"extendParams\": {\"draftpurpose\": \"nssb\", \"templateId\": 77}}");
        return JSON.parseArray(printed.split("returned: ")[1].split("\n")[0]);
    }

    @Test
    public void eachDraftTableGetsItsRowsAndABrokenRuleGivesNone() throws Exception {
        Map<String, JSONObject> byNo = new HashMap<>();
        for (Object row : rows("1", "2024-01-01", "2024-01-31")) {
            byNo.put(((JSONObject) row).getString("dynRowNo"), (JSONObject) row);
            assertEquals(77L, ((JSONObject) row).getLongValue("templateId"));
        }
        assertTrue(byNo.keySet().toString(), byNo.containsKey("tcvat_account_summary_1#1") && byNo.containsKey("tcvat_roll_out_summary_1#1"));
        assertTrue(byNo.get("tcvat_account_summary_1#1").getJSONArray("rowList").isEmpty());
        // the additional-deduction rows of the month, general and immediate-refund items
        JSONArray add = byNo.get("tcvat_income_add_temp_1#1").getJSONArray("rowList");
        assertEquals(2, add.size());
        assertEquals("2024-01", add.getJSONObject(0).getString("tcvat_income_add_temp_1#1#tcvat_income_add_temp_taxperiod"));
        assertEquals(2, byNo.get("hszz#1").getJSONArray("rowList").size());

        // a confirmed income rule without a rate breaks the fetch: no rows
        assertTrue(rows("5", "2023-12-01", "2023-12-31").isEmpty());
    }
}
