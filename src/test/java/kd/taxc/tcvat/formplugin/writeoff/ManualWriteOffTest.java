package kd.taxc.tcvat.formplugin.writeoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.devhost.HostRunner;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;

/** J81: totals of the manual write-off screens (output and input) and the jump to the comparison. */
public class ManualWriteOffTest {
    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/j81/writeoff.json");
    }

    /** A write-off type that keeps the bills of the tax org field given (org 1), with its unwritten-off amount field. */
    private static WfTypeDto wfType(String bill, String orgField, String unwrittenField) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(6L, "tctb_wf_type");
        DynamicObject entry = new DynamicObject(new DynamicObjectType("wfbillentry"));
        DynamicObject billType = new DynamicObject(new DynamicObjectType("wfbill"));
        billType.set("number", bill);
        entry.set("wfbill", billType);
        entry.set("filterconditiondesc_tag", "{\"filterCondition\":{\"FilterRow\":[{\"FieldName\":\"" + orgField
                + "\",\"CompareType\":\"105\",\"Value\":[{\"Value\":\"1\"}]}]}}");
        DynamicObject field = new DynamicObject(new DynamicObjectType("wffieldentry"));
        field.set("wffieldtype", "unwriteoff");
        field.set("wffieldkey", unwrittenField);
        kd.bos.dataentity.entity.DynamicObjectCollection fields = new kd.bos.dataentity.entity.DynamicObjectCollection();
        fields.add(field);
        entry.set("wffieldentry", fields);
        return new WfTypeDto(type, entry);
    }

    private static ListSelectedRowCollection rows(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    private Object panel(String key) {
        return runner.getView().getControlMetadata().get(key).get("text");
    }

    @Test
    public void outputTotalsFollowTheSelectionAndCompareOpensTheComparison() throws Exception {
        runner.act("open", "tcvat_out_manual_wf");
        TcvatOutManualWfPlugin plugin = (TcvatOutManualWfPlugin) runner.getView().getPlugins().get(0);
        WfTypeDto type = wfType("sim_vatinvoice", "taxorg", "nowriteoffamt");

        // nothing selected: every invoice the write-off type keeps
        plugin.afterSelectRowCalc("sim_vatinvoice", rows(), type, null);
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) runner.getView().getModel().getValue("sumamount2")));
        assertEquals("销项发票（2）", panel("bill_flexpanelap2"));
        plugin.afterSelectRowCalc("sim_vatinvoice", rows(31), type, null);
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) runner.getView().getModel().getValue("sumamount2")));
        assertEquals("销项发票（1）", panel("bill_flexpanelap2"));

        runner.act("set", "orgs", "1");
        runner.act("set", "wfscene", "5");
        String compare = runner.act("do", "compare");
        assertTrue(compare, compare.contains("form: tcvat_acc_inv_comp") && compare.contains("orgid=1")
                && compare.contains("wfscene=5") && compare.contains("fromwf=1"));
    }

    @Test
    public void inputTotalsCountUnwrittenTaxAndTheDoneDialogLeadsToTheComparison() throws Exception {
        runner.act("open", "tcvat_in_manual_wf");
        TcvatInManualWfPlugin plugin = (TcvatInManualWfPlugin) runner.getView().getPlugins().get(0);
        WfTypeDto type = wfType("rim_invoice", "tax_org", null);

        // unwritten tax = total tax - written-off tax (none counts as 0): 10 + 9
        plugin.afterSelectRowCalc("rim_invoice", rows(), type, null);
        assertEquals(0, new BigDecimal("19").compareTo((BigDecimal) runner.getView().getModel().getValue("sumamount2")));
        assertEquals("进项发票（2）", panel("bill_flexpanelap2"));
        plugin.afterSelectRowCalc("rim_invoice", rows(41), type, null);
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) runner.getView().getModel().getValue("sumamount2")));

        assertTrue(runner.act("confirm", "wholeWfSuccessCall", "Yes").contains("form: tcvat_in_accinv_comp"));
    }
}
