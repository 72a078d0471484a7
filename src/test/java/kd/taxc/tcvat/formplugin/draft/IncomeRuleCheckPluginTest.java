package kd.taxc.tcvat.formplugin.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.form.events.ClosedCallBackEvent;

/** J22: the income rows with an invalid rate or method, shown before step 3, and the way back to the wizard. */
public class IncomeRuleCheckPluginTest {

    @Test
    public void invalidRowsShowInTheirGridsAndGoconfigReturnsToTheWizard() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draft/draft.json");
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "1");
        params.put("taxPayerType", "zzsybnsr");
        params.put("invalidSpecial", JSON.parseArray("[{\"rowno\":\"1\",\"description\":\"Sales\",\"taxrate\":\"0.13\",\"taxmethod\":\"1\","
                + "\"specialinvoiceamount\":100,\"specialtaxamount\":13,\"accountorg\":\"Org A\",\"taxperiod\":\"2024-03\"}]"));
        params.put("invalidOther", JSON.parseArray("[]"));
        params.put("isFwdHszzFlag", true);
        params.put("isFwdYwwdFlag", false);
        r.open("tcvat_income_rule_check", params);
        DevFormView view = r.getView();

        assertEquals(1, view.getModel().getEntryRowCount("entryentity11"));
        assertEquals("Sales", view.getModel().getValue("description11", 0));
        assertEquals("Org A", view.getModel().getValue("accountorg11", 0));
        assertEquals(Boolean.FALSE, view.getVisible().get("advconap"));
        assertEquals(Boolean.FALSE, view.getVisible().get("advconap1"));
        assertEquals(Boolean.TRUE, view.getVisible().get("accountorg11"));
        assertEquals(Boolean.FALSE, view.getVisible().get("bizdimension11"));

        r.act("click", "goconfig");
        assertEquals(Collections.singletonMap("goconfig", "true"), view.getReturnedData());
        assertTrue(view.isClosed());

        // the wizard hears the check page close with that answer
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        TcvatDraftPlugin wizard = (TcvatDraftPlugin) r.getView().getPlugins().get(0);
        wizard.closedCallBack(new ClosedCallBackEvent(r.getView(), "tcvat_ybnsr_check_rule", view.getReturnedData()));
        String shown = String.join("\n", r.getView().getShown());
        assertTrue(shown, shown.contains("form: bos_templatetreelist (MainNewTabPage) {parent=1874049518841207808, orgid=1}"));
    }
}
