/*
 * Drives the app home through the host runner and clicks three menus in turn: m1 answers with a
 * tip and opens no form, while m2 and m3 each open one form, kept in click order in the view's
 * shown-form list.
 */
package kd.taxc.tcvat.formplugin.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** Invoice menus of the app home are guarded when the invoice service is absent (src/test/resources/apphome/menus.json). */
public class TcvatBizAppHomePluginTest {

    @Test
    public void invoiceMenusNeedTheInvoiceServiceOthersOpen() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/apphome/menus.json");
        r.act("open", "tcvat_apphome", "appid=tcvat");
        String shown = r.act("menu", "m1");
        assertTrue(shown, shown.contains("tip: 系统缺少发票补丁包，请先部署发票云补丁包。"));
        // The empty shown-form list proves that m1 showed its tip without opening anything.
        assertTrue(r.getView().getShownForms().isEmpty());

        r.act("menu", "m2");
        r.act("menu", "m3");
        assertEquals(2, r.getView().getShownForms().size());
        assertEquals("sim_vatinvoice_output_sig", r.getView().getShownForms().get(0).getFormId());
        assertEquals("tcvat_zzs_declare_list", r.getView().getShownForms().get(1).getFormId());
    }
}
