/*
 * Runs the tax-share template page's fetch plugin through a HostRunner on the share fixture, for
 * org 10 and a given period, and parses the printed rows. Numbers in the rows are turned into
 * BigDecimal and compared with compareTo, so scale never matters. Text cells such as the name and
 * tax office are compared as strings.
 */
package kd.taxc.tcvat.business.dynamicrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import com.alibaba.fastjson.JSON;

/** The pre-levy tax share rows of a summary filing head, on src/test/resources/taxshare/share.json. */
public class TaxShareRowsTest {

    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/taxshare/share.json");
    }

    /** The rows the template page's fetch prints (numbers as decimals). */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String start, String end) throws Exception {
        // The "fetch" action takes the fetch plugin's class name and its page parameters as
        // key=value texts.
        String printed = r.act("fetch", TcvatYbhzYzTaxShareCalculateFetchDataPlugin.class.getName(), "orgid=10",
                "startdate=" + start, "enddate=" + end);
        // Everything after "rows: " is parsed as a JSON array of maps. The double cast turns
        // fastjson's raw List<Map> into typed rows.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) JSON.parseArray(
                printed.substring(printed.indexOf("rows: ") + "rows: ".length()), Map.class);
        // Every number becomes a BigDecimal, so "150" and 150.00 compare equal in assertRow.
        rows.forEach(row -> row.replaceAll((k, v) -> v instanceof Number ? new BigDecimal(v.toString()) : v));
        return rows;
    }

    private static void assertRow(Map<String, Object> row, String sale, String share, String simple) {
        // A missing cell gives null, and compareTo(null) throws, which fails the test.
        assertEquals(0, new BigDecimal(sale).compareTo((BigDecimal) row.get("tcvat_ybhz_yz_zfjgfpb#normaltaxsale")));
        assertEquals(0, new BigDecimal(share).compareTo((BigDecimal) row.get("tcvat_ybhz_yz_zfjgfpb#ynsefpe")));
        assertEquals(0, new BigDecimal(simple).compareTo((BigDecimal) row.get("tcvat_ybhz_yz_zfjgfpb#jyjsynse")));
    }

    @Test
    public void levelOneAndTwoOrgsShareTheTaxByTheirSalesWithTheirSites() throws Exception {
        List<Map<String, Object>> rows = rows("2024-03-01", "2024-03-31");
        // Rows come in a fixed order: the head, then branch 1, then branch 2.
        assertEquals(3, rows.size());
        // head: its own 500 at 300/1000
        assertRow(rows.get(0), "500", "150", "20");
        assertEquals("Head Ltd", rows.get(0).get("tcvat_ybhz_yz_zfjgfpb#corporatename"));
        // The tax office arrives as text, not a number, so it is compared as the string "40".
        assertEquals("40", rows.get(0).get("tcvat_ybhz_yz_zfjgfpb#taxoffice"));
        // branch 1 with its two sites: 100 + 200 + 50
        assertRow(rows.get(1), "350", "105", "13");
        // branch 2 has no figures
        assertRow(rows.get(2), "0", "0", "0");
        // a period with no confirmed policy: no rows
        assertTrue(rows("2024-04-01", "2024-04-30").isEmpty());
    }
}
