package kd.taxc.tcvat.formplugin.account.wfrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.HostRunner;
import kd.bos.entity.datamodel.IDataModel;

/** Entering manual write-off records (output side), and the input side up to its licence check. */
public class WfRecordManualEditTest {
    private static final String DATA = "src/test/resources/account/wfrecord.json";

    /**
     * A query needs the org; the record form then lists the org's vouchers (entry_a) and invoice lines (entry_b) of the
     * range through the plugin's filters, with je_a (debit + credit) and je_b (the line's amount).
     */
    @Test
    public void outputRecords() throws Exception {
        HostRunner r = new HostRunner(DATA);
        r.act("open", "tcvat_wfrecord_out");
        String shown = r.act("do", "query");
        assertTrue(shown, shown.contains("error: 请选择查询的税务组织。"));
        assertTrue(shown, shown.contains("operation query cancelled"));
        // the org picker offers the permitted taxpayers only (not org 101, without tax main data)
        shown = r.act("f7", "org", "from=bos_org", "100");
        assertTrue(shown, shown.contains("f7 org offers: [100]"));
        r.act("set", "startdate", "2024-01-01");
        r.act("set", "enddate", "2024-01-31");
        // the write-off type's picker is not narrowed to the org picker's taxpayers
        shown = r.act("f7", "writeofftype", "from=tctb_wf_type", "820");
        assertTrue(shown, shown.contains("f7 writeofftype offers: [820]"));
        shown = r.act("do", "query");
        assertFalse(shown, shown.contains("cancelled"));

        IDataModel model = r.getView().getModel();
        DynamicObjectCollection vouchers = model.getEntryEntity("entry_a");
        assertEquals(1, vouchers.size());
        assertEquals("JZ-001", vouchers.get(0).getString("vouchercode_a"));
        assertEquals(0, vouchers.get(0).getBigDecimal("je_a").compareTo(new BigDecimal("1000")));
        DynamicObjectCollection invoices = model.getEntryEntity("entry_b");
        assertEquals(2, invoices.size());
        assertEquals("00020001 Oil", invoices.get(1).getString("invoiceno_b") + " " + invoices.get(1).getString("goodsname_b"));
        assertEquals(0, invoices.get(1).getBigDecimal("je_b").compareTo(new BigDecimal("400")));
    }

    /** The input side's form is behind the app licence: the refusal shows on opening and cancels the query. */
    @Test
    public void inputSideRefusedWithoutLicence() throws Exception {
        HostRunner r = new HostRunner(DATA);
        String shown = r.act("open", "tcvat_in_wfrecord_lr");
        assertTrue(shown, shown.contains("error: 当前应用未获得许可"));
        r.act("set", "org", "100");
        shown = r.act("do", "query");
        assertTrue(shown, shown.contains("operation query cancelled"));
        assertTrue(shown, shown.contains("error: 当前应用未获得许可"));
    }
}
