/*
 * Opens the rule-check page with the invalid income rows passed as JSON parameters, checks that
 * they land in their grid with the columns and panels shown or hidden, then clicks goconfig, which
 * returns a value and closes the page. A separate step feeds that value to the draft wizard's
 * close handler, which opens the rule tree for the org.
 */
package kd.taxc.tcvat.formplugin.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;

/** The income rows with an invalid rate or method, shown before step 3, and the way back to the wizard. */
public class IncomeRuleCheckPluginTest {

    @Test
    public void invalidRowsShowInTheirGridsAndGoconfigReturnsToTheWizard() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draft/draft.json");
        // invalidSpecial fills entryentity11 row by row and invalidOther is empty; with
        // isFwdHszzFlag true and isFwdYwwdFlag false, accountorg11 shows and bizdimension11 stays
        // hidden below.
        String shown = r.act("open", "tcvat_income_rule_check", "orgid='1'", "taxPayerType=zzsybnsr", "invalidSpecial=[{'rowno': '1',"
                + " 'description': 'Sales', 'taxrate': '0.13', 'taxmethod': '1', 'specialinvoiceamount': 100, 'specialtaxamount': 13,"
                + " 'accountorg': 'Org A', 'taxperiod': '2024-03'}]", "invalidOther=[]", "isFwdHszzFlag=true", "isFwdYwwdFlag=false");
        assertTrue(shown, shown.contains("entryentity11[0]: ") && shown.contains("description11=Sales"));
        DevFormView view = r.getView();

        assertEquals(1, view.getModel().getEntryRowCount("entryentity11"));
        assertEquals("Sales", view.getModel().getValue("description11", 0));
        assertEquals("Org A", view.getModel().getValue("accountorg11", 0));
        assertEquals(Boolean.FALSE, view.getVisible().get("advconap"));
        assertEquals(Boolean.FALSE, view.getVisible().get("advconap1"));
        assertEquals(Boolean.TRUE, view.getVisible().get("accountorg11"));
        assertEquals(Boolean.FALSE, view.getVisible().get("bizdimension11"));

        shown = r.act("click", "goconfig");
        assertTrue(shown, shown.contains("returned: {goconfig=true}"));
        assertTrue(view.isClosed());

        // the wizard hears the check page close with that answer
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        // closed plays the check page closing under its form id with that value, and the wizard
        // answers by opening the org's rule tree.
        shown = r.act("closed", "tcvat_ybnsr_check_rule", "{'goconfig': 'true'}");
        assertTrue(shown, shown.contains("form: bos_templatetreelist (MainNewTabPage) {parent=1874049518841207808, orgid=1}"));
    }
}
