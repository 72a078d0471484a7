package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The one-key engines of the general-taxpayer draft (policy, accounting sheets, ZLB), run by the declare page's
 * one-key handler, on src/test/resources/draftengine/ybnsr.json.
 */
public class OneKeyEnginesTest {

    /** The org's January return on the declare page, generated with one key: the handler runs the chain. */
    private static void oneKey(HostRunner r, String orgId) throws Exception {
        r.act("open", "tcvat_declare_page", "orgid=" + orgId);
        r.act("set", "skssqq", "2024-01-01");
        r.act("item", "onekeygenerate");
        String generated = r.act("do", "onekeygenerate");
        assertTrue(generated, generated.contains("success: 一键生成完成。"));
    }

    @Test
    public void chainConfirmsThePolicyFromTheRulesThenFetchesTheSheetsFromIt() throws Exception {
        oneKey(new HostRunner("src/test/resources/draftengine/ybnsr.json"), "1001");

        // the January confirmation is made anew: rate and flag taken over from December, the rules snapshotted
        DynamicObject policy = QueryServiceHelper.queryOne("tcvat_policy_confirm", "id,sbbid,deductionrate,bqsfsyjzzc,ruledata_tag",
                new QFilter[]{new QFilter("orgid", "=", 1001L), new QFilter("reportperiod", "=", kd.bos.devhost.MemoryStore.toDate("2024-01-01"))});
        assertTrue(policy.getLong("id") != 500L);
        assertEquals("800/10%/1", policy.getString("sbbid") + "/" + policy.getString("deductionrate") + "/" + policy.getString("bqsfsyjzzc"));
        JSONObject rules = JSON.parseObject(policy.getString("ruledata_tag"));
        assertEquals(3, rules.getJSONArray("INCOME").size());
        assertEquals("Special invoices", rules.getJSONArray("DEDUCT").getJSONObject(0).getString("name"));

        // the sheets come from that snapshot: the earlier run's rows are gone, the invoices summed per rule
        Map<String, String> income = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tcvat_account_summary", "ruleid,specialinvoiceamount,specialtaxamount",
                new QFilter[]{new QFilter("sbbid", "=", 800L)})) {
            income.put(row.getString("ruleid"), row.getBigDecimal("specialinvoiceamount").stripTrailingZeros().toPlainString()
                    + "/" + row.getBigDecimal("specialtaxamount").stripTrailingZeros().toPlainString());
        }
        assertEquals("{101=1500/195, 102=2000/120, 103=1000/130}", income.toString());
        DynamicObject deduction = QueryServiceHelper.queryOne("tcvat_deduction_summary", "count,taxamount",
                new QFilter[]{new QFilter("sbbid", "=", 800L)});
        assertEquals("2/116", deduction.getString("count") + "/" + deduction.getBigDecimal("taxamount").stripTrailingZeros().toPlainString());

        // the ZLB step rated the draft's risk
        DynamicObject draft = QueryServiceHelper.queryOne("tctb_draft_main", "risklevel,riskfinishtime", new QFilter[]{new QFilter("id", "=", 800L)});
        assertEquals("0", draft.getString("risklevel"));
        assertTrue(draft.getDate("riskfinishtime") != null);
    }

    /** The declare page refuses such an org before its one key; the engine's own check, called as the handler calls it. */
    @Test
    public void anOrgWithoutVatCardGetsNoPolicy() throws Exception {
        new HostRunner("src/test/resources/draftengine/ybnsr.json").act("call", PolicyEngine.class.getName() + ".runEngine",
                "{'orgId': '1002', 'startDate': '2024-01-01', 'endDate': '2024-01-31', 'declareType': 'zzsybnsr'}");
        assertEquals(0, QueryServiceHelper.query("tcvat_policy_confirm", "id", new QFilter[]{new QFilter("orgid", "=", 1002L)}).size());
    }

    /** An org's first draft, from the declare page: no earlier confirmation, sheet or detail row of any kind is stored. */
    @Test
    public void firstDraftWithNoEarlierRowsComputesItsSheets() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draftengine/first.json");
        oneKey(r, "1001");

        // the new confirmation has no rate to take over: it is made with "N" (not applicable)
        DynamicObject policy = QueryServiceHelper.queryOne("tcvat_policy_confirm", "deductionrate",
                new QFilter[]{new QFilter("orgid", "=", 1001L)});
        assertEquals("N", policy.getString("deductionrate"));
        // the income sheet sums the 13% lines; its details carry the book org and data source the entity has
        DynamicObject income = QueryServiceHelper.queryOne("tcvat_account_summary", "serialno,specialinvoiceamount,accountorg,sbbid",
                new QFilter[]{new QFilter("ruleid", "=", 101L)});
        assertEquals("1500/1001", income.getBigDecimal("specialinvoiceamount").stripTrailingZeros().toPlainString() + "/" + income.getString("accountorg"));
        assertEquals(2, QueryServiceHelper.query("tcvat_income_invoice", "id", new QFilter[]{
                new QFilter("taxaccountserialno", "=", income.getString("serialno")), new QFilter("datastatus", "=", "1")}).size());

        // the sheets are tied to the draft the policy step made, so a second one key replaces them
        String sbbid = QueryServiceHelper.queryOne("tcvat_policy_confirm", "sbbid", new QFilter[]{new QFilter("orgid", "=", 1001L)}).getString("sbbid");
        assertEquals(sbbid, income.getString("sbbid"));
        oneKey(r, "1001");
        assertEquals(sbbid + "/1500", QueryServiceHelper.query("tcvat_account_summary", "sbbid,specialinvoiceamount", new QFilter[]{new QFilter("ruleid", "=", 101L)})
                .stream().map(row -> row.getString("sbbid") + "/" + row.getBigDecimal("specialinvoiceamount").stripTrailingZeros().toPlainString())
                .collect(java.util.stream.Collectors.joining(", ")));
        // refetching that first draft: both sheets are tied to it
        assertTrue(r.act("task", "kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask", "orgid=1001", "startdate=2024-01-01",
                "enddate=2024-01-31", "taxpayertype=zzsybnsr", "draftpurpose=nssb", "sbbid=" + sbbid, "datastatus=1").contains("\"success\":\"true\""));
        assertEquals(1, QueryServiceHelper.query("tcvat_account_summary", "id", new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbid))}).size());
        assertEquals(1, QueryServiceHelper.query("tcvat_deduction_summary", "id", new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbid))}).size());
    }
}
