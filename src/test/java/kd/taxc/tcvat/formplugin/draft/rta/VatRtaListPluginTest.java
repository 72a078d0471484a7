package kd.taxc.tcvat.formplugin.draft.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;

/** J62: the RTA draft list (src/test/resources/declare/declare.json). */
public class VatRtaListPluginTest {

    @Test
    public void listDefaultsToAPermittedGeneralTaxpayerAndLinksTheSelectedDraft() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_rta_query");
        VatRtaListPlugin list = (VatRtaListPlugin) r.getView().getPlugins().get(0);

        FilterColumn org = new FilterColumn("org.name");
        FilterContainerInitEvent init = new FilterContainerInitEvent(r.getView());
        init.getCommonFilterColumns().add(org);
        list.filterContainerInit(new FilterContainerInitArgs(init));
        assertEquals("1", org.getDefaultValues()[0]);

        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(r.getView(), "org.id", "bos_org");
        list.filterContainerBeforeF7Select(f7);
        String orgs = String.valueOf(f7.getQfilters().get(0).getValue());
        assertTrue(orgs, orgs.contains("1") && !orgs.contains("3"));

        assertTrue(r.act("do", "viewsbb").contains("error: 请选择一条数据。"));
        r.act("select", "billlistap", "831");
        r.act("do", "viewsbb");
        ListShowParameter linked = (ListShowParameter) r.getView().getShownForms().get(r.getView().getShownForms().size() - 1);
        assertEquals("tcvat_zzs_declare_list", linked.getBillFormId());
        assertEquals(Collections.singletonList(821L), linked.getListFilterParameter().getQFilters().get(0).getValue());
    }
}
