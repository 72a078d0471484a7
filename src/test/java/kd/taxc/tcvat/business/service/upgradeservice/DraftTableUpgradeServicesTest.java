/*
 * Tests of the draft and declaration-table upgrade services. Each test loads a JSON data set into
 * a HostRunner and runs one service through the upgrade helper shared from
 * RuleUpgradeServicesTest. It then reads the tax tables back with rows and compares decimals with
 * assertAmount. Some tests change the schema after the data is loaded and before the upgrade runs,
 * dropping a column or a table, to check that the service still reports success and leaves the
 * data as it was. The refund test reruns the service on the same runner to check that nothing is
 * copied twice.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.RuleUpgradeServicesTest.assertAmount;
import static kd.taxc.tcvat.business.service.upgradeservice.RuleUpgradeServicesTest.rows;
import static kd.taxc.tcvat.business.service.upgradeservice.RuleUpgradeServicesTest.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devhost.HostRunner;

/** Upgrades of draft and declaration tables, run the way the host runs them. */
public class DraftTableUpgradeServicesTest {

    @Test
    public void surchargeAmountsOfTheReturnGoToRowTypeOneOfTheDraft() throws Exception {
        upgrade("draft_fjsf.json", DraftListFjsfUpgradeService.class);
        // Rows are ordered by fid, so index 0 and index 1 always refer to the same draft rows of
        // the fixture.
        List<Map<String, Object>> draft = rows("select fcswhjss, fjyffj, fdfjyffj from t_tcvat_dg_ybnsr order by fid");
        assertAmount("5.5", draft.get(0).get("fcswhjss"));
        assertAmount("2", draft.get(0).get("fjyffj"));
        assertAmount("0", draft.get(0).get("fdfjyffj"));
        // Only the first draft row receives surcharge amounts; the second keeps 0.
        assertAmount("0", draft.get(1).get("fcswhjss"));
        // The summary draft table's column gets 8, separately from the 5.5 written to the first
        // draft row.
        assertAmount("8", rows("select fcswhjss from t_tcvat_dg_ybnsr_ybhz").get(0).get("fcswhjss"));
    }

    @Test
    public void surchargeUpgradeDoesNothingWithoutTheSummaryDraftColumn() throws Exception {
        // The runner is built first, so the fixture's tables exist before the column is dropped;
        // the upgrade overload that takes a runner then works on that altered store.
        HostRunner r = new HostRunner("src/test/resources/upgrade/draft_fjsf.json");
        DB.execute(DBRoute.of("taxc"), "ALTER TABLE t_tcvat_dg_ybnsr_ybhz DROP COLUMN fcswhjss", null);
        String printed = upgrade(r, DraftListFjsfUpgradeService.class);
        assertTrue(printed, printed.contains("upgrade: success=true"));
        // The first draft row keeps 0, where the full upgrade in the previous test wrote 5.5.
        assertAmount("0", rows("select fcswhjss from t_tcvat_dg_ybnsr order by fid").get(0).get("fcswhjss"));
    }

    @Test
    public void jzjtInputTaxDraftRowsAreAddedWhereAPeriodHasNone() throws Exception {
        upgrade("jzjt_jxse.json", JzjtJxseYbnsrDraftUpgradeService.class);
        // Org 200 still has exactly one summary row, so a period that already has rows gets none
        // added.
        assertEquals(1, rows("select fid from t_tcvat_jzjt_jxse_summary where forgid = 200").size());
        List<Map<String, Object>> added = rows("select fbizname, fjzjtlx, finputtax, fjzjtamount, famountsum, fsplitrate, fjzjtjxtax, ftaxperiod, fdeadline"
                + " from t_tcvat_jzjt_jxse_summary where forgid = 100 order by fid");
        // Org 100 gets three added rows, read in fid order, which is the order the assertions
        // below rely on.
        assertEquals(3, added.size());
        assertEquals("即征即退的进项税额", added.get(0).get("fbizname"));
        assertAmount("20", added.get(0).get("finputtax"));
        assertEquals("无法划分的进项税额", added.get(1).get("fbizname"));
        assertEquals("wfhf", added.get(1).get("fjzjtlx"));
        assertAmount("30", added.get(1).get("finputtax"));
        assertAmount("40", added.get(1).get("fjzjtamount"));
        assertAmount("200", added.get(1).get("famountsum"));
        // The split rate 0.2 equals fjzjtamount 40 divided by famountsum 200 of the same row.
        assertAmount("0.2", added.get(1).get("fsplitrate"));
        assertAmount("10", added.get(1).get("fjzjtjxtax"));
        assertEquals("手工调整", added.get(2).get("fbizname"));
        assertAmount("70", added.get(2).get("finputtax"));
        // The added manual-adjustment row carries the period and deadline type shown here.
        assertEquals("2023-01", added.get(2).get("ftaxperiod"));
        assertEquals("aysb", added.get(2).get("fdeadline"));
    }

