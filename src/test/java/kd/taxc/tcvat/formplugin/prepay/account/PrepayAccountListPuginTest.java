/*
 * Opens the prepay project account list for org 1, March 2024 and project 61, and checks the
 * account row it builds and stores in MemoryStore: the sales amount, the VAT and stamp duty
 * prepaid, the amounts taken from a prepay application, and the links to the fetch details and the
 * application. Each test makes one open call and then expects exactly one stored account. The
 * first test opens a second time and expects nothing to be saved again.
 */
package kd.taxc.tcvat.formplugin.prepay.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The prepay project account sheet, built on opening, with its fetch details and links. */
public class PrepayAccountListPuginTest {
    /**
     * These are the open parameters shared by every test; open appends more after them.
     */
    private static final String PERIOD = "orgid='1' skssqq='2024-03-01' skssqz='2024-03-31' projectid='61'";
    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/prepayacc/account.json");
    }

    private String open(String more) throws Exception {
        // The arguments are joined, trimmed and split on single spaces, so no value may contain a
        // space; open("declareserialno=YJ-1") yields the form id, the four PERIOD words and
        // declareserialno=YJ-1.
        return runner.act("open", (("tcvat_project_accountlist " + PERIOD + " " + more).trim()).split(" "));
    }

    private DynamicObject account() {
        List<DynamicObject> accounts = MemoryStore.rows("tcvat_project_account");
        // Fails unless exactly one account is stored, which is what catches a second account built
        // on reopening.
        assertEquals(1, accounts.size());
        return accounts.get(0);
    }

    private void link(String field) throws Exception {
        // The list row to follow is the stored account's primary key.
        runner.act("link", "billlistap", field, String.valueOf(account().getPkValue()));
    }

    @Test
    public void buildsTheAccountFromTheProjectRulesOnceAndShowsItsFetchDetails() throws Exception {
        assertTrue(open("declareserialno=YJ-1").contains("saved tcvat_project_account"));
        DynamicObject account = account();
        // compareTo ignores scale, so 2180 matches a stored 2180.00.
        assertEquals(0, new BigDecimal("2180").compareTo(account.getBigDecimal("salesamount")));
        // VAT prepaid at 2% of the sales without VAT: 2180 / 1.09 * 2%
        assertEquals(0, new BigDecimal("40.00").compareTo(account.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("prepayamount")));

        // the list shows the account stored for the return
        String listed = runner.act("list", "name", "salesamount", "prepayamount");
        // The sales amount prints as a double (2180.0), while the prepaid amount keeps its two
        // decimals.
        assertTrue(listed, listed.contains("row " + account.getPkValue() + ": {name=\"Bridge\", salesamount=2180.0, prepayamount=40.00}"));

        link("salesamount");
        DynamicObject details = HostRunner.openView("tcvat_pre_accdetail_list").getModel().getDataEntity();
        // The detail list's first entry holds the same 2180 that makes up the account's sales.
        assertEquals(0, new BigDecimal("2180").compareTo(details.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")));

        assertTrue(runner.act("click", "btnfastsetting").contains("form: tcvat_rule_prepay"));

        // opened again for the same return, the account is kept as it is
        assertFalse(open("declareserialno=YJ-1").contains("saved tcvat_project_account"));
    }

    @Test
    public void stampDutyOnTheSalesWithVatIsPaidInFull() throws Exception {
        // The project row is changed in the store before the open, so the account is built with
        // stamp duty switched on.
        DynamicObject project = MemoryStore.rows("tcvat_prepay_project_info").get(0);
        project.set("yhs", "true");
        project.set("yhstaxbasis", "1");
        project.set("yhsratio", new BigDecimal("0.03"));
        open("declareserialno=YJ-3");
        // 2180 * 0.03%, both prepaid and actually paid
        DynamicObject yhs = account().getDynamicObjectCollection("entryentity").get(1);
        // 2180 × 0.03% = 0.654, which shows as 0.65; comparing text also checks the scale of two.
        assertEquals("0.65 0.65", yhs.getBigDecimal("prepayamount") + " " + yhs.getBigDecimal("actualtaxamount"));
    }

    @Test
    public void takesTheAmountsOfAPrepayApplicationAndLinksToIt() throws Exception {
        open("declareserialno=YJ-2 applyid='81'");
        DynamicObject account = account();
        assertEquals("APP-1", account.getString("applicationno"));
        // The application's 20.00 replaces the 40.00 the rules would give.
        assertEquals(0, new BigDecimal("20.00").compareTo(account.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("prepayamount")));

        link("applicationno");
        // This is the first form shown in the test, a bill form opened on application 81.
        BillShowParameter shown = (BillShowParameter) runner.getView().getShownForms().get(0);
        assertEquals("tcvat_prepay_application", shown.getFormId());
        assertEquals(81L, shown.getPkId());
    }
}
