package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.bos.dataentity.serialization.SerializationUtils;

/** J25: the rule-fetch detail of a template-draft cell opens as a modal dialog (src/test/resources/declare/declare.json). */
public class TcvatRuleFetchDetailFormPluginTest {

    private static JSONObject link(String entryname, String fieldname) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setBillNo("VATDRAFT01");
        Map<String, String> business = new HashMap<>();
        business.put("draftpurpose", "nssb");
        business.put("taxpayertype", "zzsybnsr");
        business.put("orgid", "1");
        business.put("skssqq", "2024-03-01");
        business.put("skssqz", "2024-03-31");
        JSONObject link = new JSONObject();
        link.put("taxperiod", "2024-03");
        link.put("ruleid", "301");
        link.put("fieldname", fieldname);
        link.put("entryname", entryname);
        link.put("cellvalue", "100.00");
        link.put("operation", "edit");
        link.put("serialno", "S1");
        link.put("description", "341");
        link.put("declareRequestData", SerializationUtils.toJsonString(request));
        link.put("businessParams", business);
        return link;
    }

    @Test
    public void cellDetailOpensWithTheRuleAndItsDetailTable() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_declare_page", "orgid=1");
        DevFormView page = r.getView();
        TcvatRuleFetchDetailFormPlugin detail = new TcvatRuleFetchDetailFormPlugin();

        detail.showDetailDialog("tcvat_account_summary#1#specialinvoiceamount", link("income", "specialinvoiceamount"), page, page.getPlugins().get(0));
        List<FormShowParameter> shown = page.getShownForms();
        FormShowParameter income = shown.get(shown.size() - 1);
        assertEquals("tcvat_income_invoice_tab", income.getFormId());
        assertEquals(ShowType.Modal, income.getOpenStyle().getShowType());
        assertEquals("cell_click_popup", income.getCloseCallBack().getActionId());
        Map<String, Object> p = income.getCustomParams();
        assertEquals("0", p.get("datastatus"));
        assertEquals("true", p.get("invoiceseqs"));
        assertEquals("VATDRAFT01_1_2024-03_0_null_301&", p.get("uniquekeyprefix"));
        assertEquals("100.00", p.get("amount"));

        detail.showDetailDialog("tcvat_deduction_summary#1#amount", link("deduction", "amount"), page, page.getPlugins().get(0));
        Map<String, Object> d = shown.get(shown.size() - 1).getCustomParams();
        assertEquals("Special invoice deduction", d.get("description"));
        assertEquals("VATDRAFT01_1_2024-03_0_null_341&", d.get("uniquekeyprefix"));
    }
}
