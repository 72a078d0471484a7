package kd.taxc.tcvat.formplugin.zlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;

/**
 * The group summary table with its tabs and risk panel, on src/test/resources/zlb/ybhz.json; refreshed, on the
 * group draft of src/test/resources/draftengine/ybhz.json.
 */
public class TcvatZlbYbnsrYbhzPluginTest {

    @Test
    public void groupSummaryOpensItsTabKeepsRiskItemsAndSplitsTheTax() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/zlb/ybhz.json");
        String opened = r.act("open", "tcvat_zlb_zzsybnsr_hzyb", "orgid='5'", "skssqq='2024-03-01'", "skssqz='2024-03-31'",
                "taxPayerType=zzsybnsr_ybhz", "draftpurpose=nssb", "draftId='430'", "templatetype=draft_zzsybnsr_ybhz");
        DevFormView view = r.getView();
        assertTrue(opened, opened.contains("form: tcvat_ybhz_tax_claculate (InContainer)"));
        // the risk panel's data prints with the licence refusal
        assertTrue(opened, opened.matches("(?s).*\ndata: customcontrolap=\\{.*\"haslicense\":\"0\".*"));
        assertEquals(Boolean.FALSE, view.getVisible().get("taxapportiontable"));
        // a tab opens its sheet once; selected again, the sheet opened is shown again
        String assign = r.act("tab", "tabap", "taxassigntable");
        assertTrue(assign, assign.contains("form: tcvat_ybhz_tax_assign (InContainer) {orgid=5, org=5, "));
        assertFalse(r.act("tab", "tabap", "taxassigntable").contains("form: "));
        // the surcharge allocation tab opens its page, which opens the group's allocation report of the period
        String fjsf = r.act("tab", "tabap", "fjsfassigntable");
        assertTrue(fjsf, fjsf.contains("[tcvat_fjsffp_declare] form: bdtaxr_declare_multi (InContainer) {declareRequestData="));
        assertTrue(fjsf, fjsf.contains("\"templateNumber\":\"draft_zzsybnsr_ybhz_fjsffp\"") && fjsf.contains("\"skssqq\":\"2024-03-01\""));

        @SuppressWarnings("unchecked")
        Map<String, Object> panel = (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getData();
        assertEquals("0", panel.get("haslicense"));
        List<?> tctrc = (List<?>) panel.get("tctrcwarning");
        assertEquals(1, tctrc.size());

        // the user edits the summary's cells; the page calls back with "refresh"
        r.act("cell", "tcvat_zlb_zzsybnsr_ybhz#5#ybxm", "1000");
        r.act("cell", "tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "100");
        r.act("callback", "refresh");
        assertEquals("10.00%", view.getModel().getValue("sfl"));
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) view.getModel().getValue("zjg")));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) view.getModel().getValue("fzjg")));

        // the risk panel's link to a risk-check result
        r.act("custom", "customcontrolap", "jumptotctrcrisk", "{\"data\":\"431\"}");
        assertEquals("431", view.getShownForms().get(view.getShownForms().size() - 1).getCustomParams().get("id"));
    }

    @Test
    public void refreshedSummaryRecalculatesTheGroupDraftAndSplitsItsTaxOverTheOrgs() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draftengine/ybhz.json");
        r.act("task", TcvatDraftEngineCalcTask.class.getName(), "orgid=1004", "orgname=Head D", "startdate=2024-01-01",
                "enddate=2024-01-31", "taxpayertype=zzsybnsr_ybhz", "draftpurpose=nssb", "draftnumber=DG4", "datastatus=1", "planid=601");
        // the head org's draft wizard, the root page the table opens under: it keeps the org's taxpayer type
        r.act("open", "tcvat_draft_page", "orgid='1004'", "draftpurpose=nssb");
        String root = r.getView().getPageId();
        r.act("open", "tcvat_zlb_zzsybnsr_hzyb", "rootPageId=" + root, "orgid='1004'", "skssqq='2024-01-01'", "skssqz='2024-01-31'",
                "taxPayerType=zzsybnsr_ybhz", "draftpurpose=nssb", "templatetype=draft_zzsybnsr_ybhz", "refresh='true'");

        // the overview's row 31 (output 700 - input 160), and the payable tax split: the head's goods, the branch's services
        DynamicObject row31 = QueryServiceHelper.queryOne("tcvat_zlb_zzsybnsr_ybhz", "ybxm",
                new QFilter[]{new QFilter("sbbid", "=", 850L), new QFilter("ewblxh", "=", "31")});
        assertEquals("540", row31.getBigDecimal("ybxm").stripTrailingZeros().toPlainString());
        Map<String, String> split = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tcvat_ybhz_zlb_jgfpb", "suborg,fpse,ysfwfpse", new QFilter[]{new QFilter("org", "=", 1004L)})) {
            split.put(row.getString("suborg"), row.getBigDecimal("fpse").toPlainString() + "/" + row.getBigDecimal("ysfwfpse").toPlainString());
        }
        assertEquals("{1004=401.14/0.00, 1005=0.00/138.86}", split.toString());
    }
}
