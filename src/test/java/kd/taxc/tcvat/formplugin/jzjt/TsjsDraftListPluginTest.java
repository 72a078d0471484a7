/*
 * Checks the refund calculation draft list on drafts.json: the org filter and period column,
 * making one application from drafts of one org and period, the refusals for mixed periods, drafts
 * already used and more than five rows, and the two links. Each action prints its outcome, which
 * the tests search, while the parameters of the opened forms are read through lastShown.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;

/** Refund calculation drafts make one refund application (src/test/resources/jzjt/drafts.json). */
public class TsjsDraftListPluginTest {
    private HostRunner r;

    @Before
    public void open() throws Exception {
        r = new HostRunner("src/test/resources/jzjt/drafts.json");
        r.act("open", "jzjt_tsjsdg_list");
    }

    private Map<String, Object> lastShown() {
        // Returns the newest form the view opened; get(size - 1) throws IndexOutOfBoundsException
        // when none was opened, so call it only after an action that opens one.
        FormShowParameter shown = r.getView().getShownForms().get(r.getView().getShownForms().size() - 1);
        return shown.getCustomParams();
    }

    @Test
    public void listOffersThePermittedGeneralTaxpayersAndShowsEachDraftsPeriod() throws Exception {
        String listed = r.act("list", "org.name", "billno", "taxperiod");
        assertTrue(listed, listed.contains("filter org.name default: [1]\n"));
        assertTrue(listed, listed.contains("row 853: {org.name=\"Org A\", billno=\"TS03\", taxperiod=\"2024-02-01~2024-02-29\"}"));
        assertFalse(listed, listed.contains("SQB04"));
        // The org F7 offers only org 1, the same org the list filter starts with.
        assertTrue(r.act("filterf7", "org.id", "bos_org").contains("filter f7 org.id offers: [1]"));
    }

    @Test
    public void draftsOfOneOrgAndPeriodMakeAnApplication() throws Exception {
        r.act("select", "billlistap", "851", "852");
        String made = r.act("do", "createsqb");
        assertTrue(made, made.contains("form: bdtaxr_declare_multi_edit (MainNewTabPage)"));
        assertEquals("jzjt_tssqb", lastShown().get("type"));
        assertEquals("1", lastShown().get("orgId"));
        // The draft ids travel as one comma-joined string, in selection order.
        assertEquals("851,852", lastShown().get("draftIds"));
    }

    @Test
    public void mixedPeriodsUsedDraftsAndTooManyRowsAreRefused() throws Exception {
        // Drafts 851 and 853 have different periods.
        r.act("select", "billlistap", "851", "853");
        assertTrue(r.act("do", "createsqb").contains("error: 所选退税计算底稿的所属期不同，请选择同一所属期的底稿。"));
        // Draft 855 already produced application SQB04.
        r.act("select", "billlistap", "855");
        assertTrue(r.act("do", "createsqb").contains("error: 退税计算底稿“TS05”已生成申请表“SQB04”，请勿重复生成。"));
        // Six rows, one over the limit of five: the click is cancelled and no form opens, as the
        // empty list of shown forms confirms.
        r.act("select", "billlistap", "851", "852", "853", "855", "854", "850");
        String many = r.act("click", "btnok");
        assertTrue(many, many.contains("click btnok cancelled") && many.contains("请最多选择5行数据生成申请表。"));
        assertTrue(r.getView().getShownForms().isEmpty());
    }

    @Test
    public void applicationLinkOpensTheApplicationMadeFromTheDraft() throws Exception {
        // Following the application number cancels the list's own link handling and opens
        // application 854 instead, with its draft id passed along.
        assertTrue(r.act("link", "billlistap", "tssqb_billno", "855").contains("link tssqb_billno cancelled"));
        assertEquals("jzjt_tssqb", lastShown().get("type"));
        assertEquals("854", String.valueOf(lastShown().get("sbbid")));
        assertEquals("855", lastShown().get("draftIds"));
        // a draft's own number opens the draft, of its template's type
        r.act("link", "billlistap", "billno", "851");
        // Type and id are joined into one string so that one assertion checks both.
        assertEquals("jzjt_tsjsdg 851", lastShown().get("type") + " " + lastShown().get("id"));
    }
}