    @Test
    public void jzjtInputTaxUpgradeSkipsWhenADraftTableIsMissing() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/upgrade/jzjt_jxse.json");
        // Dropping one source table before the upgrade makes the service skip all of its work.
        DB.execute(DBRoute.of("taxc"), "DROP TABLE t_tcvat_jzjt_jxse_sum_sj", null);
        String printed = upgrade(r, JzjtJxseYbnsrDraftUpgradeService.class);
        // The skip is still reported as success, with the "Not exist table" note appended.
        assertTrue(printed, printed.contains("upgrade: success=true Not exist table,no run process,"));
        // No rows are added for org 100, where the full run adds three.
        assertEquals(0, rows("select fid from t_tcvat_jzjt_jxse_summary where forgid = 100").size());
    }

    @Test
    public void groupSummariesGetTheLastDayOfTheirPeriodAndTheDeductionTypeNumber() throws Exception {
        upgrade("period_date.json", PeriodDateDraftUpgradeService.class);
        List<Map<String, Object>> income = rows("select ftaxperioddate from t_tcvat_income_sum_sjjt order by fid");
        // February 2023 has 28 days, so the period's last day is the 28th.
        assertEquals("2023-02-28", String.valueOf(income.get(0).get("ftaxperioddate")));
        // The second row's date stays null, and the third reads 2023-03-15, which is not a month
        // end.
        assertNull(income.get(1).get("ftaxperioddate"));
        assertEquals("2023-03-15", String.valueOf(income.get(2).get("ftaxperioddate")));
        Map<String, Object> deduction = rows("select ftaxperioddate, fdeductiontypebase from t_tcvat_deduction_sum_jt").get(0);
        // The deduction summary gets April's last day, the 30th.
        assertEquals("2023-04-30", String.valueOf(deduction.get("ftaxperioddate")));
        assertEquals(12L, ((Number) deduction.get("fdeductiontypebase")).longValue());
    }

    @Test
    public void policyReductionTagsGetLevyRefundFlagAndTaxItem() throws Exception {
        String printed = upgrade("policy_reduce_tag.json", PolicyConfirmReduceTagUpgradeService.class);
        // The printed count reports exactly one upgraded record; the second row below is left as
        // it was.
        assertTrue(printed, printed.contains("Successfully upgraded 1 records"));
        List<Map<String, Object>> tags = rows("select fruledata_tag from t_tcvat_policyconfirm order by fid");
        JSONObject tag = JSON.parseObject((String) tags.get(0).get("fruledata_tag"));
        JSONArray reduce = tag.getJSONArray("REDUCE");
        // The first REDUCE entry gets flag "0" and is given a tax item with both an id and a
        // number.
        assertEquals("0", reduce.getJSONObject(0).getString("islevyrefund"));
        assertEquals(2427752832120660992L, reduce.getJSONObject(0).getJSONObject("taxitem").getLongValue("id"));
        assertEquals("VAT-JSX-JMSSBMX-BQFSE", reduce.getJSONObject(0).getJSONObject("taxitem").getString("number"));
        // The second REDUCE entry gets flag "1" and keeps its tax item id 5.
        assertEquals("1", reduce.getJSONObject(1).getString("islevyrefund"));
        assertEquals(5L, reduce.getJSONObject(1).getJSONObject("taxitem").getLongValue("id"));
        // The INCOME array is not touched and still holds one entry.
        assertEquals(1, tag.getJSONArray("INCOME").size());
        // The second record's tag is compared as a whole string, so any rewrite of it, even
        // reordered keys, fails this assertion.
        assertEquals("{\"REDUCE\":[{\"id\":\"8\",\"islevyrefund\":\"1\",\"taxitem\":{\"id\":5}}]}", tags.get(1).get("fruledata_tag"));
    }

    @Test
    public void auditedRefundApplicationsAreCopiedToRefundInfoOnce() throws Exception {
        // The runner is kept so that the rerun further down works on the same store.
        HostRunner r = new HostRunner("src/test/resources/upgrade/tax_refund.json");
        upgrade(r, TaxRefundApplyUpgradeService.class);
        List<Map<String, Object>> info = rows("select * from t_tpo_tax_refund_info order by fdeclarenum");
        // Two applications are copied, and they are read in declaration-number order.
        assertEquals(2, info.size());
        Map<String, Object> row = info.get(0);
        assertEquals(100L, ((Number) row.get("forgid")).longValue());
        assertEquals("SBB-1", row.get("fdeclarenum"));
        assertEquals("tcvat_taxrefund", row.get("fdeclaretype"));
        assertEquals("C", row.get("fbillstatus"));
        // The start and end dates span January 2023.
        assertEquals("2023-01-01", String.valueOf(row.get("fstartdate")));
        assertEquals("2023-01-31", String.valueOf(row.get("fenddate")));
        // The refundable and actual amounts are both 120.75.
        assertAmount("120.75", row.get("frefundableamount"));
        assertAmount("120.75", row.get("factualrefundamount"));
        assertEquals("1", row.get("ftaxrefundstatus"));
        assertEquals(501L, ((Number) row.get("ftaxoffice")).longValue());
        assertTrue(String.valueOf(row.get("fbillno")).startsWith("SBB"));
        // the application still being processed (ysq) is copied as not refunded, under the next bill number
        assertEquals("0", info.get(1).get("ftaxrefundstatus"));
        // The second copy's bill number sorts after the first one's as a string.
        assertTrue(String.valueOf(info.get(1).get("fbillno")).compareTo(String.valueOf(row.get("fbillno"))) > 0);

        // A second run on the same store leaves the count at 2, so no application is copied again.
        upgrade(r, TaxRefundApplyUpgradeService.class);
        assertEquals(2, rows("select fid from t_tpo_tax_refund_info").size());
    }

    @Test
    public void jzjtDiffDeductionsMoveToTheActualDeductionSummaryByQuarter() throws Exception {
        upgrade("diff_draft.json", YbnsrDiffDraftUpgradeService.class);
        List<Map<String, Object>> summary = rows("select fserialno, forgid, ftaxperiod, fdeductamount, fdifftypeid, fdeadline, fruleid"
                + " from t_tcvat_sjkce_summary order by fdifftypeid");
        // Eight summary rows, ordered by difference type id; index 1 is the row with type id 702.
        assertEquals(8, summary.size());
        Map<String, Object> type9 = summary.get(1);
        assertEquals(702L, ((Number) type9.get("fdifftypeid")).longValue());
        assertEquals("D1", type9.get("fserialno"));
        assertEquals("2023-04", type9.get("ftaxperiod"));
        assertEquals("ajsb", type9.get("fdeadline"));
        assertAmount("50", type9.get("fdeductamount"));
        // The row with the lowest type id carries a zero deduction.
        assertAmount("0", summary.get(0).get("fdeductamount"));
        assertEquals("2023-04", summary.get(7).get("ftaxperiod"));
        // The draft rows in fid order read 0, 0, 9, 5 after the upgrade.
        List<Map<String, Object>> drafts = rows("select fdeductamount from t_tcvat_diffdeduct order by fid");
        assertAmount("0", drafts.get(0).get("fdeductamount"));
        assertAmount("0", drafts.get(1).get("fdeductamount"));
        assertAmount("9", drafts.get(2).get("fdeductamount"));
        assertAmount("5", drafts.get(3).get("fdeductamount"));
    }
}
