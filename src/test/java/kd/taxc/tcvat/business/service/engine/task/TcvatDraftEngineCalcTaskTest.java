package kd.taxc.tcvat.business.service.engine.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The draft fetch/calculation task, started as the draft page starts it, on src/test/resources/draftengine/. */
public class TcvatDraftEngineCalcTaskTest {
    private static final String TASK = TcvatDraftEngineCalcTask.class.getName();

    private static String run(String dataFile, String... params) throws Exception {
        HostRunner runner = new HostRunner(dataFile);
        String[] words = new String[params.length + 1];
        words[0] = TASK;
        System.arraycopy(params, 0, words, 1, params.length);
        return runner.act("task", words);
    }

    /** "field1/field2/..." of the saved rows of the entity that pass the filter, by the key field. */
    private static Map<String, String> rows(String entity, String key, String fields, QFilter filter) {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, key + "," + fields, new QFilter[]{filter})) {
            StringBuilder text = new StringBuilder();
            for (String field : fields.split(",")) {
                Object v = row.get(field);
                text.append(text.length() == 0 ? "" : "/").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            rows.put(row.getString(key), text.toString());
        }
        return rows;
    }

    private static QFilter org(long orgId) {
        return new QFilter("org", "=", orgId);
    }

    private static String runGeneralDraft(String... more) throws Exception {
        String[] params = {"orgid=1001", "orgname=甲公司", "startdate=2024-01-01", "enddate=2024-01-31", "taxpayertype=zzsybnsr",
                "draftpurpose=nssb", "draftnumber=DG1", "sbbid=800", "datastatus=1"};
        String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return run("src/test/resources/draftengine/ybnsr.json", all);
    }

    @Test
    public void generalTaxpayerDraftSumsTheInvoicesOfEachConfirmedRule() throws Exception {
        String printed = runGeneralDraft();
        // what the draft page reads when the task ends
        assertTrue(printed, printed.contains("\"success\":\"true\""));
        assertTrue(printed, printed.contains("“甲公司”在“2024-01-01”至“2024-01-31”的“计税”底稿计算任务"));
        // the rows of the earlier run of this draft are replaced
        assertTrue(printed, printed.contains("deleted tcvat_account_summary 810"));
        assertTrue(printed, printed.contains("deleted tcvat_deduction_summary 812"));

        // the rules of the confirmed policy, on January's invoices: 101 both 13% lines, 102 the 6% line
        assertEquals("{101=800/2024-01/1500/195/1500/1695, 102=800/2024-01/2000/120/2000/2120}",
                rows("tcvat_account_summary", "ruleid", "sbbid,taxperiod,specialinvoiceamount,specialtaxamount,taxamount,pricetaxamount",
                        org(1001)).toString());
        // the income invoice details behind rule 101, sales and tax
        assertEquals(2, QueryServiceHelper.query("tcvat_income_invoice", "id",
                new QFilter[]{org(1001), new QFilter("invoiceamount", "=", new BigDecimal("1500"))}).size());
        // input invoices of org 1001 in January: count, amount and tax
        assertEquals("{1301=800/2/1000/116}",
                rows("tcvat_deduction_summary", "deductiontype", "sbbid,count,amount,taxamount", org(1001)).toString());
        // the 9% line no rule takes is listed for checking
        assertEquals("{N2=Rent/0.09/300/27}",
                rows("tcvat_ybnsr_rule_invoice", "invoiceno", "goodsname,taxrate,amount,taxamount", org(1001)).toString());
        assertEquals(0, QueryServiceHelper.query("tcvat_ybnsr_repeat_invoic", "id", new QFilter[]{org(1001)}).size());
    }

    @Test
    public void refetchTakesTheRulesAsTheyAreNowAndListsALineTwoRulesTake() throws Exception {
        runGeneralDraft("calcType=refetch");
        // the policy's rule snapshot is taken again: the steel rule added since is in it
        String snapshot = QueryServiceHelper.queryOne("tcvat_policy_confirm", "ruledata_tag",
                new QFilter[]{new QFilter("id", "=", 500L)}).getString("ruledata_tag");
        assertEquals(3, com.alibaba.fastjson.JSON.parseObject(snapshot).getJSONArray("INCOME").size());
        assertEquals("{101=1500/195, 102=2000/120, 103=1000/130}",
                rows("tcvat_account_summary", "ruleid", "specialinvoiceamount,specialtaxamount", org(1001)).toString());
        // the steel line is taken by two rules: listed with both names
        assertEquals("{N1=Goods 13%,Steel/Steel/1000}",
                rows("tcvat_ybnsr_repeat_invoic", "invoiceno", "name,goodsname,amount", org(1001)).toString());
    }

    private static final String SIM = "1163062995127970816";

    /** The month's rules as the user makes them through their forms: 13% sales (special and other invoices), input tax, its roll-out (invoice P2), exempt sales. */
    private static final String[][] RULES = {
        {"open", "tcvat_rule_income", "createorg=11"}, {"set", "number", "SR01"}, {"set", "name", "Sales 13%"}, {"set", "taxation", "201"},
        {"set", "taxrate", "113"}, {"do", "newinvoiceentry"}, {"set", "table12", SIM, "0"}, {"set", "datatype12", "zjqs", "0"},
        {"set", "datadirection12", "positive", "0"}, {"do", "newentry1"}, {"set", "table1", SIM, "0"}, {"set", "datadirection1", "positive", "0"},
        {"do", "save"},
        {"open", "tcvat_rule_deduct", "createorg=11"}, {"set", "ruletype", "private"}, {"set", "org", "11"}, {"set", "name", "Input"},
        {"set", "deducttype", "601"}, {"do", "newentry1"}, {"set", "table1", "501", "0"}, {"set", "amountfield1", "522", "0"},
        {"set", "datatype1", "zjqs", "0"}, {"set", "datadirection1", "positive", "0"}, {"do", "save"},
        {"open", "tcvat_rule_rollout", "createorg=11"}, {"set", "ruletype", "private"}, {"set", "org", "11"}, {"set", "name", "Exempt use"},
        {"set", "rollouttype", "631"}, {"do", "newentry"}, {"set", "table", "501", "0"}, {"set", "amountfield", "522", "0"},
        {"set", "datatype", "zjqs", "0"}, {"set", "datadirection", "positive", "0"},
        {"set", "conditionjson", "{\"FilterRow\":[{\"FieldName\":\"invoiceno\",\"CompareType\":\"105\",\"Value\":[{\"Value\":\"P2\"}]}]}", "0"},
        {"do", "save"},
        {"open", "tcvat_rule_deduction", "createorg=11"}, {"set", "name", "Exempt"}, {"f7", "deductiontype", "801"},
        {"set", "taxitem", "2427752832120660992"}, {"do", "newentry"}, {"set", "table", SIM, "0"}, {"set", "amountfield", "1163062995136359509", "0"},
        {"set", "datatype", "zjqs", "0"}, {"set", "datadirection", "positive", "0"},
        {"set", "conditionjson", "{\"FilterRow\":[{\"FieldName\":\"items.taxrate\",\"CompareType\":\"105\",\"Value\":[{\"Value\":\"0\"}]}]}", "0"},
        {"do", "save"}};

    /**
     * src/test/resources/scenario/month.json: the org's rules made through their forms, step 1 of March's draft saved (its
     * licence check stops the wizard's next step), then March fetched as that step would start it.
     */
    public static HostRunner monthFetched() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/scenario/month.json");
        for (String[] action : RULES) {
            r.act(action[0], java.util.Arrays.copyOfRange(action, 1, action.length));
        }
        r.act("open", "tcvat_draft_page", "orgid=11", "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-03-01");
        r.act("view", "tcvat_policy_confirm");
        r.act("set", "deductionrate", "N");
        r.act("view", "tcvat_draft_page");
        r.act("item", "save");
        fetchMonth(r);
        return r;
    }

    /** The engine task of the month's draft (VATDRAFT01, org 11, March 2024), with the words given (e.g. "calcType=refetch"). */
    public static void fetchMonth(HostRunner r, String... more) throws Exception {
        java.util.List<String> words = new java.util.ArrayList<>(java.util.Arrays.asList(TASK, "orgid=11", "orgname=Org A",
                "startdate=2024-03-01", "enddate=2024-03-31", "taxpayertype=zzsybnsr", "draftpurpose=nssb", "draftnumber=VATDRAFT01",
                "sbbid=900", "datastatus=1"));
        words.addAll(java.util.Arrays.asList(more));
        r.act("task", words.toArray(new String[0]));
    }

    /** A rule made through its form (its name multi-language, its unbilled-tax flag off) is fetched: March's 13% special invoice. */
    @Test
    public void ruleMadeThroughItsFormIsFetched() throws Exception {
        monthFetched();
        assertEquals("{Sales 13%=900/10000/1300}", rows("tcvat_account_summary", "description", "sbbid,specialinvoiceamount,specialtaxamount",
                org(11)).toString());
    }

    /** Fetched again: the reduction sheet's rows of the draft are replaced, not added to. */
    @Test
    public void refetchReplacesTheReductionRowsOfTheDraft() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/draftengine/ybnsr.json");
        String[] task = {TASK, "orgid=1001", "orgname=甲公司", "startdate=2024-01-01", "enddate=2024-01-31", "taxpayertype=zzsybnsr",
                "draftpurpose=nssb", "draftnumber=DG1", "sbbid=800", "datastatus=1", "calcType=refetch"};
        runner.act("task", task);
        assertTrue(runner.act("task", task).contains("deleted tcvat_taxreduce_summary"));
        // the 6% line of January, once
        assertEquals("{131=800/2000}", rows("tcvat_taxreduce_summary", "ruleid", "sbbid,currentamount", org(1001)).toString());
    }

    /** The accrual draft of the same month (its own rules and confirmation): its sheets sum as the declaration draft's. */
    @Test
    public void accrualDraftSumsTheInvoicesOfEachRuleIntoItsOwnSheets() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/draftengine/sjjt.json");
        String[] task = {TASK, "orgid=1001", "orgname=甲公司", "startdate=2024-01-01", "enddate=2024-01-31",
                "taxpayertype=zzsybnsr", "draftpurpose=sjjt", "draftnumber=VATACCURE1", "sbbid=800", "datastatus=1"};
        runner.act("task", task);
        // fetched again: the sheets of the first run are replaced, not added to
        assertTrue(runner.act("task", task).contains("deleted tcvat_account_sum_sjjt"));
        assertEquals(2, QueryServiceHelper.query("tcvat_account_sum_sjjt", "id", new QFilter[]{new QFilter("sbbid", "=", 800L)}).size());
        assertEquals("{101=1500/195, 102=2000/120}", rows("tcvat_account_sum_sjjt", "ruleid", "specialinvoiceamount,specialtaxamount", org(1001)).toString());
        assertEquals("{1301=2/1000/116}", rows("tcvat_deduction_sum_sjjt", "deductiontype", "count,amount,taxamount", org(1001)).toString());
        assertEquals("{N2=Rent}", rows("tcvat_ybnsr_rule_invoice", "invoiceno", "goodsname", org(1001)).toString());
    }

    @Test
    public void smallScaleQuarterDraftSumsEachRuleMonthByMonth() throws Exception {
        String printed = run("src/test/resources/draftengine/xgm.json", "orgid=1003", "orgname=Org C",
                "startdate=2024-01-01", "enddate=2024-03-31", "taxpayertype=zzsxgmnsr", "draftpurpose=nssb",
                "draftnumber=DG3", "datastatus=1");
        assertTrue(printed, printed.contains("deleted tcvat_xgm_account_summary 830"));
        Map<String, String> income = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tcvat_xgm_account_summary",
                "taxperiod,ruleid,specialinvoiceamount,specialtaxamount,pricetaxamount", new QFilter[]{org(1003)})) {
            income.put(row.getString("taxperiod") + "/" + row.getString("ruleid"), row.getBigDecimal("specialinvoiceamount")
                    .stripTrailingZeros().toPlainString() + "/" + row.getBigDecimal("specialtaxamount").stripTrailingZeros().toPlainString()
                    + "/" + row.getBigDecimal("pricetaxamount").stripTrailingZeros().toPlainString());
        }
        assertEquals("{2024-01/131=10000/300/10300, 2024-01/132=0/0/0, 2024-02/131=2000/60/2060, 2024-02/132=5000/50/5050,"
                + " 2024-03/131=0/0/0, 2024-03/132=0/0/0}", income.toString());
        // the 5% line without a goods code that no rule takes is listed for checking
        assertEquals("{X03=Rent/400}", rows("tcvat_ybnsr_rule_invoice", "invoiceno", "goodsname,amount", org(1003)).toString());
    }

    @Test
    public void groupDraftSumsHeadAndBranchOrgsAndTakesTheAdditionalDeductionRate() throws Exception {
        String printed = run("src/test/resources/draftengine/ybhz.json", "orgid=1004", "orgname=Head D",
                "startdate=2024-01-01", "enddate=2024-01-31", "taxpayertype=zzsybnsr_ybhz", "draftpurpose=nssb",
                "draftnumber=DG4", "datastatus=1", "planid=601");
        assertTrue(printed, printed.contains("deleted tcvat_hz_account_summary 840"));
        // one income row per member org and rule, all under the head org
        assertEquals("{141=1004/1/4000/520, 142=1005/2/3000/180}", rows("tcvat_hz_account_summary", "ruleid",
                "suborg,levelname,specialinvoiceamount,specialtaxamount", org(1004)).toString());
        // the input invoices of both members in one row of the deduction type
        assertEquals("{1=2/1500/160}", rows("tcvat_hz_deduction_sum", "deductiontype", "count,amount,taxamount", org(1004)).toString());
        // additional deduction: 10% of the input tax
        assertEquals("{1=16, 2=0}", rows("tcvat_hz_income_add_tem", "rowno", "currentamount", org(1004)).toString());
    }

    /** February has no policy confirmation: the additional deduction is zero and the draft still computes. */
    @Test
    public void groupDraftWithoutPolicyConfirmationHasNoAdditionalDeduction() throws Exception {
        String printed = run("src/test/resources/draftengine/ybhz.json", "orgid=1004", "orgname=Head D",
                "startdate=2024-02-01", "enddate=2024-02-29", "taxpayertype=zzsybnsr_ybhz", "draftpurpose=nssb",
                "draftnumber=DG4", "datastatus=1", "planid=601");
        assertTrue(printed, printed.contains("\"success\":\"true\""));
        assertEquals("{1=0, 2=0}", rows("tcvat_hz_income_add_tem", "rowno", "currentamount", org(1004)).toString());
    }

    /** Redoing the monthly group draft keeps the invoice details of the quarterly draft of the same period. */
    @Test
    public void groupDraftRedoKeepsTheDetailsOfTheOtherDeadline() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draftengine/ybhz.json");
        DynamicObject quarter = MemoryStore.copy(MemoryStore.find(840L), MemoryStore.type("tcvat_hz_account_summary"));
        quarter.set("id", 850L);
        quarter.set("serialno", "Q1");
        quarter.set("deadline", "ajsb");
        MemoryStore.put("tcvat_hz_account_summary", quarter);
        DynamicObject detail = new DynamicObject(MemoryStore.type("tcvat_hz_income_invoice"));
        detail.set("taxaccountserialno", "Q1");
        MemoryStore.put("tcvat_hz_income_invoice", detail);
        r.act("task", TASK, "orgid=1004", "orgname=Head D", "startdate=2024-01-01", "enddate=2024-01-31",
                "taxpayertype=zzsybnsr_ybhz", "draftpurpose=nssb", "draftnumber=DG4", "datastatus=1", "planid=601");
        assertEquals(1, MemoryStore.rows("tcvat_hz_income_invoice").stream().filter(d -> "Q1".equals(d.getString("taxaccountserialno"))).count());
    }

    /** A head and two branches sharing the head's rules (the plan made in its form): each member's invoices go to its rows. */
    @Test
    public void groupDraftFetchesEachMembersInvoicesByTheSharedRules() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/group3/group.json");
        r.act("open", "tcvat_sbx_shareplan");
        r.act("set", "name", "Group plan");
        String[] rules = {"2701", "2702", "2501"};
        for (int i = 0; i < rules.length; i++) {
            r.act("do", "ruleadd");
            r.act("f7", "rule", "row=" + i, rules[i]);
        }
        r.act("do", "orgadd");
        r.act("f7", "org", "row=0", "2002");
        r.act("do", "orgadd");
        r.act("f7", "org", "row=1", "2003");
        r.act("do", "save");
        String printed = r.act("task", TASK, "orgid=2001", "orgname=Group Head", "startdate=2024-02-01", "enddate=2024-02-29",
                "taxpayertype=zzsybnsr_ybhz", "draftpurpose=nssb", "draftnumber=DG1", "datastatus=1", "planid=2301");
        assertTrue(printed, printed.contains("\"success\":\"true\""));
        Map<String, String> income = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tcvat_hz_account_summary", "suborg,ruleid,specialinvoiceamount,specialtaxamount",
                new QFilter[]{org(2001)})) {
            income.put(row.getString("suborg") + "/" + row.getString("ruleid"), row.getBigDecimal("specialinvoiceamount")
                    .stripTrailingZeros().toPlainString() + "/" + row.getBigDecimal("specialtaxamount").stripTrailingZeros().toPlainString());
        }
        assertEquals("{2001/2701=10000/1300, 2001/2702=0/0, 2002/2701=0/0, 2002/2702=5000/300, 2003/2701=2000/260, 2003/2702=0/0}",
                income.toString());
        assertEquals("{1=3/7500/905}", rows("tcvat_hz_deduction_sum", "deductiontype", "count,amount,taxamount", org(2001)).toString());
        assertEquals("{1=90.5, 2=0}", rows("tcvat_hz_income_add_tem", "rowno", "currentamount", org(2001)).toString());
    }
}
