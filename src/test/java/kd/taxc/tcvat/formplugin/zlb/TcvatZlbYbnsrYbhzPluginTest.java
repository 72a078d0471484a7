package kd.taxc.tcvat.formplugin.zlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;

/** J44: the group summary table with its tabs and risk panel, on src/test/resources/zlb/ybhz.json. */
public class TcvatZlbYbnsrYbhzPluginTest {

    @Test
    public void groupSummaryOpensItsTabKeepsRiskItemsAndSplitsTheTax() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/zlb/ybhz.json");
        String opened = r.act("open", "tcvat_zlb_zzsybnsr_hzyb", "orgid=5", "skssqq=2024-03-01", "skssqz=2024-03-31",
                "taxPayerType=zzsybnsr_ybhz", "draftpurpose=nssb", "draftId=430", "templatetype=draft_zzsybnsr_ybhz");
        DevFormView view = r.getView();
        assertTrue(opened, opened.contains("form: tcvat_ybhz_tax_claculate (InContainer)"));
        assertEquals(Boolean.FALSE, view.getVisible().get("taxapportiontable"));

        @SuppressWarnings("unchecked")
        Map<String, Object> panel = (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getData();
        assertEquals("0", panel.get("haslicense"));
        List<?> tctrc = (List<?>) panel.get("tctrcwarning");
        assertEquals(1, tctrc.size());

        Map<String, String> cells = new HashMap<>();
        cells.put("tcvat_zlb_zzsybnsr_ybhz#5#ybxm", "1000");
        cells.put("tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "100");
        CacheUtils.getInstance().setDataAndOrginalResult(view.getPageCache(), cells);
        ((TcvatZlbYbnsrYbhzPlugin) view.getPlugins().get(0)).clientCallBack(new ClientCallBackEvent(view, "refresh"));
        assertEquals("10.00%", view.getModel().getValue("sfl"));
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) view.getModel().getValue("zjg")));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) view.getModel().getValue("fzjg")));

        // the risk panel's link to a risk-check result
        ((TcvatZlbYbnsrYbhzPlugin) view.getPlugins().get(0)).customEvent(
                new CustomEventArgs(view, "jumptotctrcrisk", "{\"data\":\"431\"}"));
        assertEquals("431", view.getShownForms().get(view.getShownForms().size() - 1).getCustomParams().get("id"));
    }
}
