/*
 * Exercises tagging input invoices from the identification report, and undoing a tag through the
 * sign list. Before each test the fixture loads, the report form opens and its rows are queried,
 * so reportlistap rows exist to select. Tags are checked directly in the in-memory store. The
 * refusals cover a declared period, an invoice without an org and an empty selection.
 */
package kd.taxc.tcvat.formplugin.identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** Tagging input invoices from the identification report, and undoing the tags. */
public class InputInvoiceIdentificationTest {
    /**
     * A new runner is built before each test, so tags written by one test do not reach the next.
     */
    private HostRunner runner;

    @Before
    public void openReport() throws Exception {
        runner = new HostRunner("src/test/resources/inputtag/invoices.json");
        runner.act("open", "tcvat_invoice_identity");
        runner.act("report", "tcvat_invoice_identity");
    }

    @Test
    public void tagsAnInvoiceAndUndoesTheTag() throws Exception {
        runner.act("select", "reportlistap", "1");
        // Sign first opens a dialog; nothing is stored until its OK button is clicked.
        String sign = runner.act("do", "sign");
        assertTrue(sign, sign.contains("form: tcvat_invoice_sign_dialog"));

        runner.act("view", "tcvat_invoice_sign_dialog");
        runner.act("set", "consumertype", "4");
        String saved = runner.act("click", "btnok");
        List<DynamicObject> tags = MemoryStore.rows("tcvat_input_invoice_sign");
        assertEquals(1, tags.size());
        assertEquals("A10001", tags.get(0).getString("invoicepkid"));
        // compareTo is used so that 13 and 13.00 count as equal whatever scale is stored.
        assertEquals(0, new java.math.BigDecimal("13").compareTo(tags.get(0).getBigDecimal("currentsigntaxamount")));
        assertTrue(saved, saved.contains("saved tcvat_input_invoice_sign"));

        runner.act("view", "tcvat_invoice_identity");
        runner.act("select", "reportlistap", "1");
        String undo = runner.act("do", "undosign");
        assertTrue(undo, undo.contains("form: tcvat_input_sign_list"));
        runner.act("view", "tcvat_input_sign_list");
        // The stored tag's key selects the matching row in the sign list, and clicking OK deletes
        // that tag.
        Object tagId = tags.get(0).getPkValue();
        runner.act("select", "billlistap", String.valueOf(tagId));
        String undone = runner.act("click", "btnok");
        assertTrue(undone, undone.contains("deleted tcvat_input_invoice_sign " + tagId));
        assertEquals(0, MemoryStore.rows("tcvat_input_invoice_sign").size());
    }

    @Test
    public void refusesDeclaredPeriodsAndInvoicesWithoutOrg() throws Exception {
        runner.act("select", "reportlistap", "2");
        // Row 2's org has already declared 2024-03, so sign refuses with an error naming the org
        // and the period.
        assertTrue(runner.act("do", "sign").contains("error: “Org B”所属期“2024-03”的增值税已申报，不允许操作进项标识。"));

        runner.act("select", "reportlistap", "3");
        String noOrg = runner.act("do", "sign");
        // Row 3 has no tax org: the operation is cancelled and the error says why.
        assertTrue(noOrg, noOrg.contains("operation sign cancelled") && noOrg.contains("error: 标识失败，选中发票中税务组织为空，请检查发票。"));

        // Passing no row ids clears the selection, which gives the please-select error.
        runner.act("select", "reportlistap");
        assertTrue(runner.act("do", "sign").contains("error: 请先选择需要标识的数据。"));
    }
}
