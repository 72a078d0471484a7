package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The group (summary) filing's tax calculation and tax assignment sheets. */
public class GroupSheetsTest {
    private static final String DATA = "src/test/resources/account/ybhz.json";

    /**
     * The assignment sheet shows the totals, the per-branch tax and the assignment rows (locked outside edit mode);
     * a ratio edit saves the branch's share of the total; an edit that breaks the input-tax total is refused.
     */
    @Test
    public void taxAssignment() throws Exception {
        HostRunner r = new HostRunner(DATA);
        r.act("open", "tcvat_ybhz_tax_assign", "orgid='300'", "skssqq='2024-01-01'", "skssqz='2024-01-31'");
        DynamicObject sheet = r.getView().getModel().getDataEntity();
        assertEquals(0, sheet.getBigDecimal("ybhwjlwsehj").compareTo(new BigDecimal("1000")));
        assertEquals(2, sheet.getDynamicObjectCollection("entryentity").size());
        assertEquals(2, sheet.getDynamicObjectCollection("assentryentity").size());
        assertEquals(false, r.getView().getEnabled().get("fpbl#0"));

        String shown = r.act("set", "fpbl", "60.00", "0");
        assertTrue(shown, shown.contains("operation: refresh"));
        DynamicObject share = MemoryStore.find(340L);
        assertEquals(0, share.getBigDecimal("fpbl").compareTo(new BigDecimal("60")));
        assertEquals(0, share.getBigDecimal("fpse").compareTo(new BigDecimal("600")));
        assertEquals(0, MemoryStore.find(341L).getBigDecimal("fpse").compareTo(new BigDecimal("500")));

        shown = r.act("set", "dktaxamount", "40.00", "0");
        assertTrue(shown, shown.contains("error: 列表中“进项实际抵扣税额合计值”需等于80.00。"));
        assertFalse(shown, shown.contains("saved"));
    }

    /**
     * The calculation sheet lists the group summary's lines (locked outside edit mode); an edited line is
     * recalculated by the template's formulas, saved, and the assignment totals are rebuilt from it.
     */
    @Test
    public void taxCalculation() throws Exception {
        HostRunner r = new HostRunner(DATA);
        r.act("open", "tcvat_ybhz_tax_claculate", "orgid='300'", "skssqq='2024-01-01'", "skssqz='2024-01-31'",
                "taxpayertype=zzsybnsr_ybhz");
        kd.bos.dataentity.entity.DynamicObjectCollection lines = r.getView().getModel().getEntryEntity("entryentity");
        assertEquals(3, lines.size());
        assertEquals(0, lines.get(2).getBigDecimal("ybxm").compareTo(new BigDecimal("10000")));
        assertEquals(false, r.getView().getEnabled().get("ybxm#0"));

        String shown = r.act("set", "ybxm", "7000.00", "0");
        assertTrue(shown, shown.contains("operation: refresh"));
        assertEquals(0, MemoryStore.find(1201L).getBigDecimal("ybxm").compareTo(new BigDecimal("7000")));
        assertEquals(0, MemoryStore.find(1203L).getBigDecimal("ybxm").compareTo(new BigDecimal("11000")));
        // the assignment's sales total follows lines 1 and 2
        DynamicObject totals = MemoryStore.rows("tcvat_ybhz_zlb_hjb").get(0);
        assertEquals(0, totals.getBigDecimal("fpxssrhj").compareTo(new BigDecimal("11000")));
    }

    /** Group filing: the sheet tabs of the group draft; a tab opens its sheet and names it to the draft. */
    @Test
    public void groupSheetTabs() throws Exception {
        HostRunner r = new HostRunner(DATA);
        r.act("open", "tcvat_hz_account_tree", "orgid='300'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "taxPayerType=zzsybnsr_ybhz",
                "draftpurpose=nssb", "templatetype=draft_zzsybnsr_ybhz", "readonly=false");
        String shown = r.act("tab", "tabap", "deduction");
        assertTrue(shown, shown.contains("form: tcvat_hz_deduction_list (InContainer) {"));
        assertTrue(shown, shown.contains("drafttype=tcvat_hz_deduction_list, startDate=2024-01-01, endDate=2024-01-31"));
    }
    /** Group filing: an input-tax edit on the group deduction sheet is saved, marks the policy edited and reruns the additional deduction at the policy's rate. */
    @Test
    public void groupDeductionEdit() throws Exception {
        HostRunner r = new HostRunner(DATA);
        r.act("open", "tcvat_hz_deduction_list", "orgid='300'", "skssqq='2024-01-01'", "skssqz='2024-01-31'",
                "taxpayertype=zzsybnsr_ybhz", "draftpurpose=nssb", "draftnumber=D1", "readonly=false", "drafttype=tcvat_hz_deduction_list");
        String shown = r.act("set", "taxamount", "70.00", "0");
        assertTrue(shown, shown.contains("success: 保存成功。"));
        assertEquals(0, MemoryStore.find(383L).getBigDecimal("taxamount").compareTo(new BigDecimal("70")));
        assertEquals("2", MemoryStore.find(384L).getString("status"));
        assertTrue(shown, shown.contains("saved tcvat_hz_income_add_tem {org=300, deadline=aysb, servicetype=一般计税项目, currentamount=7.00,"));
        assertTrue(shown, shown.contains("saved tcvat_draft_edit {adjusttype=2, "));
    }

