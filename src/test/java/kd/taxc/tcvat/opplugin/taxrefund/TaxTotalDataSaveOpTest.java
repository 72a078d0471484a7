package kd.taxc.tcvat.opplugin.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** The cumulative refund totals are checked on save. */
public class TaxTotalDataSaveOpTest {

    private static String errors(HostRunner runner, String id) throws Exception {
        List<String> errors = new ArrayList<>();
        // saved in its form: the entity registers the plugin for save
        runner.act("open", "tcvat_ldts_total_data", "pkid=" + id);
        for (String line : runner.act("do", "save").split("\n")) {
            if (line.startsWith("validation error: ")) {
                errors.add(line.substring("validation error: ".length()));
            }
        }
        return errors.toString();
    }

    @Test
    public void monthsMustBeOneToTwelveAndDeductedTaxAtLeastItsParts() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/taxtotal/totals.json");
        assertEquals("[]", errors(runner, "81"));
        assertEquals("[请输入整数。]", errors(runner, "82"));
        assertEquals("[请检查“累计已抵扣的全部进项税额”值是否正确。]", errors(runner, "83"));
        // saved together, a bad month does not stop the check of the rows after it
        String both = new HostRunner("src/test/resources/taxtotal/totals.json").act("op", TaxTotalDataSaveOp.class.getName(), "save",
                "tcvat_ldts_total_data", "82", "83");
        assertTrue(both, both.contains("validation error: 请输入整数。\nvalidation error: 请检查“累计已抵扣的全部进项税额”值是否正确。"));
        // entered in a new form: the month is a text, the amounts not entered are 0
        HostRunner entered = new HostRunner("src/test/resources/taxtotal/totals.json");
        entered.act("open", "tcvat_ldts_total_data");
        entered.act("set", "totalmonth", "3");
        entered.act("set", "zzszyfpse", "100.50");
        entered.act("set", "ljdkjxse", "100.50");
        assertTrue(entered.act("do", "save").contains("saved tcvat_ldts_total_data"));
    }
}
