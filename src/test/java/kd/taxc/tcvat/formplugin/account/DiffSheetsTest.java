package kd.taxc.tcvat.formplugin.account;

import static kd.taxc.tcvat.formplugin.account.AccountSheetsTest.drill;
import static kd.taxc.tcvat.formplugin.account.AccountSheetsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The differential (deduct-before-tax) sheet and an adjustment that moves its dependent draft. */
public class DiffSheetsTest {

    /** The sheet's grids; an output tax edit is saved to the actual-deduction draft and recorded. */
    @Test
    public void diffSheet() throws Exception {
        HostRunner r = open("tcvat_diff_page");
        DevFormView sheet = r.getView();
        assertEquals(1, sheet.getModel().getEntryEntity("entryentity").size());
        assertEquals("Land cost", sheet.getModel().getEntryEntity("entryentity").get(0).getString("project"));
        // the actual-deduction rows, by diff type; the exempt items' output tax cells are locked
        assertEquals(2, sheet.getModel().getEntryEntity("entryentity1").size());
        assertEquals(false, sheet.getEnabled().get("ynse#1"));

        String shown = r.act("set", "ynse", "20.00", "0");
        assertTrue(shown, shown.contains("success: 保存成功。"));
        assertEquals(0, MemoryStore.find(921L).getBigDecimal("ynse").compareTo(new BigDecimal("20")));
        assertEquals("2", MemoryStore.find(140L).getString("status"));
        assertTrue(shown, shown.matches("(?s).*saved tcvat_draft_edit \\{adjusttype=2, .*itemname=13% items, .*tzszq=13.00, tzszh=20.00, .*draftid=921, .*"));
    }

    /** The exempt items' actual deduction cut by an adjustment: the draft cell, its record and the actual-deduction draft change. */
    @Test
    public void adjustDeductionMovesDependentDraft() throws Exception {
        HostRunner r = open("tcvat_diff_page");
        String shown = drill(r, "entryentity", "deductamount") + r.act("view", "tcvat_accdetail_list");
        assertTrue(shown, shown.contains("updateDraft=tcvat_diffdeduct_temp"));
        assertTrue(shown, shown.contains("entry=tcvat_accdetail_diff"));
        r.act("set", "cardadjustamount", "-30.00", "0");
        r.act("set", "cardtzsm", "Part not deductible", "0");
        shown = r.act("do", "save");
        assertEquals(0, MemoryStore.find(910L).getBigDecimal("deductamount").compareTo(new BigDecimal("70")));
        assertTrue(shown, shown.matches("(?s).*saved tcvat_draft_edit \\{adjusttype=1, .*tzszh=-30.00, tzsm=Part not deductible, .*rowcode=DG001_100_2024-01_0_0_303&deductamount.*"));
        // the actual-deduction draft of the same diff type moves by the change
        DynamicObject actual = MemoryStore.find(920L);
        assertEquals(0, actual.getBigDecimal("deductamount").compareTo(new BigDecimal("70")));
        assertEquals(0, actual.getBigDecimal("endamount").compareTo(new BigDecimal("30")));
    }

    /**
     * On a draft just fetched by a stored diff rule (account/fetched.json; an accrual draft, draftengine/sjjt.json): the sheet's
     * current amount drills into the 1000 behind it; cut by 300, it stays 700 when the draft is fetched again.
     */
    @Test
    public void currentAmountOfADraftJustFetched() throws Exception {
        String[][] drafts = {{"src/test/resources/account/fetched.json", "nssb", "DG1"}, {"src/test/resources/draftengine/sjjt.json", "sjjt", "VATACCURE1"}};
        for (String[] draft : drafts) {
            HostRunner r = new HostRunner(draft[0]);
            AccountSheetsTest.fetchAndOpen(r, draft[1], draft[2], "tcvat_diff_page");
            drill(r, "entryentity", "currentamount");
            r.act("view", "tcvat_accdetail_list");
            assertEquals(0, r.getView().getModel().getDataEntity().getBigDecimal("sumamount").compareTo(new BigDecimal("1000")));
            r.act("set", "cardadjustamount", "-300.00", "0");
            r.act("set", "cardtzsm", "Part not deductible", "0");
            r.act("do", "save");
            AccountSheetsTest.fetchAndOpen(r, draft[1], draft[2], "tcvat_diff_page");
            assertEquals(0, r.getView().getModel().getEntryEntity("entryentity").get(0).getBigDecimal("currentamount").compareTo(new BigDecimal("700")));
        }
    }
}
