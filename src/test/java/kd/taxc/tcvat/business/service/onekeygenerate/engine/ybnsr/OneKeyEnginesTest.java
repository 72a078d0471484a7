package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

/**
 * J20: the one-key engines of the general-taxpayer draft (policy, accounting sheets, ZLB), run the way the one-key
 * handler runs them, on src/test/resources/draftengine/ybnsr.json.
 */
public class OneKeyEnginesTest {

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/draftengine/ybnsr.json");
    }

    /** The chain in the order the handler runs it: each engine clears its data, then runs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void runChain(TcvatEngineModel model) {
        for (IEngine engine : new IEngine[]{new PolicyEngine(), new AccountingEngine(), new ZlbEngine()}) {
            engine.deleteData(model);
            engine.runEngine(model);
        }
    }

    private static TcvatEngineModel model(String orgId) {
        return TaxDeclareHelper.buildEngineModel(orgId, "2024-01-01", "2024-01-31", "zzsybnsr", null, "nssb");
    }

    @Test
    public void chainConfirmsThePolicyFromTheRulesThenFetchesTheSheetsFromIt() throws Exception {
        runChain(model("1001"));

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

    @Test
    public void anOrgWithoutVatCardGetsNoPolicy() throws Exception {
        TcvatEngineModel model = model("1002");
        PolicyEngine engine = new PolicyEngine();
        engine.deleteData(model);
        engine.runEngine(model);
        assertEquals(0, QueryServiceHelper.query("tcvat_policy_confirm", "id", new QFilter[]{new QFilter("orgid", "=", 1002L)}).size());
    }
}
