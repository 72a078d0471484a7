package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The general taxpayer's accounting sheets of a stored draft, and an adjustment of a figure. */
public class AccountSheetsTest {
    private static final String DATA = "src/test/resources/account/ybnsr.json";

    /** The params the draft's step 2 opens the sheets with (k=v, as the start types them; '...' stays text). */
    static final String[] DRAFT = {"orgid='100'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "draftpurpose=nssb",
            "templatetype=draft_zzsybnsr", "taxPayerType=zzsybnsr", "draftnumber=DG001", "readonly=false", "deadLine=aysb"};

    /** The tree opens the tab page, whose tabs follow the draft's policy rules; a tab opens its sheet. */
    @Test
    public void navigateSheets() throws Exception {
        HostRunner r = new HostRunner(DATA);
        // the stored draft's step 2 (the wizard's next step stops at the licence check): its tree opens the tab page
        step2(r, "tcvat_account_tree", DRAFT);
        // a click on the tree (its root) opens the tab page again
        String clicked = r.act("node", "treeviewap", "0");
        assertTrue(clicked, clicked.contains("form: tcvat_account_select_tab (InContainer)"));
        // the tabs the policy shows and hides print as the page is viewed
        String viewed = r.act("view", "tcvat_account_select_tab");
        assertTrue(viewed, viewed.matches("(?s).*visible: .*diff=false, rollout=true, .*deduct=false, deduction=true, .*"));
        DevFormView tabs = r.getView();
        Map<String, Boolean> visible = tabs.getVisible();
        assertEquals(true, visible.get("rollout"));
        assertEquals(false, visible.get("diff"));
        assertEquals(false, visible.get("decrease"));
        assertEquals(true, visible.get("deduction"));
        assertEquals(false, visible.get("deduct"));
        assertEquals(true, visible.get("waitdeduction"));
        // the draft has jzjt input-tax rows
        assertEquals(true, visible.get("jzjtjxse"));
        // the first tab's sheet is open with the draft's rows
        assertEquals(2, HostRunner.openView("tcvat_income_list").getModel().getEntryEntity("entryentity").size());

        r.act("tab", "tabap", "deduction");
        assertEquals("tcvat_deduction_list", tabs.getShownForms().get(tabs.getShownForms().size() - 1).getFormId());
        String shown = r.act("click", "btnfastsetting");
        assertTrue(shown, shown.contains("form: tcvat_rule_configs (MainNewTab"));
        assertTrue(shown, shown.contains("ruletype=private"));
    }

