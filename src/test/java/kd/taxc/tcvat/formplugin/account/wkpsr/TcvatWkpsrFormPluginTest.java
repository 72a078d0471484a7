package kd.taxc.tcvat.formplugin.account.wkpsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The monthly uninvoiced-income ledger of an org. */
public class TcvatWkpsrFormPluginTest {
    private static final String DATA = "src/test/resources/account/wkpsr.json";

    /** The ledger opens for the org and month; empty or negative rows are refused; saved, edited again, fetched again and submitted, its rows follow. */
    @Test
    public void ledger() throws Exception {
        HostRunner r = new HostRunner(DATA);
        String shown = r.act("open", "tcvat_wkpsr", "orgid='100'", "taxperiod='2024-01-01'");
        assertTrue(shown, shown.contains("form: bdtaxr_declare_edit (InContainer) {orgid=100, skssqq=2024-01-01, skssqz=2024-01-31, templatetype=zzstz"));
        assertEquals(100L, ((DynamicObject) r.getView().getModel().getValue("org")).getLong("id"));
        // fast setting opens the org's ledger rules
        shown = r.act("click", "btnfastsetting");
        assertTrue(shown, shown.contains("form: bos_templatetreelist (MainNewTabPage) {parent=1890542731327992832, orgid=100}"));
        assertTrue(shown, shown.contains("list tcvat_tz_rule_config: []"));

        shown = r.act("do", "save");
        assertTrue(shown, shown.contains("error: 无可保存数据。"));
        // the user enters a row on the ledger page
        r.act("view", "bdtaxr_declare_edit");
        r.act("cell", "tcvat_wkpsr_data#1#1#customer", "Client B");
        r.act("cell", "tcvat_wkpsr_data#1#1#bqyysbdwkjfpxse", "-50.00");
        r.act("view", "tcvat_wkpsr");
        shown = r.act("do", "save");
        assertTrue(shown, shown.contains("error: 当前税务组织未开票收入不允许负数申报，请检查第1行的“本期用于申报的未开具发票销售额”。"));
        assertFalse(shown, shown.contains("saved"));

        r.act("view", "bdtaxr_declare_edit");
        r.act("cell", "tcvat_wkpsr_data#1#1#bqyysbdwkjfpxse", "50.00");
        r.act("view", "tcvat_wkpsr");
        shown = r.act("do", "save");
        assertTrue(shown, shown.contains("success: 保存成功。"));
        DynamicObject ledger = MemoryStore.rows("tcvat_nsrxx").get(0);
        assertEquals("zzstz", ledger.getString("type"));
        assertEquals(1L, ledger.getLong("creator"));
        DynamicObject row = MemoryStore.rows("tcvat_wkpsr_data").get(0);
        assertEquals(100L, row.getLong("org"));
        assertEquals("zzstz", row.getString("templatetype"));
        assertEquals("A", row.getString("billstatus"));

        // opened again, only the amount of the stored row is changed: the row keeps its customer
        r.act("open", "tcvat_wkpsr", "orgid='100'", "taxperiod='2024-01-01'");
        r.act("do", "edit");
        r.act("view", "bdtaxr_declare_edit");
        r.act("cell", "tcvat_wkpsr_data#1#1#bqyysbdwkjfpxse", "70.00");
        r.act("view", "tcvat_wkpsr");
        shown = r.act("do", "save");
        assertTrue(shown, shown.contains("success: 保存成功。"));
        assertEquals(1, MemoryStore.rows("tcvat_wkpsr_data").size());
        row = MemoryStore.rows("tcvat_wkpsr_data").get(0);
        assertEquals("Client B", row.getString("customer"));
        assertEquals(0, new java.math.BigDecimal("70.00").compareTo(row.getBigDecimal("bqyysbdwkjfpxse")));
        // fetching again is asked first; Yes opens the stored ledger again to edit, its data fetched anew
        shown = r.act("click", "recalc");
        assertTrue(shown, shown.contains("confirm: ") && shown.contains("[recalc]"));
        shown = r.act("confirm", "recalc", "Yes");
        assertTrue(shown, shown.contains("refresh=true, operation=edit, sbbid=" + ledger.getPkValue() + "}"));

        r.act("do", "submit");
        assertEquals("B", MemoryStore.find(ledger.getPkValue()).getString("billstatus"));
        assertEquals("B", MemoryStore.find(row.getPkValue()).getString("billstatus"));
    }

    /** The ledger list: the ledgers newest first, each period as one range; a number opens the stored ledger of its org and month. */
    @Test
    public void listOpensTheLedgerOfTheRowClicked() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/wkpsrlist.json");
        r.act("open", "tcvat_wkpsr_query_list");
        String listed = r.act("list", "billno", "skssqq");
        // only the ledgers, the newest first
        assertTrue(listed, listed.endsWith("row 302: {billno=\"TZ-2\", skssqq=\"2024-02-01~2024-02-29\"}\n"
                + "row 300: {billno=\"TZ-1\", skssqq=\"2024-01-01~2024-01-31\"}\n"));
        String opened = r.act("link", "billlistap", "billno", "300");
        assertTrue(opened, opened.contains("form: tcvat_wkpsr (MainNewTabPage) {orgid=100, taxperiod=2024-01-01}"));
        assertTrue(opened, opened.contains("sbbid=300}"));
    }
}
