package kd.taxc.tcvat.formplugin.draft.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

/** J61: the VAT RTA draft (accrual vs return vs payment) and its links, on src/test/resources/declare/declare.json. */
public class VatRtaEditMultiPluginTest {

    private static String linked(DevFormView view) {
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        return list.getBillFormId() + " " + list.getListFilterParameter().getQFilters().get(0).getValue();
    }

    @Test
    public void rtaDraftOpensForThePeriodAndLinksItsAccrualReturnAndPayment() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_rta_edit");
        String period = r.act("set", "skssqq", "2024-03-05");
        assertTrue(period, period.contains("form: bdtaxr_declare_multi (InContainer)"));
        assertTrue(period, period.contains("\"skssqq\":\"2024-03-01\",\"skssqz\":\"2024-03-31\",\"templateNumber\":\"VAT_RTA\""));
        DevFormView view = r.getView();

        r.act("do", "viewjtdraft");
        assertEquals("tcvat_sjjt_draft_query [823]", linked(view));
        r.act("do", "viewsbb");
        assertEquals("tcvat_zzs_declare_list [821]", linked(view));
        r.act("do", "viewsjjnd");
        assertEquals("bdtaxr_pay_record [822]", linked(view));

        // only general taxpayers are offered as the org
        BeforeF7SelectEvent f7 = new BeforeF7SelectEvent(view.getControl("org"), new DynamicProperty("org"), 0, new FormShowParameter());
        ((VatRtaEditMultiPlugin) view.getPlugins().get(0)).beforeF7Select(f7);
        Object orgs = f7.getCustomQFilters().get(0).getValue();
        assertTrue(String.valueOf(orgs), orgs.toString().contains("1") && !orgs.toString().contains("3"));
    }

    @Test
    public void nothingToLinkSaysSo() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_rta_edit");
        r.act("set", "skssqq", "2024-02-01");
        String none = r.act("do", "viewsbb");
        assertTrue(none, none.contains("error: 查无数据。"));
        assertTrue(r.getView().getShownForms().stream().noneMatch(f -> "bos_list".equals(f.getFormId())));
    }
}
