package kd.taxc.tcvat.formplugin.zlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J43: the general taxpayer's summary table, step 3 of the draft wizard, on src/test/resources/draft/draft.json. */
public class TcvatZlbYbnsrPluginTest {
    private HostRunner r;
    /** What step 3 showed. */
    private String shown;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/draft/draft.json");
    }

    /** The wizard for the period, moved to step 3 as when its second-step task has ended; returns the summary page. */
    private DevFormView stepThree(String form, String org, String purpose, String date) throws Exception {
        r.act("open", form, "orgid=" + org, "draftpurpose=" + purpose);
        r.act("set", "skssqq", date);
        shown = r.act("taskend", "runEngineBeforeNextStep");
        return (DevFormView) r.getView().getView(r.getView().getPageCache().get("zlbpageid"));
    }

    /** The user edits the report's cells ("KEY", "VALUE", ...); the page calls the summary table back with "refresh". */
    private void figures(DevFormView zlb, String... cells) throws Exception {
        String draft = r.getView().getFormShowParameter().getFormId();
        r.act("view", "bdtaxr_declare_old");
        for (int i = 0; i < cells.length; i += 2) {
            r.act("cell", cells[i], cells[i + 1]);
        }
        r.act("view", zlb.getFormShowParameter().getFormId());
        r.act("callback", "refresh");
        r.act("view", draft);
    }

    @Test
    public void summaryTableEmbedsTheReportAndTheMultiDimensionTableAndShowsTotals() throws Exception {
        DevFormView zlb = stepThree("tcvat_draft_page", "1", "nssb", "2024-02-01");
        assertEquals("tcvat_zlb_zzsybnsr", zlb.getFormShowParameter().getFormId());
        assertTrue(shown, shown.contains("form: bdtaxr_declare_old (InContainer) {ParentCache=true"));
        assertTrue(shown, shown.contains("needwarn=true"));
        // the draft has an accrual plan: its multi-dimension table opens too
        assertTrue(shown, shown.contains("form: bdtaxr_declare_multi (InContainer) {declareRequestData="));
        assertTrue(shown, shown.contains("\"templateType\":\"draft_zzsybnsr_multi\"") && shown.contains("\"refresh\":true"));
        assertEquals(Boolean.TRUE, zlb.getVisible().get("dimensionform"));
        // both tabs' reports are open already: selecting the tabs opens nothing again
        r.act("view", "tcvat_zlb_zzsybnsr");
        assertFalse(r.act("tab", "tabap", "dimensionform").contains("form: "));
        assertFalse(r.act("tab", "tabap", "taxamountcalc").contains("form: "));
        r.act("view", "tcvat_draft_page");

        figures(zlb, "tcvat_zlb_ybnsr#5#ybxm", "900", "tcvat_zlb_ybnsr#5#jzjtxm", "100", "tcvat_zlb_ybnsr#4#ybxm", "200",
                "tcvat_zlb_ybnsr#29#ybxm", "40");
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) zlb.getModel().getValue("xsehj")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) zlb.getModel().getValue("ynse")));
        // burden rate: tax due over sales less exempt sales
        assertEquals("5.00%", zlb.getModel().getValue("sfl"));

        // the draft saved: the summary report is stored with the figures shown
        String saved = r.act("item", "save");
        assertTrue(saved, saved.contains("saved tcvat_nsrxx {org=1, type=draft_zzsybnsr, "));
        assertTrue(saved, saved.contains("ewblxh=29, ybxm=40"));
    }

    @Test
    public void accrualSummaryStoresTheAccruedTaxOnItsDraft() throws Exception {
        DevFormView zlb = stepThree("tcvat_draft_page_sjjt", "2", "sjjt", "2024-02-01");
        assertEquals(Boolean.FALSE, zlb.getVisible().get("dimensionform"));
        figures(zlb, "tcvat_zlb_ybnsr#34#ybxm", "30", "tcvat_zlb_ybnsr#42#ybxm", "5");
        BigDecimal stored = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "jtynsesum",
                new QFilter[]{new QFilter("id", "=", 420L)}).getBigDecimal("jtynsesum");
        assertEquals(0, new BigDecimal("35").compareTo(stored));
    }
}