    /** The January 2024 group draft DG4 of head 1004 (draftengine/ybhz.json) just fetched by the engine task. */
    private static HostRunner groupFetched() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draftengine/ybhz.json");
        r.act("task", kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask.class.getName(), "orgid=1004", "orgname=Head D",
                "startdate=2024-01-01", "enddate=2024-01-31", "taxpayertype=zzsybnsr_ybhz", "draftpurpose=nssb", "draftnumber=DG4", "datastatus=1",
                "planid=601");
        return r;
    }

    /** Group filing, on a draft just fetched (draftengine/ybhz.json): the input tax drills into the 130 and 30 of the head's and the branch's invoices, the pending one into 130, the sales into 4000 and 3000,
     * the head's unbilled sales into their two details (1400 the first, converted by its rate); the jzjt input tax opens its popup and adjusts. */
    @Test
    public void groupDeductionFigureOfADraftJustFetched() throws Exception {
        HostRunner r = groupFetched();
        r.act("open", "tcvat_hz_deduction_list", "orgid='1004'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "taxpayertype=zzsybnsr_ybhz",
                "draftpurpose=nssb", "draftnumber=DG4", "readonly=false", "drafttype=tcvat_hz_deduction_list");
        r.act("link", "treeentryentity", "taxamount", "0");
        r.act("view", "tcvat_hz_input_inv_dialog");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal("160")));
        assertEquals(2, r.getView().getModel().getEntryEntity("entryentity").size());
        assertEquals("Head input", r.getView().getModel().getEntryEntity("entryentity").get(0).getString("bizname"));
        // its jzjt input tax opens its popup (tcvat_hz_deduct_inp_au_l), where 30 is added
        r.act("view", "tcvat_hz_deduction_list");
        r.act("link", "treeentryentity", "inputtaxamount", "0");
        r.act("view", "tcvat_hz_deduct_inp_au_l");
        r.act("set", "cardadjustamount", "30.00", "0");
        r.act("set", "cardtzsm", "Late", "0");
        r.act("do", "save");
        r.act("callback", "saveCallBack");
        r.act("view", "tcvat_hz_deduction_list");
        assertEquals(0, r.getView().getModel().getEntryEntity("treeentryentity").get(0).getBigDecimal("inputtaxamount").compareTo(new BigDecimal("30")));
        // the head's pending-deduction tax drills into the 130 of its invoice
        r.act("open", "tcvat_hz_wait_deduct_list", "orgid='1004'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "taxpayertype=zzsybnsr_ybhz",
                "draftpurpose=nssb", "draftnumber=DG4", "readonly=false", "drafttype=tcvat_hz_wait_deduct_list");
        r.act("link", "treeentryentity", "taxamount", "0");
        r.act("view", "tcvat_ybhz_accdetail_list");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal("130")));
        assertEquals("Head awaiting", r.getView().getModel().getEntryEntity("entryentity").get(0).getString("bizname"));
        // the special-invoice sales drill into the 4000 and 3000 of the head's and the branch's invoices
        String[] sales = {"4000", "3000"};
        for (int i = 0; i < 2; i++) {
            r.act("open", "tcvat_ybhz_income_list", "orgid='1004'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "taxpayertype=zzsybnsr_ybhz",
                    "draftpurpose=nssb", "draftnumber=DG4", "readonly=false", "drafttype=tcvat_ybhz_income_list");
            r.act("link", "entryentity", "specialinvoiceamount", String.valueOf(i));
            r.act("view", "tcvat_ybhz_accdetail_list");
            assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal(sales[i])));
        }
        // the head's unbilled sales (a ledger's 200 at the exchange rate 7, and the same reversed) drill into their two detail rows
        r.act("view", "tcvat_ybhz_income_list");
        r.act("link", "entryentity", "noneinvoiceamount", "0");
        r.act("view", "tcvat_ybhz_accdetail_list");
        assertEquals(2, r.getView().getModel().getEntryEntity("entryentity").size());
        assertEquals(0, r.getView().getModel().getEntryEntity("entryentity").get(0).getBigDecimal("amount").compareTo(new BigDecimal("1400")));
    }
    /** Group filing, on a draft just fetched (draftengine/ybhz.json): the sub-org and diff type the engine saves as ids load as rows, so the differential sheet shows the head's and the branch's rows and a branch row drills for the branch, whose adjustment adds to its 500. */
    @Test
    public void groupDiffSheetOfADraftJustFetched() throws Exception {
        HostRunner r = groupFetched();
        r.act("open", "tcvat_hz_diff_page", "orgid='1004'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "taxpayertype=zzsybnsr_ybhz",
                "draftpurpose=nssb", "draftnumber=DG4", "readonly=false", "deadLine=aysb", "drafttype=tcvat_hz_diff_page");
        assertEquals(2, r.getView().getModel().getEntryEntity("entryentity").size());
        assertEquals(0, r.getView().getModel().getEntryEntity("entryentity1").get(0).getBigDecimal("currentamount1").compareTo(new BigDecimal("1500")));
        String shown = r.act("link", "entryentity", "currentamount", "1");
        assertTrue(shown, shown.contains("orgid=1005, mainorgid=1004, id=") && shown.contains("amount=500.00"));
        // its popup finds the branch's 500 (the details carry their type), so 30 more makes 530
        r.act("view", "tcvat_hz_accdetail_list");
        r.act("set", "cardadjustamount", "30.00", "0");
        r.act("set", "cardtzsm", "Late", "0");
        r.act("do", "save");
        r.act("callback", "saveCallBack");
        r.act("view", "tcvat_hz_diff_page");
        assertEquals(0, r.getView().getModel().getEntryEntity("entryentity").get(1).getBigDecimal("currentamount").compareTo(new BigDecimal("530")));
    }
}
