package kd.taxc.tcvat.formplugin.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.form.control.events.TreeNodeEvent;

/** J85: invoice menus of the app home are guarded when the invoice service is absent (src/test/resources/apphome/menus.json). */
public class TcvatBizAppHomePluginTest {

    @Test
    public void invoiceMenusNeedTheInvoiceServiceOthersOpen() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/apphome/menus.json");
        r.act("open", "tcvat_apphome", "appid=tcvat");
        TcvatBizAppHomePlugin home = (TcvatBizAppHomePlugin) r.getView().getPlugins().get(0);

        home.treeMenuClick(new TreeNodeEvent(r.getView(), "m1"));
        assertEquals("tip: 系统缺少发票补丁包，请先部署发票云补丁包。", r.getView().getShown().get(0));
        assertTrue(r.getView().getShownForms().isEmpty());

        home.treeMenuClick(new TreeNodeEvent(r.getView(), "m2"));
        home.treeMenuClick(new TreeNodeEvent(r.getView(), "m3"));
        assertEquals(2, r.getView().getShownForms().size());
        assertEquals("sim_vatinvoice_output_sig", r.getView().getShownForms().get(0).getFormId());
        assertEquals("tcvat_zzs_declare_list", r.getView().getShownForms().get(1).getFormId());
    }
}
