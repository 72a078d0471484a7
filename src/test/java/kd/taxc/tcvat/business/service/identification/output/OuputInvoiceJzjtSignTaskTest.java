/*
 * Runs the automatic output-invoice tagging task through a HostRunner on a fixture, takes the JSON
 * result the task prints after "task result: ", then queries the stored tag rows with jzjtsign = 1
 * to see which invoice lines were tagged. The same runner is reused for a second run with another
 * callback id, so that run sees the tags the first one saved, and it must print neither a save nor
 * a result.
 */
package kd.taxc.tcvat.business.service.identification.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Automatic jzjt tagging of output invoices, run as the list starts its task, on src/test/resources/outputtag/autosign.json. */
public class OuputInvoiceJzjtSignTaskTest {

    @Test
    public void invoicesWhoseEveryLineMatchesAnEnabledRuleAreTaggedOnce() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/outputtag/autosign.json");
        String printed = runner.act("task", OuputInvoiceJzjtSignTask.class.getName(), "callbackid=autosign", "org=1",
                "startdate=2024-03-01", "enddate=2024-03-31");
        // 13 is the length of "task result: ", so the substring starts at the JSON; the next line
        // cuts it at the first newline, so the printed result must end with one.
        String line = printed.substring(printed.indexOf("task result: ") + 13);
        JSONObject result = JSON.parseObject(line.substring(0, line.indexOf('\n')));
        // N1's two lines and N3's line match; N2 has an unmatched line, N4 is April's
        assertEquals(3, result.getIntValue("allmatchCount"));
        // N3 was tagged before: refused
        assertEquals("[\"N3\"]", result.getJSONArray("failinvoice").toJSONString());

        // A TreeMap keyed by subinvoiceid makes toString list the lines in ascending id order, so
        // the string compared below does not depend on query order.
        Map<Long, String> tags = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tcvat_output_invoice_sign",
                "subinvoiceid,invoiceno,jzjtproduct,signedtax", new QFilter[]{new QFilter("jzjtsign", "=", "1")})) {
            // stripTrailingZeros with toPlainString turns a stored 13.00 into "13", not "1.3E+1",
            // matching the expected text.
            tags.put(row.getLong("subinvoiceid"), row.getString("invoiceno") + " " + row.getLong("jzjtproduct") + " "
                    + row.getBigDecimal("signedtax").stripTrailingZeros().toPlainString());
        }
        assertEquals("{7011=N1 500 13, 7012=N1 500 6, 7031=N3 500 3}", tags.toString());

        // another callback does nothing
        printed = runner.act("task", OuputInvoiceJzjtSignTask.class.getName(), "callbackid=sign", "org=1");
        // The printed output is the failure message, so a failed check shows what the task
        // printed.
        assertFalse(printed, printed.contains("saved"));
        assertFalse(printed, printed.contains("allmatchCount"));
    }
}
