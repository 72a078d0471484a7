package kd.taxc.tcvat.formplugin.identification.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** Tagging output invoices as jzjt from the sign report: by hand, automatically (dialog and task), and undone. */
public class OutputInvoiceJzjtSignTest {
    private HostRunner runner;

    @Before
    public void openReport() throws Exception {
        runner = new HostRunner("src/test/resources/outputtag/invoices.json");
        runner.act("open", "tcvat_output_jzjt_sign");
        runner.act("report");
    }

    private List<Object> signedItems() {
        List<Object> items = new ArrayList<>();
        MemoryStore.rows("tcvat_output_invoice_sign").forEach(r -> items.add(r.get("subinvoiceid")));
        return items;
    }

    @Test
    public void signsByHandRefusesSignedInvoicesAndUndoes() throws Exception {
        // the report lists invoice numbers in descending order: row 1 is N22
        runner.act("select", "reportlistap", "1");
        assertTrue(runner.act("do", "sign").contains("success: 手工标识成功。"));
        assertEquals(Collections.singletonList(221L), signedItems());

        runner.act("report");
        runner.act("select", "reportlistap", "1", "2");
        String again = runner.act("do", "sign");
        assertTrue(again, again.contains("title=成功1条，失败1条") && again.contains("N22,发票已标识，操作失败。"));
        assertEquals(2, signedItems().size());

        runner.act("select", "reportlistap", "1");
        assertTrue(runner.act("do", "undosign").contains("success: 取消标识成功。"));
        assertEquals(Collections.singletonList(211L), signedItems());

        runner.act("select", "reportlistap");
        assertTrue(runner.act("do", "sign").contains("error: 请选择数据。"));
    }

    @Test
    public void anOrgWithAnEnabledProductPicksItInTheDialog() throws Exception {
        runner = new HostRunner("src/test/resources/outputtag/autosign.json");
        runner.act("open", "tcvat_output_jzjt_sign");
        runner.act("report");
        // row 1 is N4, not yet tagged; the org has product P1 enabled, so the user picks it in the dialog
        runner.act("select", "reportlistap", "1");
        assertTrue(runner.act("do", "sign").contains("form: tcvat_output_sign_dialog"));
        assertTrue(runner.act("closed", "sign", "@500").contains("success: 手工标识成功。"));
        DynamicObject tagged = MemoryStore.rows("tcvat_output_invoice_sign").get(1);
        assertEquals("7041 500", tagged.get("subinvoiceid") + " " + tagged.get("jzjtproduct"));
    }

    @Test
    public void autoSignsTheInvoicesWhoseItemsAllMatchARule() throws Exception {
        assertTrue(runner.act("do", "autosign").contains("form: tcvat_output_autosign_dlg"));
        runner.act("view", "tcvat_output_autosign_dlg");
        // without an org the dialog asks for one
        assertTrue(runner.act("click", "btnok").contains("error: 请选择组织。"));
        runner.act("set", "org", "1");
        runner.act("set", "startdate", "2024-01-01");
        runner.act("set", "enddate", "2024-03-31");
        assertTrue(runner.act("click", "btnok").contains("error: 开票期间不能超过两个月，请重新选择。"));

        runner.act("set", "startdate", "2024-03-01");
        String done = runner.act("click", "btnok");
        assertTrue(done, done.contains("title=成功1条，失败0条"));
        assertEquals(Collections.singletonList(211L), signedItems());
    }

    @Test
    public void searchWithoutTaxOrgIsRefusedAndFindsNothing() throws Exception {
        // the tax org is left empty in the filter panel
        assertTrue(runner.act("filter", "taxorg.id").contains("error: [税务组织]请选择“过滤条件”。"));
        // the report's query shows nothing for such a filter
        assertTrue(runner.act("report").contains("report rows: 0"));
    }
}
