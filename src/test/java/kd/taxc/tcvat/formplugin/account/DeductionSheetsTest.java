package kd.taxc.tcvat.formplugin.account;

import static kd.taxc.tcvat.formplugin.account.AccountSheetsTest.drill;
import static kd.taxc.tcvat.formplugin.account.AccountSheetsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The input side sheets of a stored general-taxpayer draft, and a figure's change history. */
public class DeductionSheetsTest {

    /** The deduction sheet shows the draft's rows; a cell edit is checked, saved and recorded; a figure drills into its popup. */
    @Test
    public void deductionSheet() throws Exception {
        HostRunner r = open("tcvat_deduction_list");
        DynamicObjectCollection rows = r.getView().getModel().getEntryEntity("treeentryentity");
        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).getBigDecimal("taxamount").compareTo(new java.math.BigDecimal("65")));

        String shown = r.act("set", "taxamount", "70.00", "0");
        assertTrue(shown, shown.contains("success: 保存成功。"));
        assertEquals(0, MemoryStore.find(810L).getBigDecimal("taxamount").compareTo(new java.math.BigDecimal("70")));
        assertEquals("2", MemoryStore.find(140L).getString("status"));
        assertTrue(shown, shown.matches("(?s).*saved tcvat_draft_edit \\{adjusttype=2, .*tzszq=65.00, tzszh=70.00, .*drafttype=tcvat_deduction_list.*"));
        // a negative amount is refused and not saved
        shown = r.act("set", "taxamount", "-1.00", "0");
        assertTrue(shown, shown.contains("error: 金额不可以为负数，请重新录入。"));
        assertFalse(shown, shown.contains("saved"));

        shown = drill(r, "treeentryentity", "count") + r.act("view", "tcvat_income_invoice_tab");
        assertTrue(shown, shown.contains("form: tcvat_income_invoice_tab (Modal)"));
        assertTrue(shown, shown.contains("uniquekeyprefix=DG001_100_2024-01_0_0_800&"));
        assertTrue(shown, shown.contains("updateDraft=tcvat_deduction_summary"));
        // the tab page opens the invoice summary page for the count figure
        assertTrue(shown, shown.contains("form: tcvat_input_inv_dialog (InContainer)"));
    }

    /** For an accrual draft: the deduct sheet (sjjt) shows the draft's rows; a figure drills into its invoice summary popup. */
    @Test
    public void accrualDeductSheet() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/sjjt.json");
        r.act("open", "tcvat_deduct_list", "orgid='100'", "skssqq='2024-01-01'", "skssqz='2024-01-31'", "draftpurpose=sjjt",
                "taxpayertype=zzsybnsr", "draftnumber=VATACCURE01", "drafttype=tcvat_deduct_list", "readonly=false");
        assertEquals(1, r.getView().getModel().getEntryEntity("entryentity").size());
        String shown = drill(r, "entryentity", "taxamount");
        assertTrue(shown, shown.contains("updateDraft=tcvat_deduction_sum_sjjt"));
        assertTrue(shown, shown.contains("uniquekeyprefix=VATACCURE01_100_2024-01_0_0_800&"));
        assertTrue(shown, shown.contains("form: tcvat_input_inv_dialog (InContainer)"));
    }

    /** The pending-deduction sheet: a negative amount is refused, a valid edit saved; a figure drills into its details. */
    @Test
    public void waitDeductionSheet() throws Exception {
        HostRunner r = open("tcvat_wait_deduction_list");
        DynamicObjectCollection rows = r.getView().getModel().getEntryEntity("treeentryentity");
        assertEquals(1, rows.size());
        assertEquals("VAT_JXDK_DDK_1", rows.get(0).getString("deductiontype"));
        String shown = r.act("set", "taxamount", "-5.00", "0");
        assertTrue(shown, shown.contains("error: 金额不可以为负数，请重新录入。"));
        assertFalse(shown, shown.contains("saved"));
        shown = r.act("set", "taxamount", "40.00", "0");
        assertTrue(shown, shown.matches("(?s).*saved tcvat_wait_deduct_summary \\{id=820, .*taxamount=40.00.*"));

        shown = drill(r, "treeentryentity", "taxamount") + r.act("view", "tcvat_accdetail_list");
        assertTrue(shown, shown.contains("form: tcvat_income_invoice_tab (Modal)"));
        assertTrue(shown, shown.contains("entry=tcvat_wait_deduction_det"));
        // the detail popup lists the wait-deduction details behind the figure
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("39")));
        assertEquals("Awaiting certification", r.getView().getModel().getEntryEntity("entryentity").get(0).getString("bizname"));
    }

    /** On a draft of scenario/month.json fetched again with a pending-deduction rule (invoice P1) made through its form: the figure's popup finds the 520 behind it. */
    @Test
    public void waitDeductionFigureOfADraftFetchedAgain() throws Exception {
        HostRunner r = kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTaskTest.monthFetched();
        String[][] rule = {{"open", "tcvat_rule_deduct", "createorg=11"}, {"set", "ruletype", "private"}, {"set", "org", "11"},
            {"set", "name", "Awaiting"}, {"set", "deducttype", "602"}, {"do", "newentry1"}, {"set", "table1", "501", "0"},
            {"set", "amountfield1", "522", "0"}, {"set", "datatype1", "zjqs", "0"}, {"set", "datadirection1", "positive", "0"},
            {"set", "conditionjson1", "{\"FilterRow\":[{\"FieldName\":\"invoiceno\",\"CompareType\":\"105\",\"Value\":[{\"Value\":\"P1\"}]}]}", "0"},
            {"do", "save"}};
        for (String[] action : rule) {
            r.act(action[0], Arrays.copyOfRange(action, 1, action.length));
        }
        kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTaskTest.fetchMonth(r, "calcType=refetch");
        AccountSheetsTest.monthStep2(r);
        r.act("tab", "tabap", "waitdeduction");
        r.act("view", "tcvat_wait_deduction_list");
        drill(r, "treeentryentity", "taxamount");
        r.act("view", "tcvat_accdetail_list");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("520")));
        assertEquals("Awaiting", r.getView().getModel().getEntryEntity("entryentity").get(0).getString("bizname"));
    }

    /** The roll-out sheet shows its root rows; non-split amounts show as "--"; a figure drills into the rule results. */
    @Test
    public void rolloutSheet() throws Exception {
        HostRunner r = open("tcvat_roll_out_list");
        DevFormView sheet = r.getView();
        DynamicObjectCollection rows = sheet.getModel().getEntryEntity("treeentryentity");
        assertEquals(1, rows.size());
        assertEquals("Staff welfare", rows.get(0).getString("description"));
        String bound = r.act("bind", "treeentryentity", "splitrate");
        assertTrue(bound, bound.contains("treeentryentity[0].splitrate: \"--\""));

        String shown = drill(r, "treeentryentity", "accountingamount") + r.act("view", "tcvat_accdetail_list");
        assertTrue(shown, shown.contains("form: tcvat_income_invoice_tab (Modal)"));
        assertTrue(shown, shown.contains("entry=tcvat_accdetail_rollout"));
        assertTrue(shown, shown.contains("uniquekeyprefix=DG001_100_2024-01_0_0_302&"));
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("13")));
    }

    /** On a draft just fetched (scenario/month.json): the roll-out figure drills into the 130 of invoice P2 behind it. */
    @Test
    public void rolloutFigureOfADraftJustFetched() throws Exception {
        HostRunner r = AccountSheetsTest.monthSheet("rollout", "tcvat_roll_out_list");
        drill(r, "treeentryentity", "accountingamount");
        r.act("view", "tcvat_accdetail_list");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("130")));
    }

    /** The record tab of a figure's popup lists the figure's adjustments in time order; close shuts the popup. */
    @Test
    public void changeHistory() throws Exception {
        HostRunner r = open("tcvat_roll_out_list");
        drill(r, "treeentryentity", "accountingamount");
        // the figure's cards start from the latest rule and manual adjustments
        kd.bos.dataentity.entity.DynamicObject cards = HostRunner.openView("tcvat_accdetail_list").getModel().getDataEntity();
        assertEquals(0, cards.getBigDecimal("adjustsumamount").compareTo(new java.math.BigDecimal("16")));
        assertEquals("Missed canteen bill", cards.getDynamicObjectCollection("entryentitycard").get(0).getString("cardtzsm"));

        DevFormView tabs = HostRunner.openView("tcvat_income_invoice_tab");
        r.act("view", "tcvat_income_invoice_tab");
        String shown = r.act("tab", "tabap", "record") + r.act("view", "tcvat_draft_edit_list");
        assertTrue(shown, shown.contains("form: tcvat_draft_edit_list (InContainer)"));
        DynamicObjectCollection history = r.getView().getModel().getEntryEntity("entryentity");
        assertEquals(2, history.size());
        assertEquals("Missed canteen bill", history.get(0).getString("tzsm"));
        assertEquals("Second look", history.get(1).getString("tzsm"));

        r.act("do", "close");
        assertTrue(tabs.isClosed());
        assertTrue(r.getView().isClosed());
    }
    /** On the deduction sheet: the tax figure's invoice summary popup lists its details; an adjustment saves the draft cell and its record. */
    @Test
    public void adjustDeductionFigure() throws Exception {
        HostRunner r = open("tcvat_deduction_list");
        drill(r, "treeentryentity", "taxamount");
        r.act("view", "tcvat_input_inv_dialog");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("65")));
        assertEquals("Certified in January", r.getView().getModel().getEntryEntity("entryentity").get(0).getString("bizname"));
        r.act("set", "cardadjustamount", "5.00", "0");
        r.act("set", "cardtzsm", "Late", "0");
        String shown = r.act("do", "save");
        assertEquals(0, MemoryStore.find(810L).getBigDecimal("taxamount").compareTo(new java.math.BigDecimal("70")));
        assertTrue(shown, shown.contains("rowcode=DG001_100_2024-01_0_0_800&taxamount"));

        // a carried-over figure (second grid): its adjustment is recorded against the row's id
        r = open("tcvat_deduction_list");
        drill(r, "treeentryentity1", "taxamount1");
        r.act("view", "tcvat_accdetail_list");
        r.act("set", "cardadjustamount", "1.00", "0");
        r.act("set", "cardtzsm", "Late", "0");
        shown = r.act("do", "save");
        assertEquals(0, MemoryStore.find(825L).getBigDecimal("taxamount").compareTo(new java.math.BigDecimal("10")));
        assertTrue(shown, shown.contains("draftid=825, drafttype=tcvat_deduction_list"));
    }

    /** On a draft just fetched (scenario/month.json): the input tax figure's popup shows the 650 fetched behind it, named by its rule. */
    @Test
    public void deductionFigureOfADraftJustFetched() throws Exception {
        HostRunner r = AccountSheetsTest.monthSheet("deduction", "tcvat_deduction_list");
        drill(r, "treeentryentity", "taxamount");
        r.act("view", "tcvat_input_inv_dialog");
        assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new java.math.BigDecimal("650")));
        assertEquals("Input", r.getView().getModel().getEntryEntity("entryentity").get(0).getString("bizname"));
    }

    /** The detail popups opened by their form ids: each lists the details of its serial number (or org and month) and sums them on the card. */
    @Test
    public void detailPopups() throws Exception {
        String[][] cases = {
                {"150", "invoicecode=A2, amount=50", "tcvat_deduction_det", "taxaccountserialno=D1"},
                {"150", "vehicleidenticode=VIN1, amount=50", "tcvat_vehicle_det", "taxaccountserialno=D1"},
                {"40", "type=zjg, baseinvoicetype=1", "tcvat_hz_deduction_det", "taxaccountserialno=H1", "deductiontype='1'"},
                {"40", "type=01, invoicecode=H-A", "tcvat_yb_vehicle_det", "taxaccountserialno=H1", "deductiontype='1'"},
                {"200", "taxrate=13%", "tcvat_hz_invoice_det", "taxaccountserialno=I1"},
                {"30", "specialtaxcode=C01", "tcvat_customs_det", "taxaccountserialno=D1", "deductiontype='21'"},
                {"12", "specialtaxcode=P01", "tcvat_customs_det", "orgid=100", "period='2024-01'", "deductiontype='3'"},
                {"8", "taxoffice=Office A, itemname=VAT withheld", "tcvat_withholding_det", "orgid=100", "period='2024-01'"}};
        for (String[] c : cases) {
            String shown = new HostRunner("src/test/resources/account/details.json").act("open", Arrays.copyOfRange(c, 2, c.length));
            assertTrue(shown, shown.contains("sumamount=" + c[0] + ",") && shown.contains(c[1]));
        }
    }
}
