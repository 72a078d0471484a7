package kd.taxc.tcvat.opplugin.prepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** Saving a prepay application, through its save operation and validator. */
public class PrepayApplicationSaveOpTest {

    @Test
    public void refusesZeroSalesPartMonthsSubmittedReturnsAndVoidedInvoices() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepayapp/applications.json");
        assertEquals("[“本次应税销售额”不能为0。]", errors(runner, "52").toString());
        assertEquals("[“所属税期起/止”需为整月。]", errors(runner, "53").toString());
        assertEquals("[税务组织Org A在2024-04-01~2024-04-30期间的增值税申报表已处于提交审核及其之后的节点，不支持保存预缴申请单。]",
                errors(runner, "54").toString());
        assertEquals("[分包扣除发票状态发票号码N5、发票代码C5变更为“作废”，不再支持分包，请删除后保存或提交。]",
                errors(runner, "55").toString());
    }

    @Test
    public void savesAValidApplicationAndMarksItsSalesInvoices() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepayapp/applications.json");
        runner.act("open", "tcvat_prepay_application", "pkid=51");
        String printed = runner.act("do", "save");
        assertTrue(printed, printed.contains("saved tcvat_prepay_application"));
        assertEquals("30", MemoryStore.find(4L).getString("advancepaymentstatus"));
        // the application is stored with its sales lines marked as the validator left them
        assertEquals("30", MemoryStore.find(51L).getDynamicObjectCollection("salesentry").get(0).getString("sadvancepaymentstatus"));
    }

    /** Two applications saved in one batch: the second one's sales invoice is marked too. */
    @Test
    public void batchSaveMarksTheSalesInvoicesOfEveryApplication() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepayapp/applications.json");
        runner.act("op", PrepayApplicationSaveOp.class.getName(), "save", "tcvat_prepay_application", "51", "57");
        assertEquals("30/30", MemoryStore.find(4L).getString("advancepaymentstatus") + "/" + MemoryStore.find(8L).getString("advancepaymentstatus"));
    }

    /** A saved application's deduction changed on its form: the invoice gives back the old deduction and takes the new one. */
    @Test
    public void changedDeductionOnTheFormMovesTheInvoiceBalance() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepayapp/applications.json");
        runner.act("open", "tcvat_prepay_application", "pkid=56");
        runner.act("set", "dcurrentdeduct", "600.00", "0");
        // refused by the validator: nothing is stored and the invoice keeps its balance
        assertTrue(runner.act("do", "save").contains("validation error: 分包扣除明细第1行“剩余扣除额”不能为负数"));
        // past the validator but more than the invoice holds: refused in the transaction, which stores nothing
        runner.act("set", "davaildeduct", "700.00", "0");
        runner.act("set", "dcurrentdeduct", "600.00", "0");
        assertTrue(runner.act("do", "save").contains("exception: 检测到分包发票的“剩余扣除额”已发生变化"));
        assertEquals("300/200", MemoryStore.find(56L).getDynamicObjectCollection("deductentry").get(0).getString("dcurrentdeduct")
                + "/" + MemoryStore.find(6L).getString("avail_deduct"));
        runner.act("set", "davaildeduct", "500.00", "0");
        runner.act("set", "dcurrentdeduct", "100.00", "0");
        runner.act("set", "deductionamount", "100.00");
        runner.act("do", "save");
        // 300 given back (0 deducted, 500 left), then 100 taken
        assertEquals("100.00/400.00/400.00", balance(6L));
    }

    /** A first application on its form (none stored yet): refused with no sales, then saved with its invoices, taking the deduction. */
    @Test
    public void newApplicationOnItsFormIsCheckedAndTakesItsDeduction() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepayapp/new.json");
        String printed = steps(runner, "open tcvat_prepay_application", "set taxorg 1", "set startdate 2024-03-01",
                "set enddate 2024-03-31", "do save", "set salesamount 1000.00", "do newsales", "set sinvoiceid 4 0",
                "set stotalamount 1000.00 0", "do newdeduct", "set dinvoiceid 6 0", "set dinvoicetype 7 0", "set davaildeduct 200.00 0",
                "set dcurrentdeduct 100.00 0", "set deductionamount 100.00", "set taxbase 900.00", "do save");
        assertTrue(printed, printed.contains("> do save\nvalidation error: “本次应税销售额”不能为0。\n"));
        assertEquals("30", MemoryStore.find(4L).getString("advancepaymentstatus"));
        // 300 deducted before, 100 taken now of the 500
        assertEquals("400.00/100.00/100.00", balance(6L));
    }

    /** Two deduction rows on one invoice: the invoice gives up both deductions. */
    @Test
    public void twoDeductionsOfOneInvoiceAreBothTaken() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepayapp/new.json");
        steps(runner, "open tcvat_prepay_application", "set taxorg 1", "set startdate 2024-03-01",
                "set enddate 2024-03-31", "set salesamount 1000.00", "do newsales", "set sinvoiceid 4 0", "set stotalamount 1000.00 0",
                "do newdeduct", "set dinvoiceid 6 0", "set dinvoicetype 7 0", "set davaildeduct 200.00 0", "set dcurrentdeduct 100.00 0",
                "do newdeduct", "set dinvoiceid 6 1", "set dinvoicetype 7 1", "set davaildeduct 200.00 1", "set dcurrentdeduct 50.00 1",
                "set deductionamount 150.00", "set taxbase 850.00", "do save");
        // 300 deducted before, 100 and 50 taken now of the 500
        assertEquals("450.00/50.00/50.00", balance(6L));
    }

    /** A saved application with two deduction rows on one invoice: saved again, only a changed row moves the balance. */
    @Test
    public void resavedDeductionsOfOneInvoiceMoveOnlyWhatChanged() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepayapp/applications.json");
        runner.act("open", "tcvat_prepay_application", "pkid=58");
        runner.act("do", "save");
        assertEquals("300/200/200", balance(6L));
        runner.act("set", "dcurrentdeduct", "150.00", "0");
        runner.act("set", "deductionamount", "250.00");
        runner.act("do", "save");
        // 200 given back, 150 taken; the row of 100 stays
        assertEquals("250.00/250.00/250.00", balance(6L));
    }

    /** Runs each step ("verb arg ...") on the runner and returns all it printed. */
    private static String steps(HostRunner runner, String... steps) throws Exception {
        String printed = "";
        for (String step : steps) {
            String[] words = step.split(" ");
            printed += runner.act(words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        }
        return printed;
    }

    /** An invoice's total, available and remaining deduction, as "total/avail/remain". */
    private static String balance(long invoiceId) {
        return MemoryStore.find(invoiceId).getString("total_deduct") + "/"
                + MemoryStore.find(invoiceId).getString("avail_deduct") + "/" + MemoryStore.find(invoiceId).getString("remain_deduct");
    }

    private static List<String> errors(HostRunner runner, String id) throws Exception {
        List<String> errors = new ArrayList<>();
        runner.act("open", "tcvat_prepay_application", "pkid=" + id);
        for (String line : runner.act("do", "save").split("\n")) {
            if (line.startsWith("validation error: ")) {
                errors.add(line.substring("validation error: ".length()));
            }
        }
        return errors;
    }
}
