package kd.taxc.tcvat.business.dynamicrow.precision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The precision the host asks of the handler of a template number (TemplateNumberEnum), on
 * src/test/resources/precision/params.json (org 1 sets six split-rate decimals, org 3 an impossible twelve).
 */
public class PrecisionHandlerTest {

    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/precision/params.json");
    }

    /** Cell key → "scale format" of what the page's fetch of cell precision prints, by the handler of the template number. */
    private Map<String, String> precision(String templateNumber, long orgId) throws Exception {
        String printed = r.act("fetch", TemplateNumberEnum.getPrecisionHandler(templateNumber).getClass().getName(),
                "templatenumber=" + templateNumber, "orgid=" + orgId);
        JSONObject cells = JSON.parseObject(printed.substring(printed.indexOf("precision: ") + "precision: ".length()));
        Map<String, String> shown = new TreeMap<>();
        cells.forEach((k, v) -> shown.put(k, ((JSONObject) v).getString("scale") + " " + ((JSONObject) v).getString("format")));
        return shown;
    }

    @Test
    public void draftSplitRatesTakeTheOrgsScale() throws Exception {
        Map<String, String> org1 = precision("nssbdg", 1L);
        assertEquals(2, org1.size());
        assertEquals("6 #0.000000", org1.get("tcvat_jzjt_jxse_summary_1#1#tcvat_jzjt_jxse_summary_splitrate"));
        assertEquals("6 #0.000000", org1.get("tcvat_roll_out_summary_1#1#tcvat_roll_out_summary_splitrate"));
        // not set, or out of range: four places
        assertEquals("4 #0.0000", precision("NSSBDG", 2L).get("tcvat_roll_out_summary_1#1#tcvat_roll_out_summary_splitrate"));
        assertEquals("4 #0.0000", precision("nssbdg", 3L).get("tcvat_jzjt_jxse_summary_1#1#tcvat_jzjt_jxse_summary_splitrate"));
    }

    @Test
    public void hunanAndGuangxiAgriculturalRowsGetSixPlaces() throws Exception {
        Map<String, String> hunan = precision("VAT202601-HUNAN", 1L);
        assertEquals(3, hunan.size());
        assertEquals("6 #0.000000", hunan.get("tcvat_ybnsr_gjncpzjxshd#2#dqxsncpsl"));
        Map<String, String> hngx = precision("vat202206-hngx", 1L);
        assertEquals(2, hngx.size());
        assertEquals("6 #0.000000", hngx.get("tcvat_ybnsr_trccfhdncp#1#hddhsl"));
        assertTrue(precision("VAT202206", 1L).isEmpty());
    }
}
