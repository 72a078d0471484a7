package kd.taxc.tcvat.formplugin.writeoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.bos.form.control.Label;

/** Manual write-off of vouchers against invoices (output and input), its totals, records and the comparison after it. */
public class ManualWriteOffTest {
    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/writeoff/writeoff.json");
    }

    private BigDecimal value(String field) {
        return new BigDecimal(String.valueOf(runner.getView().getModel().getValue(field)));
    }

    private Object panel(String key) {
        return runner.getView().getControlMetadata().get(key).get("text");
    }

    private String label(String key) {
        return ((Label) runner.getView().getControl(key)).getText();
    }

    @Test
    public void outputWriteOffWritesRecordsAndLeadsToTheComparison() throws Exception {
        runner.act("open", "tcvat_out_manual_wf");
        // the scene's write-off type keeps org A's bills: all of them counted until rows are selected
        String counted = runner.act("set", "wfscene", "800");
        assertTrue(counted, counted.contains("text: bill_flexpanelap1=凭证（2）, bill_flexpanelap2=销项发票（2）"));
        assertEquals(0, value("sumamount1").compareTo(new BigDecimal("1500")));
        assertEquals("销项发票（2）", panel("bill_flexpanelap2"));
        // the user's filter narrows the list further
        runner.act("set", "userfiltervalue1", "{\"FilterRow\":[{\"FieldName\":\"vouchercode\",\"CompareType\":\"105\",\"Value\":[{\"Value\":\"JZ-002\"}]}]}");
        assertEquals(0, value("sumamount1").compareTo(new BigDecimal("500")));
        assertEquals("凭证（1）", panel("bill_flexpanelap1"));
        // the unwritten amount of an invoice is its lines' amount less what was written off
        runner.act("select", "billlistap2", "720", "721");
        assertEquals(0, value("sumamount2").compareTo(new BigDecimal("1100")));
        runner.act("select", "billlistap1", "710");
        assertEquals(0, value("sumamount1").compareTo(new BigDecimal("1000")));
        assertEquals("凭证（1）", panel("bill_flexpanelap1"));

        runner.act("set", "orgs", "100");
        String shown = runner.act("do", "writeoff");
        assertTrue(shown, shown.contains("confirm: 核销处理已全部完成：1条凭证数据。"));
        // the voucher's 1000 goes to the invoice lines in turn: 600, 300, then 100 of the second invoice's 200
        DynamicObject record = MemoryStore.rows("tcvat_wfrecord_out").get(0);
        assertEquals(3, record.getDynamicObjectCollection("entry").size());
        DynamicObject last = record.getDynamicObjectCollection("entry").get(2);
        assertEquals("JZ-001 7211 00020002", last.getString("kjpzh") + " " + last.get("assbillentryid") + " " + last.getString("invoiceno"));
        assertEquals(0, last.getBigDecimal("asswfamount").compareTo(new BigDecimal("100")));
        assertEquals("￥1000.00 1 2", label("curtaxsum") + " " + label("vouchercount") + " " + label("invoicecount"));
        // the lists are shown again with what is left
        assertEquals(0, value("sumamount1").compareTo(new BigDecimal("500")));
        assertEquals(0, value("sumamount2").compareTo(new BigDecimal("100")));

        shown = runner.act("confirm", "wholeWfSuccessCall", "Yes");
        assertTrue(shown, shown.contains("form: tcvat_acc_inv_comp") && shown.contains("orgid=100"));
        runner.act("view", "tcvat_acc_inv_comp");
        runner.act("set", "startdate", "2024-01-01");
        runner.act("set", "enddate", "2024-01-31");
        assertTrue(runner.act("do", "generate").contains("success: 操作成功。"));
        // written off this period: 1000; booked, not invoiced: the other voucher; invoiced, not booked: the 100 left
        assertEquals(0, value("bqkpbqqramtsum").compareTo(new BigDecimal("1000")));
        assertEquals(0, value("bqwkpbqqramtsum").compareTo(new BigDecimal("500")));
        assertEquals(0, value("bqkpbqwqramtsum").compareTo(new BigDecimal("100")));
        // the result is saved once; a second result of the same scene and period is refused by the entity's save plugin
        assertTrue(runner.act("do", "save").contains("saved tcvat_acc_inv_comp"));
        runner.act("open", "tcvat_acc_inv_comp", "fromwf='1'", "orgid='100'", "wfscene='800'");
        runner.act("set", "startdate", "2024-01-01");
        runner.act("set", "enddate", "2024-01-31");
        runner.act("do", "generate");
        shown = runner.act("do", "save");
        assertTrue(shown, shown.contains("validation error: 当前税务组织已存在对应属期“Output write-off”的比对结果单，不能重复生成。"));
    }

    @Test
    public void inputWriteOffCountsUnwrittenTaxAndNeedsBothSides() throws Exception {
        runner.act("open", "tcvat_in_manual_wf");
        runner.act("set", "wfscene", "801");
        // unwritten tax = total tax - written-off tax: 10 + 9
        runner.act("select", "billlistap2", "730", "731");
        assertEquals(0, value("sumamount2").compareTo(new BigDecimal("19")));
        assertEquals("进项发票（2）", panel("bill_flexpanelap2"));

        String shown = runner.act("do", "writeoff");
        assertTrue(shown, shown.contains("tip: 请选择要核销的两方单据。"));
        assertFalse(shown, shown.contains("saved"));

        runner.act("select", "billlistap1", "711");
        shown = runner.act("do", "writeoff");
        assertEquals(2, MemoryStore.rows("tcvat_in_wfrecord_lr").get(0).getDynamicObjectCollection("entry").size());
        // the voucher keeps 500 - 19 to write off; both invoices are used up
        assertTrue(shown, shown.contains("writeoff=19.00, nowriteoff=481.00"));
        assertTrue(shown, shown.contains("invoice_no=R730, total_tax_amount=13.00, writeofftax=13.00"));
        assertTrue(runner.act("confirm", "wholeWfSuccessCall", "Yes").contains("form: tcvat_in_accinv_comp"));
    }
}
