package kd.taxc.tcvat.business.dynamicrow.precision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * J57: the precision the host asks of the handler of a template number (TemplateNumberEnum), on
 * src/test/resources/j57/params.json (org 1 sets six split-rate decimals, org 3 an impossible twelve).
 */
public class PrecisionHandlerTest {

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/j57/params.json");
    }

    /** Cell key → "scale format" of what the handler of the template number gives. */
    private static Map<String, String> precision(String templateNumber, long orgId) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setTemplateNumber(templateNumber);
        request.setOrgId(orgId);
        Map<String, String> shown = new TreeMap<>();
        for (Map.Entry<String, EntityField> e : TemplateNumberEnum.getPrecisionHandler(templateNumber).handle(request).entrySet()) {
            shown.put(e.getKey(), e.getValue().getScale() + " " + e.getValue().getFormat());
        }
        return shown;
    }

    @Test
    public void draftSplitRatesTakeTheOrgsScale() {
        Map<String, String> org1 = precision("nssbdg", 1L);
        assertEquals(2, org1.size());
        assertEquals("6 #0.000000", org1.get("tcvat_jzjt_jxse_summary_1#1#tcvat_jzjt_jxse_summary_splitrate"));
        assertEquals("6 #0.000000", org1.get("tcvat_roll_out_summary_1#1#tcvat_roll_out_summary_splitrate"));
        // not set, or out of range: four places
        assertEquals("4 #0.0000", precision("NSSBDG", 2L).get("tcvat_roll_out_summary_1#1#tcvat_roll_out_summary_splitrate"));
        assertEquals("4 #0.0000", precision("nssbdg", 3L).get("tcvat_jzjt_jxse_summary_1#1#tcvat_jzjt_jxse_summary_splitrate"));
    }

    @Test
    public void hunanAndGuangxiAgriculturalRowsGetSixPlaces() {
        Map<String, String> hunan = precision("VAT202601-HUNAN", 1L);
        assertEquals(3, hunan.size());
        assertEquals("6 #0.000000", hunan.get("tcvat_ybnsr_gjncpzjxshd#2#dqxsncpsl"));
        Map<String, String> hngx = precision("vat202206-hngx", 1L);
        assertEquals(2, hngx.size());
        assertEquals("6 #0.000000", hngx.get("tcvat_ybnsr_trccfhdncp#1#hddhsl"));
        assertTrue(precision("VAT202206", 1L).isEmpty());
        assertNull(TemplateNumberEnum.getPrecisionHandler("VAT199901"));
    }
}
