/*
 * Drives the prepay input invoice report: marking rows with a project picked in a selection
 * dialog, splitting a marked invoice and cancelling a mark after a confirm. Each test loads the
 * fixture, opens the report and queries it before selecting rows. Marks are read back from the
 * in-memory store by invoice id or key. The refusals cover mixed projects, unmarked invoices and
 * an empty selection.
 */
package kd.taxc.tcvat.formplugin.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The report: marking input invoices with a prepay project picked in the selection dialog, splitting, cancelling. */
public class InputInvoiceSignRptPluginTest {
    private HostRunner runner;

    @Before
    public void openReport() throws Exception {
        runner = new HostRunner("src/test/resources/prepayinput/invoices.json");
        runner.act("open", "tcvat_prepay_in_invoice_rpt");
        runner.act("report", "tcvat_prepay_in_invoice_rpt");
    }

    @Test
    public void marksWithThePickedProjectSplitsAndCancels() throws Exception {
        runner.act("select", "reportlistap", "1");
        // projectsign opens the project selection dialog. The mark is only stored when the
        // dialog's OK is clicked with an org set.
        assertTrue(runner.act("item", "projectsign").contains("form: tcvat_prepay_project_sele"));
        runner.act("view", "tcvat_prepay_project_sele");
        runner.act("set", "org", "1");
        String picked = runner.act("click", "btnok");
        assertTrue(picked, picked.contains("success: 操作成功。"));
        List<DynamicObject> marks = MemoryStore.load("tcvat_in_invoice_project",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("invoiceid", "=", "501")});
        assertEquals(1, marks.size());
        // Invoice 501's one mark points to project 61.
        assertEquals(61L, MemoryStore.key(marks.get(0).get("project")));

        runner.act("view", "tcvat_prepay_in_invoice_rpt");
        runner.act("select", "reportlistap", "2");
        // Row 2's invoice already has mark 31, so splitting succeeds and sets split to true on
        // that mark.
        assertTrue(runner.act("item", "splitinvoice").contains("success: 操作成功。"));
        assertEquals("true", MemoryStore.find(31L).getString("split"));

        runner.act("item", "cancelprojectsign");
        // Cancelling waits for the confirm; answering Yes deletes mark 31 from the store.
        assertTrue(runner.act("confirm", "cancelprojectsign", "Yes").contains("deleted tcvat_in_invoice_project 31"));
        assertNull(MemoryStore.find(31L));
    }

    @Test
    public void refusesMixedProjectsAndSplittingUnmarkedInvoices() throws Exception {
        runner.act("select", "reportlistap", "1", "2");
        // Rows 1 and 2 carry different project information, so a batch mark is refused.
        assertTrue(runner.act("item", "projectsign").contains("error: 批量操作请选择相同项目信息的数据。"));
        // select all ticks both rows (the report's rows count from 1)
        runner.act("item", "selectall");
        // Select-all ticks the same two rows and gets the same refusal.
        assertTrue(runner.act("item", "projectsign").contains("error: 批量操作请选择相同项目信息的数据。"));
        runner.act("select", "reportlistap", "1");
        // Row 1, invoice N501, has no mark yet, so it cannot be split.
        assertTrue(runner.act("item", "splitinvoice").contains("error: N501发票未进行项目标识，请先标识预缴项目名称。"));
        runner.act("select", "reportlistap");
        assertTrue(runner.act("item", "projectsign").contains("error: 请选择需要操作的数据。"));
    }
}
