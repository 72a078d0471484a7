package kd.taxc.tcvat.formplugin.account;

import static kd.taxc.tcvat.formplugin.account.AccountSheetsTest.drill;
import static kd.taxc.tcvat.formplugin.account.AccountSheetsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;

/** The reduction, prepaid, additional-deduction, jzjt input-tax and small-scale current-payment sheets. */
public class OtherSheetsTest {

    /** The reduction sheet's rows; a figure drills into its details; closing the popup rebuilds the reduction sum. */
    @Test
    public void taxReductionSheet() throws Exception {
        HostRunner r = open("tcvat_taxreduce_account");
        DevFormView sheet = r.getView();
        DynamicObjectCollection rows = sheet.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("0001013608", rows.get(0).getString("taxreductioncode"));
        String shown = drill(r, "entryentity", "currentamount");
        assertEquals(0, HostRunner.openView("tcvat_accdetail_list").getModel().getDataEntity().getBigDecimal("sumamount")
                .compareTo(new BigDecimal("20")));
        shown += r.act("closed", "hyperLinkClick");
        assertTrue(shown, shown.contains("entry=tcvat_taxreduce_detail"));
        assertTrue(shown, shown.contains("description=Disabled staff reduction"));
        assertTrue(shown, shown.contains("deleted tcvat_taxreduce_sum 945"));
        assertTrue(shown, shown.matches("(?s).*saved tcvat_taxreduce_sum \\{.*bqfse=20.00, bqydjse=20.00, .*taxreductionid=701, .*"));
    }

