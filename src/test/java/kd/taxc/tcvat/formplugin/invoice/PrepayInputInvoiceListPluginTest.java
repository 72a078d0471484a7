/*
 * Drives the prepay input invoice list through HostRunner over a JSON fixture: the default status
 * filter and pool deductions, assigning invoice 11 to a project, splitting it and undoing both
 * steps, and the refusals for mixed orgs, voided invoices and unassigned splits. The helpers read
 * the results back from MemoryStore rows, not from the view. The task test depends on its order,
 * because the project must be set before the split and the split undone before the project.
 */
package kd.taxc.tcvat.formplugin.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** Assigning input invoices to a prepay project, marking them split, and undoing both (list and task). */
public class PrepayInputInvoiceListPluginTest {
    /**
     * Recreated before each test from the fixture, with the invoice list already open.
     */
    private HostRunner runner;

    @Before
    public void openList() throws Exception {
        runner = new HostRunner("src/test/resources/prepayinput/invoices.json");
        runner.act("open", "tcvat_prepay_in_invoice");
    }

    private String project(long invoiceId) {
        Object project = MemoryStore.find(invoiceId).get("project");
        // Compared as the text of the stored project's key, so an invoice without a project reads
        // as "0", as the task test expects once everything is undone.
        return String.valueOf(MemoryStore.key(project));
    }

    private String split(long rimInvoiceId) {
        // The split flag is read from the pool invoice row (21 in the fixture), not from the list
        // row (11) the user selects.
        return MemoryStore.find(rimInvoiceId).getString("split");
    }

    @Test
    public void listShowsNormalInvoicesFirstWithTheirDeductionsFromTheInvoicePool() throws Exception {
        String listed = runner.act("list", "invoice_no", "invoice_status", "total_deduct", "remain_deduct");
        // Status 0 is the only value in the default filter, so these invoices are the ones listed
        // first.
        assertTrue(listed, listed.contains("filter invoice_status default: [0]\n"));
        // Amounts are shown with thousands grouping and two decimals.
        assertTrue(listed, listed.contains("row 13: {invoice_no=\"N3\", invoice_status=\"0\", total_deduct=\"2,000.00\", remain_deduct=\"1,234.50\"}"));
    }

    @Test
    public void signsSplitsAndUndoesThroughTheTask() throws Exception {
        // Only invoice 11 is selected, and every later action in this test works on it.
        runner.act("select", "billlistap", "11");
        assertTrue(runner.act("do", "projectsign").contains("form: tcvat_prepay_project_info"));
        // the user picks project 61 in the project list, which closes
        runner.act("closed", "projectsign", "[61]");
        assertEquals("61", project(11));
        // the invoice's deduction starts at its whole amount
        assertEquals(0, MemoryStore.find(21L).getBigDecimal("remain_deduct").compareTo(new java.math.BigDecimal("100")));

        // Splitting succeeds only because the project was set just above; the last test shows the
        // refusal without it.
        assertTrue(runner.act("do", "splitinvoice").contains("success: 操作成功。"));
        assertEquals("true", split(21));
        // a split invoice keeps its project until the split is undone
        assertTrue(runner.act("do", "cancelprojectsign").contains("error: 所选择的发票“分包标识”=“是”，请先“取消分包”。"));

        // This only asks for confirmation; nothing changes until the Yes below.
        runner.act("do", "cancelsplitinvoice");
        assertTrue(runner.act("confirm", "cancelsplitinvoice", "Yes").contains("success: 取消成功。"));
        assertEquals("false", split(21));

        // This is allowed now because the split was undone first.
        runner.act("do", "cancelprojectsign");
        runner.act("confirm", "cancelprojectsign", "Yes");
        assertEquals("0", project(11));
    }

    @Test
    public void refusesMixedOrgsAndVoidedInvoices() throws Exception {
        // Invoices 11 and 13 belong to different orgs.
        runner.act("select", "billlistap", "11", "13");
        assertTrue(runner.act("do", "projectsign").contains("error: 请勿跨组织选择数据。"));
        // Invoice 12 is a voided invoice.
        runner.act("select", "billlistap", "11", "12");
        assertTrue(runner.act("do", "projectsign").contains("error: 存在作废发票,不支持归集至项目。"));
        // This test has its own runner, so invoice 11 has no project here and the split is
        // refused.
        runner.act("select", "billlistap", "11");
        assertTrue(runner.act("do", "splitinvoice").contains("error: 请将所选的发票“归集至项目”。"));
    }
}
