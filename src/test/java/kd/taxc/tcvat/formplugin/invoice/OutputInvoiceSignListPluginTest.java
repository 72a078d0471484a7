/*
 * Drives the output invoice list for assigning invoices to a prepay project and cancelling the
 * assignment. Assignment runs in two steps: projectsignbtn shows the project list, then closing
 * that list with a pick stores the project on each ticked invoice. The project field is read
 * straight from the in-memory store; 0 means unassigned. Other checks cover the list's status
 * filter, the invoice link and refusals for mixed orgs and empty selections.
 */
package kd.taxc.tcvat.formplugin.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** Assigning output invoices to a prepay project (list and task) and cancelling. */
public class OutputInvoiceSignListPluginTest {
    private HostRunner runner;

    @Before
    public void openList() throws Exception {
        runner = new HostRunner("src/test/resources/prepayoutput/invoices.json");
        runner.act("open", "tcvat_output_sign");
    }

    /**
     * getLong on the project field returns 0 once the assignment is cancelled, which the cancel
     * checks rely on.
     */
    private long project(long invoiceId) {
        return MemoryStore.find(invoiceId).getLong("project");
    }

    @Test
    public void assignsThePickedProjectAndCancels() throws Exception {
        runner.act("select", "billlistap", "11", "12");
        String shown = runner.act("do", "projectsignbtn");
        // the project list offers the audited open projects of the invoices' org
        assertTrue(shown, shown.contains("form: tcvat_prepay_project_info") && shown.contains("list tcvat_prepay_project_info: [61]"));
        assertTrue(runner.act("closed", "projectsignbtn", "[61]").contains("success: 操作成功。"));
        assertEquals(61L, project(11));
        assertEquals(61L, project(12));

        // assigned invoices are not assigned again
        runner.act("select", "billlistap", "11");
        // Invoice 11 already carries a project, so assigning it again is refused.
        assertTrue(runner.act("do", "projectsignbtn").contains("error: 发票已归集。"));

        runner.act("select", "billlistap", "11", "12");
        assertTrue(runner.act("do", "cancelsignbtn").contains("success: 取消成功。"));
        assertEquals(0L, project(11));
        assertEquals(0L, project(12));
    }

    @Test
    public void listShowsNormalAndRedInvoicesOnlyAndItsInvoiceLinkNeedsTheInvoiceViewer() throws Exception {
        String listed = runner.act("list", "invoiceno", "invoicestatus");
        // Row 13 is the last row listed and N14 does not appear, so invoice 14 is filtered out.
        assertTrue(listed, listed.endsWith("row 13: {invoiceno=\"N13\", invoicestatus=\"0\"}\n"));
        assertFalse(listed, listed.contains("N14"));
        String link = runner.act("link", "billlistap", "invoiceno", "11");
        // The invoiceno link is cancelled and reports that the invoice viewer failed to open.
        assertTrue(link, link.endsWith("link invoiceno cancelled\nerror: 发票查看失败，请更新发票云元数据。\n"));
    }

    @Test
    public void refusesInvoicesOfTwoOrgsAndEmptySelections() throws Exception {
        runner.act("select", "billlistap", "11", "13");
        // Invoices 11 and 13 belong to different orgs and are refused together.
        assertTrue(runner.act("do", "projectsignbtn").contains("error: 请选择同一核算组织的发票。"));
        runner.act("select", "billlistap");
        assertTrue(runner.act("do", "projectsignbtn").contains("error: 请选择要执行的数据。"));
        // Both buttons refuse an empty selection, each with its own message.
        assertTrue(runner.act("do", "cancelsignbtn").contains("error: 请先选择需要取消标识的数据。"));
    }
}
