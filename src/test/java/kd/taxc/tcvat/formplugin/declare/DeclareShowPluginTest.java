/*
 * Opens the filed-return display with an org, a period, a datatype and a return id, then checks
 * which tab pages load and when, what stays hidden, and where print leads, through the runner's
 * text output and the view's visibility map. Each test builds its own HostRunner from a JSON data
 * file, so no state passes between tests.
 */
package kd.taxc.tcvat.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.form.container.Tab;

/** A filed return shown in tabs, and printed, on src/test/resources/declare/declare.json. */
public class DeclareShowPluginTest {

    @Test
    public void filedReturnShowsItsTabsOnceEachAndPrints() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        // Datatype '1' keeps the second and fourth tabs visible, unlike datatype '3' in the last
        // test.
        String opened = r.act("open", "tcvat_declare_show", "orgid='1'", "skssqq='2024-03-01'", "skssqz='2024-03-31'",
                "datatype='1'", "sbbid='11'", "templateType=zzsybnsr");
        assertTrue(opened, opened.contains("form: bdtaxr_declare (InContainer) {"));
        assertTrue(opened, opened.contains("sbbid=11"));
        assertEquals("tabpageap1", ((Tab) r.getView().getControl("tabap")).getCurrentTab());
        assertEquals(Boolean.TRUE, r.getView().getVisible().get("tabpageap2"));

        String tax = r.act("click", "tabpageap2");
        assertTrue(tax, tax.contains("form: tcvat_taxdata_tab (InContainer)"));
        // A second click on the same tab prints no form line, so the tab's page is loaded only on
        // its first click.
        assertFalse(r.act("click", "tabpageap2").contains("form: "));

        String print = r.act("do", "print");
        assertTrue(print, print.contains("form: bdtaxr_declare_print (MainNewTabPage) {"));
        // Print passes on the sbbid and template type the display was opened with.
        assertTrue(print, print.contains("sbbid=11") && print.contains("templateType=zzsybnsr"));
    }

    /** The rules tab of a return shows the rules its draft confirmed, here a roll-out rule made through its form (scenario/month.json). */
    @Test
    public void rulesTabShowsARuleMadeThroughItsForm() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/scenario/month.json");
        // The rule, the draft save and the display share one runner, so the rules tab reads what
        // the two earlier saves stored.
        r.act("open", "tcvat_rule_rollout", "createorg=11");
        r.act("set", "ruletype", "private");
        r.act("set", "org", "11");
        r.act("set", "name", "Exempt use");
        r.act("set", "rollouttype", "631");
        r.act("do", "save");
        r.act("open", "tcvat_draft_page", "orgid=11", "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-03-01");
        r.act("item", "save");
        r.act("open", "tcvat_declare_show", "orgid='11'", "skssqq='2024-03-01'", "skssqz='2024-03-31'", "datatype='1'", "sbbid='1'",
                "templateType=zzsybnsr");
        r.act("click", "tabpageap4");
        // The query view is found by form id through the static openView, and its row 0 holds the
        // rule's name.
        assertEquals("Exempt use", String.valueOf(HostRunner.openView("tcvat_n_rule_query").getModel().getValue("rolloutrulename", 0)));
    }

    @Test
    public void importedReturnHidesTheDraftTabsAndAnUnusableOrgShowsNothing() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_declare_show", "orgid='1'", "skssqq='2024-03-01'", "skssqz='2024-03-31'", "datatype='3'", "sbbid='11'");
        assertEquals(Boolean.FALSE, r.getView().getVisible().get("tabpageap2"));
        assertEquals(Boolean.FALSE, r.getView().getVisible().get("tabpageap4"));

        // With org 9 the open stops at the error and shows no form at all.
        String none = r.act("open", "tcvat_declare_show", "orgid='9'", "skssqq='2024-03-01'", "skssqz='2024-03-31'", "sbbid='11'");
        assertTrue(none, none.contains("error: 组织不存在或尚未启用。"));
        assertFalse(none, none.contains("form: "));
    }
}
