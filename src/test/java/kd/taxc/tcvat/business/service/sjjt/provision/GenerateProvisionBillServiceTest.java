package kd.taxc.tcvat.business.service.sjjt.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;
import kd.bos.logging.LogFactory;

/**
 * Provision bills from accrual drafts, called as the draft list calls it, on
 * src/test/resources/provision/drafts.json. The bills are made by the tax base application's provision
 * service (tctb), which answers with the bill made for each draft.
 */
public class GenerateProvisionBillServiceTest {

    private static String logged(String prefix) {
        for (String line : LogFactory.infoLines()) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    @Test
    public void eachDraftsRuleAmountIsSentForABillAndTheDraftsWithABillAreDone() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/provision/drafts.json");
        LogFactory.infoLines().clear();
        String printed = runner.act("call", GenerateProvisionBillService.class.getName() + ".generateProvisionBill", "[11,12,13]");
        // the two drafts with an amount are done, none failed
        assertEquals("returned: {false:{},true:{11:\"\",12:\"\"}}", printed.split("\n")[1]);

        JSONArray request = JSON.parseArray(logged("GenerateProvisionBillService: ybnsr createTaxprovision params:2_"));
        Map<String, String> bills = new TreeMap<>();
        for (int i = 0; i < request.size(); i++) {
            JSONObject bill = request.getJSONObject(i);
            bills.put(bill.getString("entitynumber"), bill.getString("taxorg") + " " + bill.getString("provistonitem") + " "
                    + bill.getString("taxtype") + " " + bill.getString("total") + " " + bill.getString("sourcedrafttype"));
        }
        // JT1: row 1 less row 2; JT2: row 1 alone; JT3 comes to 0 and its rule makes no bill for nothing
        assertEquals("{JT1=2 31 1 800 sjjt, JT2=3 31 1 500.5 sjjt}", bills.toString());
        // a bill for each: source draft number to bill number
        String result = logged("GenerateProvisionBillService: ybnsr createTaxprovision result:");
        assertTrue(result, result.startsWith("{\"code\":200,") && result.contains("{\"JT1\":\"JTD0000") && result.contains("{\"JT2\":\"JTD0000"));
    }
}
