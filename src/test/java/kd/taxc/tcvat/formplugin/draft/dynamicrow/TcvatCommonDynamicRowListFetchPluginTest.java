package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** J24: the dynamic rows of a template draft, fetched by the rules confirmed for the period (src/test/resources/declare/declare.json). */
public class TcvatCommonDynamicRowListFetchPluginTest {

    private static List<DynamicRowModel> rows(String org, String start, String end) {
        BussinessParamsVo params = new BussinessParamsVo();
        params.setOrgId(org);
        params.setStartDate(MemoryStore.toDate(start));
        params.setEndDate(MemoryStore.toDate(end));
        params.getExtendParams().put("draftpurpose", "nssb");
        params.getExtendParams().put("templateId", 77L);
        return new TcvatCommonDynamicRowListFetchPlugin().globalDynrowQuery(params);
    }

    @Test
    public void eachDraftTableGetsItsRowsAndABrokenRuleGivesNone() throws Exception {
        new HostRunner("src/test/resources/declare/declare.json");
        Map<String, DynamicRowModel> byNo = new HashMap<>();
        for (DynamicRowModel row : rows("1", "2024-01-01", "2024-01-31")) {
            byNo.put(row.getDynRowNo(), row);
            assertEquals(Long.valueOf(77L), row.getTemplateId());
        }
        assertTrue(byNo.keySet().toString(), byNo.containsKey("tcvat_account_summary_1#1") && byNo.containsKey("tcvat_roll_out_summary_1#1"));
        assertTrue(byNo.get("tcvat_account_summary_1#1").getRowList().isEmpty());
        // the additional-deduction rows of the month, general and immediate-refund items
        List<Map<String, String>> add = byNo.get("tcvat_income_add_temp_1#1").getRowList();
        assertEquals(2, add.size());
        assertEquals("2024-01", add.get(0).get("tcvat_income_add_temp_1#1#tcvat_income_add_temp_taxperiod"));
        assertEquals(2, byNo.get("hszz#1").getRowList().size());

        // a confirmed income rule without a rate breaks the fetch: no rows
        assertTrue(rows("5", "2023-12-01", "2023-12-31").isEmpty());
    }
}
