/*
 * Runs several upgrade services over store fixtures through the upgrade helper of
 * RuleUpgradeServicesTest, then reads the result back by id from MemoryStore, through
 * QueryServiceHelper, or with raw SQL through the rows helper. Each test names its own fixture
 * file and service class, and amounts are compared as decimals with assertAmount.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.RuleUpgradeServicesTest.assertAmount;
import static kd.taxc.tcvat.business.service.upgradeservice.RuleUpgradeServicesTest.rows;
import static kd.taxc.tcvat.business.service.upgradeservice.RuleUpgradeServicesTest.upgrade;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Upgrades of rules and drafts kept in the store, run the way the host runs them. */
public class DraftStoreUpgradeServicesTest {

    /**
     * Parses the filter JSON stored in the given field and returns the first entry of its
     * FilterRow array.
     */
    private static JSONObject firstFilterRow(DynamicObject entry, String field) {
        return JSON.parseObject(entry.getString(field)).getJSONArray("FilterRow").getJSONObject(0);
    }

    @Test
    public void rolloutAndJjdjTypeFiltersBecomeBaseDataFilters() throws Exception {
        upgrade("rollout_rules.json", RolloutRuleEntrySimUpgradeService.class);
        // Record 1's type filter is rewritten to a base-data field with compare type 17, two
        // base-data ids, and its display text kept in Value.
        JSONObject type = firstFilterRow(MemoryStore.find(1L).getDynamicObjectCollection("entryentity").get(0), "conditionjson");
        assertEquals("typebasedata.value", type.getString("FieldName"));
        assertEquals("17", type.getString("CompareType"));
        JSONArray ids = type.getJSONArray("BaseDataIds");
        assertEquals(2, ids.size());
        assertEquals("600402390817984513", ids.getJSONObject(0).getString("Value"));
        assertEquals("652710074896134144", ids.getJSONObject(1).getString("Value"));
        assertEquals("免税项目用", type.getJSONArray("Value").getJSONObject(0).getString("Value"));

        // Record 2's filter keeps its plain "type" field, so only some filters are rewritten.
        JSONObject other = firstFilterRow(MemoryStore.find(2L).getDynamicObjectCollection("entryentity").get(0), "conditionjson");
        assertEquals("type", other.getString("FieldName"));

        // Record 3 holds its filter in the second entry, entryentity1 with conditionjson1, and is
        // rewritten to the output-type base-data field.
        JSONObject outputType = firstFilterRow(MemoryStore.find(3L).getDynamicObjectCollection("entryentity1").get(0), "conditionjson1");
        assertEquals("outputtypebasedata.value", outputType.getString("FieldName"));
        assertEquals("105", outputType.getString("CompareType"));
        assertEquals("1302951635894425603", outputType.getJSONArray("BaseDataIds").getJSONObject(0).getString("Value"));
    }

    @Test
    public void groupActualDeductionDraftsAreBuiltWhileTheyAreMissing() throws Exception {
        // The extra "after" argument is passed through the helper to the upgrade service.
        upgrade("ybhz_diff_deduct.json", YbhzDiffDeductDraftUpgradeService.class, "after");
        DynamicObjectCollection built = QueryServiceHelper.query("tcvat_hz_sjkce_summary",
                "difftype,currentamount,beginamount,predeductamount,deductamount,endamount,jzjtdeductamount,notaxamount,ynse,deadline,taxpayertype",
                new QFilter[0]);
        assertEquals(8, built.size());
        // The second built row is the one for difftype 702; its amounts agree, as 50 pre-deducted
        // less 30 deducted leaves 20 at the end, and the same 20 is the jzjt deduction.
        DynamicObject type9 = built.get(1);
        assertEquals(702L, type9.getLong("difftype"));
        assertAmount("50", type9.getBigDecimal("currentamount"));
        assertAmount("50", type9.getBigDecimal("predeductamount"));
        assertAmount("30", type9.getBigDecimal("deductamount"));
        assertAmount("20", type9.getBigDecimal("endamount"));
        assertAmount("20", type9.getBigDecimal("jzjtdeductamount"));
        assertAmount("109", type9.getBigDecimal("notaxamount"));
        assertAmount("6.5229357798", type9.getBigDecimal("ynse"));
        assertEquals("aysb", type9.getString("deadline"));
        // The first built row has a zero current amount, so built rows are also kept when nothing
        // was deducted.
        assertAmount("0", built.get(0).getBigDecimal("currentamount"));
        assertEquals(1, QueryServiceHelper.query("tcvat_hz_sjkce_summ_sjjt", "id", new QFilter[0]).size());
    }

