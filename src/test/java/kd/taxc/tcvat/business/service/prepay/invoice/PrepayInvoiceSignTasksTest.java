package kd.taxc.tcvat.business.service.prepay.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The task the prepay input invoice list dispatches, run with the parameters the list hands it
 * (selected ids as a list), on src/test/resources/prepayinput/signtasks.json: the branches the list's own test
 * (PrepayInputInvoiceListPluginTest) does not take.
 */
public class PrepayInvoiceSignTasksTest {

    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/prepayinput/signtasks.json");
    }

    /** The task run with the parameters (k=v) the list hands it. */
    private String run(String... params) throws Exception {
        String[] words = new String[params.length + 1];
        words[0] = PrepayRimInvoiceSignCalcTask.class.getName();
        System.arraycopy(params, 0, words, 1, params.length);
        return r.act("task", words);
    }

    private static String row(String entity, long id, String... fields) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        StringBuilder s = new StringBuilder();
        for (String field : fields) {
            Object v = row.get(field);
            s.append(s.length() == 0 ? "" : " ").append(v instanceof java.math.BigDecimal
                    ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v instanceof DynamicObject
                    ? ((DynamicObject) v).getPkValue() : v);
        }
        return s.toString();
    }

    @Test
    public void inputInvoicesGoToTheProjectAndOpenTheirDeductibleAmountOnce() throws Exception {
        String result = run("callbackid=projectsign", "data=[1, 2]", "projectid=11");
        assertTrue(result, result.contains("\"success\":\"true\""));
        assertEquals("11", row("tcvat_prepay_in_invoice", 1L, "project"));
        assertEquals("null", row("tcvat_prepay_in_invoice", 3L, "project"));
        // a new invoice gets its whole amount to deduct; one already deducted from is left as it was
        assertEquals("500 500", row("rim_inv_special", 21L, "avail_deduct", "remain_deduct"));
        assertEquals("200 200", row("rim_inv_ordinary", 22L, "avail_deduct", "remain_deduct"));
    }

    @Test
    public void splittingMarksTheInvoicesInEveryInvoiceTable() throws Exception {
        run("callbackid=splitinvoice", "data=[\"S1\", \"S3\"]", "splittag=1");
        assertEquals("1", row("rim_inv_special", 21L, "split"));
        assertEquals("1", row("rim_inv_electric", 23L, "split"));
        assertEquals("null", row("rim_inv_ordinary", 22L, "split"));
    }
}
