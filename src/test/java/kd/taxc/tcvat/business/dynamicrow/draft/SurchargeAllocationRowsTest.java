package kd.taxc.tcvat.business.dynamicrow.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import com.alibaba.fastjson.JSON;

/** The surcharge allocation rows of a summary filing head and its branches, on src/test/resources/surcharge/surcharges.json. */
public class SurchargeAllocationRowsTest {
    private static final String ROW = "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_";

    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/surcharge/surcharges.json");
    }

    /** The rows the template page's fetch prints (numbers as decimals). */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String start, String end) throws Exception {
        String printed = r.act("fetch", FjsffpMultiFetchDataPlugin.class.getName(), "orgid=10", "skssqq=" + start,
                "skssqz=" + end, "taxlimit=month");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) JSON.parseArray(
                printed.substring(printed.indexOf("rows: ") + "rows: ".length()), Map.class);
        rows.forEach(row -> row.replaceAll((k, v) -> v instanceof Number ? new BigDecimal(v.toString()) : v));
        return rows;
    }

    /** "org taxname col1 col2 col4 col5 col6 col9 col12" of a row. */
    private static String show(Map<String, Object> row) {
        StringBuilder s = new StringBuilder(row.get(ROW + "orgnumber") + " " + row.get(ROW + "taxname"));
        for (String col : new String[]{"zzsse", "zzsxejmje", "ldtsbqkce", "sl", "bqynsfe", "xwqylslfjze", "bqybtsfe"}) {
            s.append(' ').append(((BigDecimal) row.get(ROW + col)).stripTrailingZeros().toPlainString());
        }
        return s.toString();
    }

    @Test
    public void eachOrgGetsARowPerSurchargeComputedFromTheAllocationAndTheReturn() throws Exception {
        List<Map<String, Object>> rows = rows("2024-03-01", "2024-03-31");
        assertEquals(9, rows.size());
        // head: 900 allocated; reduction min(40 carried + 25 this period, 50 + 10 on row 28) = 60;
        // refund deduction min(row 62: 30, 960 - rows 27/129: 600) = 30; (960 - 30) * 7% = 65.10, half off
        assertEquals("10 006 900 60 30 0.07 65.1 32.55 32.55", show(rows.get(0)));
        assertEquals("10 019 900 60 30 0.03 27.9 13.95 13.95", show(rows.get(1)));
        assertEquals("Head Ltd", rows.get(0).get(ROW + "nsrmc"));
        // a branch: only its own allocation
        assertEquals("11 006 200 0 0 0.07 14 7 7", show(rows.get(3)));
        assertEquals("4", rows.get(3).get(ROW + "seq"));
        // branch two has education surcharge switched off
        assertEquals("12 019 0 0 0 0 0 0 0", show(rows.get(7)));
    }

    @Test
    public void aPeriodBeforeTheSummaryPlanIsRefused() throws Exception {
        String printed = r.act("fetch", FjsffpMultiFetchDataPlugin.class.getName(), "orgid=10", "skssqq=2023-03-01",
                "skssqz=2023-03-31", "taxlimit=month");
        assertTrue(printed, printed.contains("exception: 该申报组织未查询到可用的汇总方案。"));
        assertFalse(printed, printed.contains("rows: "));
    }
}
