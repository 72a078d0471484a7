package kd.taxc.tcvat.business.service.prepay.invoice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * J79: the task the prepay input invoice list dispatches, run with the parameters the list hands it
 * (selected ids as a list), on src/test/resources/j79/signtasks.json: the branches the list's own test
 * (PrepayInputInvoiceListPluginTest) does not take.
 */
public class PrepayInvoiceSignTasksTest {

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/j79/signtasks.json");
    }

    private static Map<String, Object> run(AbstractTask task, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        task.execute(RequestContext.get(), params);
        return task.getCustomData();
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
    public void inputInvoicesGoToTheProjectAndOpenTheirDeductibleAmountOnce() {
        Map<String, Object> result = run(new PrepayRimInvoiceSignCalcTask(), "callbackid", "projectsign",
                "data", Arrays.asList(1L, 2L), "projectid", "11");
        assertEquals("true", result.get("success"));
        assertEquals("11", row("tcvat_prepay_in_invoice", 1L, "project"));
        assertEquals("null", row("tcvat_prepay_in_invoice", 3L, "project"));
        // a new invoice gets its whole amount to deduct; one already deducted from is left as it was
        assertEquals("500 500", row("rim_inv_special", 21L, "avail_deduct", "remain_deduct"));
        assertEquals("200 200", row("rim_inv_ordinary", 22L, "avail_deduct", "remain_deduct"));
    }

    @Test
    public void splittingMarksTheInvoicesInEveryInvoiceTable() {
        run(new PrepayRimInvoiceSignCalcTask(), "callbackid", "splitinvoice", "data", Arrays.asList("S1", "S3"), "splittag", "1");
        assertEquals("1", row("rim_inv_special", 21L, "split"));
        assertEquals("1", row("rim_inv_electric", 23L, "split"));
        assertEquals("null", row("rim_inv_ordinary", 22L, "split"));
    }
}
