package kd.taxc.tcvat.formplugin.account.wfrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;

/** J83: entering manual write-off records (output side), and the input side up to its licence check. */
public class WfRecordManualEditTest {
    private static final String DATA = "src/test/resources/account/wfrecord.json";

    /** A query needs the org; the write-off framework then lists the org's vouchers and invoices of the range with their amounts. */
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
        shown = r.act("do", "query");
        assertFalse(shown, shown.contains("cancelled"));

        // as the write-off framework does for the query: the entries' bill filters, then their amounts
        WfRecordManualEditPlugin plugin = (WfRecordManualEditPlugin) r.getView().getPlugins().get(0);
        Map<String, Object> page = new HashMap<>();
        page.put("model", r.getView().getModel());
        List<QFilter> voucherFilters = new ArrayList<>();
        plugin.addBillFilter("entry_a", "tdm_recording_voucher_new", voucherFilters, page);
        List<DynamicObject> vouchers = MemoryStore.load("tdm_recording_voucher_new", voucherFilters.toArray(new QFilter[0]));
        assertEquals(1, vouchers.size());
        assertEquals("JZ-001", vouchers.get(0).getString("vouchercode"));
        List<QFilter> invoiceFilters = new ArrayList<>();
        plugin.addBillFilter("entry_b", "sim_vatinvoice", invoiceFilters, page);
        assertEquals(1, MemoryStore.load("sim_vatinvoice", invoiceFilters.toArray(new QFilter[0])).size());

        TableValueSetter rows = new TableValueSetter("debitlocalcurrency_a", "creditlocalcurrency_a", "je_a");
        rows.addRow(null, vouchers.get(0).getBigDecimal("creditlocalcurrency"), null);
        plugin.dealFieldsValueByBiz(rows, "entry_a");
        assertEquals(0, ((BigDecimal) rows.get("je_a", 0)).compareTo(new BigDecimal("1000")));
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