    @Test
    public void draftEditRowcodesBecomeUniqueKeysOfTheirDraftRow() throws Exception {
        upgrade("draft_edit_rowcode.json", YbnsrDraftDetailUpgradeService.class);
        // Ordered by fid, so list index 0, 1 and 2 are the first, second and third stored edits.
        List<Map<String, Object>> edits = rows("select frowcode from t_tcvat_draft_edit order by fid");
        // The new key joins the draft's fields with underscores and ends in "&" plus the edited
        // cell's field; the third edit belongs to D0 in 2022-12, so edits of different drafts get
        // different keys.
        assertEquals("D1_100_2023-01_100_0_55&specialinvoiceamount", edits.get(0).get("frowcode"));
        assertEquals("D1_100_2023-01_100_0_1376869835392332800&taxamount", edits.get(1).get("frowcode"));
        assertEquals("D0_100_2022-12_100_0_55&specialinvoiceamount", edits.get(2).get("frowcode"));
    }

    @Test
    public void oldDraftRowsGetTheirDraftIdAndSequenceWhereStillUnnumbered() throws Exception {
        upgrade("ybnsr_draft.json", YbnsrDraftUpgradeService.class);
        // 5011 had no draft id and gets 5001 with sequence 1, while 5012 was already numbered and
        // keeps 4000 and 7.
        assertEquals("5001", MemoryStore.find(5011L).getString("sbbid"));
        assertEquals("1", MemoryStore.find(5011L).getString("ewblxh"));
        assertEquals("4000", MemoryStore.find(5012L).getString("sbbid"));
        assertEquals("7", MemoryStore.find(5012L).getString("ewblxh"));
        assertEquals("5001", MemoryStore.find(5021L).getString("sbbid"));
        List<Map<String, Object>> invoices = rows("select fsbbid from t_tcvat_income_invoice order by fid");
        assertEquals(5001L, ((Number) invoices.get(0).get("fsbbid")).longValue());
        // Only the first income invoice is tied to draft 5001; the next two keep 0.
        assertEquals(0L, ((Number) invoices.get(1).get("fsbbid")).longValue());
        assertEquals(0L, ((Number) invoices.get(2).get("fsbbid")).longValue());
        // a quarterly draft: the details of all three months get its id
        assertEquals("[5002, 5002, 5002]", rows("select fsbbid from t_tcvat_income_invoice where fid > 3 order by fid").stream()
                .map(row -> row.get("fsbbid")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void specialUpgradeRenumbersAllOldDraftRows() throws Exception {
        upgrade("ybnsr_draft.json", YbnsrDraftSpecialUpgradePlugin.class);
        // Unlike the plain upgrade, which left 5012 as 4000/7, the special one renumbers it to
        // draft 5001 with sequence 2.
        assertEquals("5001", MemoryStore.find(5012L).getString("sbbid"));
        assertEquals("2", MemoryStore.find(5012L).getString("ewblxh"));
        List<Map<String, Object>> invoices = rows("select fsbbid from t_tcvat_income_invoice order by fid");
        // The second invoice, left at 0 by the plain upgrade, now gets 5001.
        assertEquals(5001L, ((Number) invoices.get(1).get("fsbbid")).longValue());
        assertEquals(0L, ((Number) invoices.get(2).get("fsbbid")).longValue());
        assertEquals(3, rows("select fid from t_tcvat_income_invoice where fsbbid = 5002").size());
    }

    @Test
    public void evenCellsOfTheHszzRowAreZeroed() throws Exception {
        upgrade("multi_zlb.json", YbnsrMultiZlbUpgradeService.class);
        // Records 1 and 3 keep 5 and 9 while record 2 is zeroed.
        assertEquals("5", MemoryStore.find(1L).getString("value"));
        assertEquals("0", MemoryStore.find(2L).getString("value"));
        assertEquals("9", MemoryStore.find(3L).getString("value"));
    }

    @Test
    public void jzjtRolloutSumsAreRepairedFromTheirDetails() throws Exception {
        upgrade("rollout_draft.json", YbnsrRolloutDraftUpgradeService.class);
        DynamicObject repaired = MemoryStore.find(1L);
        assertAmount("40", repaired.getBigDecimal("jzjtamount"));
        assertAmount("200", repaired.getBigDecimal("amountsum"));
        // The split rate is the jzjt amount over the sum: 40 / 200 = 0.2.
        assertEquals("0.2", repaired.getString("splitrate"));
        assertAmount("3", MemoryStore.find(2L).getBigDecimal("jzjtamount"));
        // Record 5 is repaired too, to 41 out of 300.
        assertAmount("41", MemoryStore.find(5L).getBigDecimal("jzjtamount"));
        assertAmount("300", MemoryStore.find(5L).getBigDecimal("amountsum"));
    }
}