    /** On a draft just fetched twice (scenario/month.json): the exempt sales figure drills into the 2000 behind it, once. */
    @Test
    public void taxReductionFigureOfADraftFetchedTwice() throws Exception {
        HostRunner r = kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTaskTest.monthFetched();
        kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTaskTest.fetchMonth(r, "calcType=refetch");
        AccountSheetsTest.monthStep2(r);
        r.act("tab", "tabap", "taxreduction");
        r.act("view", "tcvat_taxreduce_account");
        drill(r, "entryentity", "currentamount");
        assertEquals(0, HostRunner.openView("tcvat_accdetail_list").getModel().getDataEntity().getBigDecimal("sumamount")
                .compareTo(new BigDecimal("2000")));
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("tcvat_taxreduce_detail", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("org", "=", 11L)}).size());
    }

    /** The installment prepaid-tax sheet's rows; a figure drills into its rule details with the project. */
    @Test
    public void perpreSheet() throws Exception {
        HostRunner r = open("tcvat_perpre_list");
        assertEquals("Site A prepaid tax", r.getView().getModel().getEntryEntity("entryentity").get(0).getString("bizname"));
        String shown = drill(r, "entryentity", "currentamount") + r.act("view", "tcvat_accdetail_list");
        assertTrue(shown, shown.contains("entry=tcvat_accdetail_perpre"));
        assertTrue(shown, shown.contains("perpreprojectnumber=FC01"));
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal("30")));
    }

    /** On a draft just fetched by a stored prepaid-tax rule (account/fetched.json, invoice P2): the figure drills into the 200 behind it. */
    @Test
    public void perpreFigureOfADraftJustFetched() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/fetched.json");
        AccountSheetsTest.fetchAndOpen(r, "nssb", "DG1", "tcvat_perpre_list");
        drill(r, "entryentity", "currentamount");
        r.act("view", "tcvat_accdetail_list");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal("200")));
    }

    /** On a draft just fetched by a stored jzjt input-tax rule (account/fetched.json): the input tax drills into the 1000 behind it. */
    @Test
    public void jzjtInputTaxOfADraftJustFetched() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/fetched.json");
        AccountSheetsTest.fetchAndOpen(r, "nssb", "DG1", "tcvat_jzjt_jxse_list");
        drill(r, "entryentity", "inputtax");
        r.act("view", "tcvat_accdetail_list");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal("1000")));
    }

    /** The additional-deduction sheet's two grids; sales cells of a row without the rule show "--"; a figure drills. */
    @Test
    public void addDeductionSheet() throws Exception {
        HostRunner r = open("tcvat_income_add_deduct");
        DevFormView sheet = r.getView();
        assertEquals("Modern services", sheet.getModel().getEntryEntity("entryentity").get(0).getString("description"));
        DynamicObjectCollection jxse = sheet.getModel().getEntryEntity("entryentity1");
        assertEquals(0, jxse.get(0).getBigDecimal("jjdj_jxse1").compareTo(new BigDecimal("2")));
        // the rate columns show when a row computes the deduction
        assertEquals(true, sheet.getVisible().get("jjdj_rate"));
        String bound = r.act("bind", "entryentity1", "exportsales1");
        assertTrue(bound, bound.contains("entryentity1[0].exportsales1: \"--\""));

        String shown = drill(r, "entryentity1", "inputtax1") + r.act("view", "tcvat_income_invoice_tab");
        assertTrue(shown, shown.contains("form: tcvat_income_invoice_tab (Modal)"));
        assertTrue(shown, shown.contains("updateDraft=tcvat_jjdj_jxse_summary"));
        assertTrue(shown, shown.contains("fieldName=inputtax,"));
        assertTrue(shown, shown.contains("uniquekeyprefix=DG001_100_2024-01_0_0_309&"));
    }

    /** The jzjt input-tax sheet's rows; split columns of a jzjt row show "--"; the input tax drills into its details. */
    @Test
    public void jzjtInputTaxSheet() throws Exception {
        HostRunner r = open("tcvat_jzjt_jxse_list");
        DevFormView sheet = r.getView();
        DynamicObjectCollection rows = sheet.getModel().getEntryEntity("entryentity");
        assertEquals("Software input tax", rows.get(0).getString("bizname"));
        String bound = r.act("bind", "entryentity", "splitrate");
        assertTrue(bound, bound.contains("entryentity[0].splitrate: \"--\""));

        String shown = drill(r, "entryentity", "inputtax") + r.act("view", "tcvat_accdetail_list");
        assertTrue(shown, shown.contains("entry=tcvat_jzjt_jxse_accdetail"));
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal("40")));
    }

    /** The small-scale current-payment sheet; an edited cell is recalculated by the template's formulas, saved and recorded. */
    @Test
    public void smallScaleCurrentPaySheet() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/xgm.json");
        r.act("open", "tcvat_xgm_current_pay", "orgid='200'", "startDate='2024-01-01'", "endDate='2024-03-31'", "deadLine=ajsb",
                "draftpurpose=nssb", "drafttype=tcvat_xgm_current_pay", "draftnumber=DX001", "readonly=false");
        DynamicObjectCollection rows = r.getView().getModel().getEntryEntity("treeentryentity");
        assertEquals(2, rows.size());
        assertEquals("500.00", rows.get(0).getString("incomeincludtax"));
        // cells that do not apply to the first line show "——" and are locked
        assertEquals("——", rows.get(0).getString("salesincludtax"));
        assertEquals(false, r.getView().getEnabled().get("specialincludtax#0"));

        String shown = r.act("set", "incomeincludtax", "800.00", "0");
        assertTrue(shown, shown.contains("operation: refresh"));
        assertEquals(0, kd.bos.devhost.MemoryStore.find(1101L).getBigDecimal("incomeincludtax").compareTo(new BigDecimal("800")));
        // the quarter total follows the template's formula
        assertEquals(0, kd.bos.devhost.MemoryStore.find(1102L).getBigDecimal("incomeincludtax").compareTo(new BigDecimal("800")));
        // the refresh reloads the sheet: it shows the stored quarter total
        assertTrue(shown, shown.contains("treeentryentity[1]: id=1102, ") && shown.contains("Quarter total, incomeincludtax=800.00"));
        assertTrue(shown, shown.matches("(?s).*saved tcvat_draft_edit \\{adjusttype=2, .*tzszq=500.00, tzszh=800.00, .*drafttype=tcvat_xgm_current_pay, .*"));
    }

    /** With a tax end date in February the sheet leaves March out; line 25 still shows as line 25 and its edit saves on it. */
    @Test
    public void smallScaleCurrentPaySheetEndingMidQuarter() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/xgm_taxend.json");
        r.act("open", "tcvat_xgm_current_pay", "orgid='200'", "startDate='2024-01-01'", "endDate='2024-03-31'", "deadLine=ajsb",
                "draftpurpose=nssb", "drafttype=tcvat_xgm_current_pay", "draftnumber=DX002", "readonly=false", "taxenddate='2024-02-15'");
        DynamicObjectCollection rows = r.getView().getModel().getEntryEntity("treeentryentity");
        assertEquals(17, rows.size());
        assertEquals("Other", rows.get(16).getString("description"));
        assertEquals("——", rows.get(16).getString("incomeincludtax"));
        r.act("set", "taxableamount", "30.00", "16");
        assertEquals(0, kd.bos.devhost.MemoryStore.find(1225L).getBigDecimal("taxableamount").compareTo(new BigDecimal("30")));
    }
}