    /** For a small-scale quarterly filer: its draft's step 2 opens the sheets; the income sheet has each month's rows, and a figure adjusts. */
    @Test
    public void navigateSmallScaleQuarterSheets() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draftengine/xgm.json");
        r.act("open", "tcvat_draft_page", "orgid=1003", "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-01-01");
        r.act("item", "save");
        r.act("task", kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask.class.getName(), "orgid=1003", "orgname=Org C",
                "startdate=2024-01-01", "enddate=2024-03-31", "taxpayertype=zzsxgmnsr", "draftpurpose=nssb",
                "draftnumber=" + r.getView().getModel().getValue("draftnumber"), "datastatus=1");
        step2(r, "tcvat_xgm_account_tree", "orgid='1003'", "skssqq='2024-01-01'", "skssqz='2024-03-31'", "draftpurpose=nssb",
                "templatetype=draft_zzsxgmnsr", "taxPayerType=zzsxgmnsr", "draftnumber=" + r.getView().getModel().getValue("draftnumber"),
                "readonly=false", "deadLine=ajsb");
        r.act("view", "tcvat_account_select_tab");
        r.act("tab", "tabap", "income");
        r.act("view", "tcvat_income_list");
        // two rules a month over the quarter: February's 1% sales are 5000
        DynamicObjectCollection rows = r.getView().getModel().getEntryEntity("entryentity");
        assertEquals(6, rows.size());
        assertEquals("2024-02/Sales 1%/5000", rows.get(3).getString("taxperiod") + "/" + rows.get(3).getString("description") + "/"
                + rows.get(3).getBigDecimal("specialinvoiceamount").stripTrailingZeros().toPlainString());
        // January's 1% sales (none fetched) adjusted by 100: its tax at 1% follows
        r.act("link", "entryentity", "specialinvoiceamount", "1");
        r.act("view", "tcvat_accdetail_list");
        r.act("set", "cardadjustamount", "100.00", "0");
        r.act("set", "cardtzsm", "Cash sale", "0");
        String shown = r.act("do", "save");
        assertTrue(shown, shown.matches("(?s).*saved tcvat_xgm_account_summary \\{.*taxperiod=2024-01, ruleid=132, .*specialinvoiceamount=100.00, specialtaxamount=1.00, .*"));
    }

    /** Opens a sheet of the stored draft (with the more params given as key, value, ...) from the start, as step 2 opens it. */
    static HostRunner open(String formId, String... more) throws Exception {
        HostRunner r = new HostRunner(DATA);
        List<String> words = new ArrayList<>(Arrays.asList(DRAFT));
        words.add(0, formId);
        words.add("drafttype=" + formId);
        words.add("taxpayertype=zzsybnsr");
        for (int i = 0; i < more.length; i += 2) {
            words.add(more[i] + "=" + more[i + 1]);
        }
        r.act("open", words.toArray(new String[0]));
        return r;
    }

    /** The user clicks the figure of the field in the first row of the sheet's grid. */
    static String drill(HostRunner r, String grid, String field) throws Exception {
        return r.act("link", grid, field, "0");
    }

    private static HostRunner openIncomeSheet() throws Exception {
        return open("tcvat_income_list", "startDate", "'2024-01-01'", "endDate", "'2024-01-31'");
    }

    private static String drill(HostRunner r, String field) throws Exception {
        return drill(r, "entryentity", field);
    }

    /** The income sheet shows the draft's rows; a figure drills into its detail popup; closing it rebuilds the deduction sum. */
    @Test
    public void incomeSheet() throws Exception {
        HostRunner r = openIncomeSheet();
        DynamicObjectCollection rows = r.getView().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Sales 13%", rows.get(0).getString("description"));
        assertEquals(0, rows.get(0).getBigDecimal("specialinvoiceamount").compareTo(new java.math.BigDecimal("1000")));
        // the exempt row shows no rate
        assertEquals("Exempt farm goods", rows.get(1).getString("description"));

        String shown = drill(r, "specialinvoiceamount") + r.act("view", "tcvat_accdetail_list");
        assertTrue(shown, shown.contains("form: tcvat_income_invoice_tab (Modal)"));
        assertTrue(shown, shown.contains("entry=tcvat_income_invoice"));
        assertTrue(shown, shown.contains("uniquekeyprefix=DG001_100_2024-01_0_0_300&"));
        // the popup lists the detail behind the figure and offers it for adjustment
        DynamicObject popup = r.getView().getModel().getDataEntity();
        assertEquals(1, popup.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, popup.getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("1000")));

        r.act("view", "tcvat_income_list");
        // a row of the same period under another deadline stays out of this deadline's sum
        DynamicObject quarterly = MemoryStore.copy(MemoryStore.find(401L), MemoryStore.type("tcvat_account_summary"));
        quarterly.set("id", 0L);
        quarterly.set("deadline", "ajsb");
        MemoryStore.put("tcvat_account_summary", quarterly);
        shown = r.act("closed", "tcvat_income_invoice_tab");
        assertTrue(shown, shown.contains("deleted tcvat_taxdeduce_sum 450"));
        assertTrue(shown, shown.matches("(?s).*saved tcvat_taxdeduce_sum \\{.*mzzzsxmxse=80.00.*"));
    }

    /** Opens the step-2 TREE of a draft with the params the wizard gives it (the wizard's next step stops at the licence check). */
    static void step2(HostRunner r, String tree, String... params) throws Exception {
        List<String> words = new ArrayList<>(Arrays.asList(params));
        words.add(0, tree);
        words.add("rootPageId=page1");
        r.act("open", words.toArray(new String[0]));
    }

    /** Step 2 of the draft of scenario/month.json, its tab page current. */
    static void monthStep2(HostRunner r) throws Exception {
        step2(r, "tcvat_account_tree", "orgid='11'", "skssqq='2024-03-01'", "skssqz='2024-03-31'", "draftpurpose=nssb", "templatetype=draft_zzsybnsr",
                "taxPayerType=zzsybnsr", "draftnumber=VATDRAFT01", "readonly=false", "deadLine=aysb", "deductionrate=N");
        r.act("view", "tcvat_account_select_tab");
    }

    /**
     * The January 2024 draft of org 1001 (DRAFTNUMBER, for PURPOSE) fetched by the engine task from the rules in the
     * runner's data, then SHEET opened on it as the draft's step 2 opens it.
     */
    static void fetchAndOpen(HostRunner r, String purpose, String draftnumber, String sheet) throws Exception {
        r.act("task", kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask.class.getName(), "orgid=1001", "orgname=Org A", "startdate=2024-01-01",
                "enddate=2024-01-31", "taxpayertype=zzsybnsr", "draftpurpose=" + purpose, "draftnumber=" + draftnumber, "sbbid=800",
                "datastatus=1", "calcType=refetch");
        r.act("open", sheet, "orgid='1001'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "draftpurpose=" + purpose,
                "taxPayerType=zzsybnsr", "taxpayertype=zzsybnsr", "draftnumber=" + draftnumber, "readonly=false", "deadLine=aysb", "drafttype=" + sheet);
    }

    /** The draft of scenario/month.json just fetched: its step 2 open, the tab's sheet current. */
    static HostRunner monthSheet(String tab, String sheet) throws Exception {
        HostRunner r = kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTaskTest.monthFetched();
        monthStep2(r);
        r.act("tab", "tabap", tab);
        r.act("view", sheet);
        return r;
    }

    /** On a draft just fetched (scenario/month.json): the popup shows the fetched 10000, so 500 more makes 10500 and its tax 1365. */
    @Test
    public void adjustAFigureOfADraftJustFetched() throws Exception {
        HostRunner r = monthSheet("income", "tcvat_income_list");
        drill(r, "specialinvoiceamount");
        r.act("view", "tcvat_accdetail_list");
        r.act("set", "cardadjustamount", "500.00", "0");
        r.act("set", "cardtzsm", "Late invoice", "0");
        r.act("do", "save");
        DynamicObject cell = kd.bos.servicehelper.QueryServiceHelper.queryOne("tcvat_account_summary", "specialinvoiceamount,specialtaxamount",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("org", "=", 11L)});
        assertEquals("10500/1365", cell.getBigDecimal("specialinvoiceamount").stripTrailingZeros().toPlainString() + "/"
                + cell.getBigDecimal("specialtaxamount").stripTrailingZeros().toPlainString());
    }

    /** On a draft just fetched (scenario/month.json): the other invoices' sales (invoice N3) drill into the 1000 behind them. */
    @Test
    public void otherInvoiceFigureOfADraftJustFetched() throws Exception {
        HostRunner r = monthSheet("income", "tcvat_income_list");
        drill(r, "otherinvoiceamount");
        r.act("view", "tcvat_accdetail_list");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("1000")));
    }

    /** On a draft just fetched by a rule converting its source by an exchange rate (account/fetched.json): the unbilled 1000 at 7 shows 7000, its tax 420. */
    @Test
    public void unbilledSalesConvertedByTheirExchangeRate() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/fetched.json");
        fetchAndOpen(r, "nssb", "DG1", "tcvat_income_list");
        DynamicObject row = r.getView().getModel().getEntryEntity("entryentity").get(0);
        assertEquals("7000/420", row.getBigDecimal("noneinvoiceamount").stripTrailingZeros().toPlainString() + "/"
                + row.getBigDecimal("nonetaxamount").stripTrailingZeros().toPlainString());
        drill(r, "noneinvoiceamount");
        r.act("view", "tcvat_accdetail_list");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("7000")));
    }

    /** An adjustment needs a reason; saved, it changes the draft cell and its tax, records the edits, marks the draft modified and updates the dependent draft. */
    @Test
    public void adjustIncomeFigure() throws Exception {
        HostRunner r = openIncomeSheet();
        drill(r, "specialinvoiceamount");
        r.act("view", "tcvat_accdetail_list");
        r.act("set", "cardadjustamount", "50.00", "0");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("adjustsumamount").compareTo(new java.math.BigDecimal("1050")));
        // the manual row (no origin amount, 0 as a new row's amount) takes 50 too
        r.act("set", "cardadjustamount", "50.00", "1");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("adjustsumamount").compareTo(new java.math.BigDecimal("1100")));
        r.act("set", "cardadjustamount", "0.00", "1");
        String shown = r.act("do", "save");
        assertTrue(shown, shown.contains("error: 第1行已调整金额，请填写调整说明。"));
        assertFalse(shown, shown.contains("saved"));

        r.act("set", "cardtzsm", "Late invoice", "0");
        shown = r.act("do", "save");
        DynamicObject cell = MemoryStore.find(400L);
        assertEquals(0, cell.getBigDecimal("specialinvoiceamount").compareTo(new java.math.BigDecimal("1050")));
        assertEquals(0, cell.getBigDecimal("specialtaxamount").compareTo(new java.math.BigDecimal("136.50")));
        assertTrue(shown, shown.matches("(?s).*saved tcvat_draft_edit \\{adjusttype=1, .*tzszh=50.00, tzsm=Late invoice, .*rowcode=DG001_100_2024-01_0_0_300&specialinvoiceamount.*"));
        assertTrue(shown, shown.contains("ismodified=1"));
        // the dependent additional-deduction input-tax draft takes the new sales
        assertEquals(0, MemoryStore.find(985L).getBigDecimal("currentperiodsales").compareTo(new java.math.BigDecimal("1250")));
    }

    /** A negative adjusted figure asks first; cancelled, a second save asks again, and Yes saves the adjustment. */
    @Test
    public void saveAgainAfterCancellingNegativeFigure() throws Exception {
        HostRunner r = openIncomeSheet();
        drill(r, "specialinvoiceamount");
        r.act("view", "tcvat_accdetail_list");
        r.act("set", "cardadjustamount", "-1100.00", "0");
        r.act("set", "cardtzsm", "Returned goods", "0");
        assertTrue(r.act("do", "save").contains("confirm: 调整后的值小于0，请确认是否继续。"));
        r.act("confirm", "save", "Cancel");
        String shown = r.act("do", "save");
        assertTrue(shown, shown.contains("confirm: 调整后的值小于0，请确认是否继续。"));
        shown = r.act("confirm", "save", "Yes");
        assertTrue(shown, shown.matches("(?s).*saved tcvat_draft_edit \\{adjusttype=1, .*tzszh=-1100.00, tzsm=Returned goods, .*"));
    }

    /** From the start's command line: an exception escaping an action (text typed as an amount) prints after what was shown. */
    @Test
    public void escapingExceptionPrintsAfterWhatWasShown() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(DATA, "open", "tcvat_income_list", "drafttype=tcvat_income_list", "taxpayertype=zzsybnsr",
                "startDate='2024-01-01'", "endDate='2024-01-31'"));
        args.addAll(3, Arrays.asList(DRAFT));
        args.addAll(Arrays.asList("link", "entryentity", "specialinvoiceamount", "0", "view", "tcvat_accdetail_list", "set", "cardadjustamount", "abc", "0"));
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stdout = System.out;
        System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
        try {
            HostRunner.main(args.toArray(new String[0]));
            org.junit.Assert.fail("the amount's text escapes");
        } catch (ClassCastException e) {
            String shown = printed.toString("UTF-8");
            assertTrue(shown, shown.contains("form: tcvat_income_invoice_tab (Modal)"));
            assertTrue(shown, shown.contains("> set cardadjustamount abc 0\nentryentitycard[0]: "));
        } finally {
            System.setOut(stdout);
        }
    }

    /** The source records behind a figure, opened from the figure's popup by its source link, and exported. */
    @Test
    public void sourceRecords() throws Exception {
        HostRunner r = openIncomeSheet();
        drill(r, "specialinvoiceamount");
        r.act("view", "tcvat_accdetail_list");
        String shown = r.act("link", "entryentity", "table", "0") + r.act("view", "tcvat_draft_detail_list");
        assertTrue(shown, shown.contains("form: tcvat_draft_detail_list (NonModal)"));
        assertTrue(shown, shown.contains("datasourceid=600"));
        // the list shows the source entity's rows behind the figure: the January invoice, not February's
        kd.bos.list.BillList list = r.getView().getControl("billlistap");
        assertEquals("sim_vatinvoice", list.getEntityId());
        java.util.List<DynamicObject> shownRows = MemoryStore.load(list.getEntityId(),
                list.getFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        assertEquals(1, shownRows.size());
        assertEquals(610L, shownRows.get(0).getLong("id"));
        shown = r.act("do", "export");
        assertTrue(shown, shown.contains("url: ") && shown.contains(".xlsx"));
    }
}
