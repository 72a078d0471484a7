/*
 * Drives the RTA draft list on declare.json: its default org filter, the org F7, and the viewsbb
 * link for a selected row. It also covers delete, submit and the bill-number hyperlink. Each
 * action acts on the rows ticked in billlistap at that moment, so the select calls set up the next
 * action.
 */
package kd.taxc.tcvat.formplugin.draft.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;

/** The RTA draft list (src/test/resources/declare/declare.json). */
public class VatRtaListPluginTest {

    @Test
    public void listDefaultsToAPermittedGeneralTaxpayerAndLinksTheSelectedDraft() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_rta_query");
        String listed = r.act("list", "org.name", "billno");
        // The org filter defaults to org 1. That default hides row 832, which belongs to org 2.
        assertTrue(listed, listed.contains("filter org.name default: [1]"));
        // the default filters the list: org 2's draft is not shown until the user picks that org
        assertTrue(listed, listed.contains("row 831: ") && !listed.contains("row 832: "));
        r.act("filter", "org.id", "2");
        assertTrue(r.act("list", "org.name", "billno").contains("row 832: "));

        String orgs = r.act("filterf7", "org.id", "bos_org");
        assertTrue(orgs, orgs.contains("filter f7 org.id offers: [1, 2, 5]"));

        // viewsbb with nothing ticked prints the select-one-row error.
        assertTrue(r.act("do", "viewsbb").contains("error: 请选择一条数据。"));
        r.act("select", "billlistap", "831");
        r.act("do", "viewsbb");
        ListShowParameter linked = (ListShowParameter) r.getView().getShownForms().get(r.getView().getShownForms().size() - 1);
        assertEquals("tcvat_zzs_declare_list", linked.getBillFormId());
        // Draft 831 links to declaration 821, given as a one-element list in the first QFilter.
        assertEquals(Collections.singletonList(821L), linked.getListFilterParameter().getQFilters().get(0).getValue());
        // deleted from the list, the ticked draft is removed
        r.act("select", "billlistap", "832");
        // Only the ticked row 832 is deleted. Row 831 is ticked again before submit.
        assertTrue(r.act("do", "delete").contains("deleted tpo_declare_main_tsd 832"));
        r.act("select", "billlistap", "831");
        // submitted from the list, the ticked draft is submitted
        String submitted = r.act("do", "submit");
        // Submit saves row 831 with billstatus B.
        assertTrue(submitted, submitted.contains("saved tpo_declare_main_tsd {id=831,") && submitted.contains("billstatus=B"));
        // a draft's number opens the draft
        String opened = r.act("link", "billlistap", "billno", "831");
        // The bill-number link opens bdtaxr_declare_multi_edit in a new main tab with templatetype
        // VAT_RTA and id 831.
        assertTrue(opened, opened.contains("form: bdtaxr_declare_multi_edit (MainNewTabPage) {templatetype=VAT_RTA,") && opened.contains(" id=831,"));
    }
}
