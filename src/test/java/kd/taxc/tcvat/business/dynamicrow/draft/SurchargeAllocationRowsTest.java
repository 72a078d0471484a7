package kd.taxc.tcvat.business.dynamicrow.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** J47: the surcharge allocation rows of a summary filing head and its branches, on src/test/resources/j47/surcharges.json. */
public class SurchargeAllocationRowsTest {
    private static final String ROW = "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_";

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/j47/surcharges.json");
    }

    private static List<Map<String, Object>> rows(String start, String end) {
        Map<String, Object> params = new HashMap<>();
        params.put("skssqq", start);
        params.put("skssqz", end);
        params.put("taxlimit", "month");
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId("10");
        vo.setExtendParams(params);
        return new FjsffpMultiFetchDataPlugin().query(vo);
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
    public void eachOrgGetsARowPerSurchargeComputedFromTheAllocationAndTheReturn() {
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
    public void aPeriodBeforeTheSummaryPlanIsRefused() {
        try {
            rows("2023-03-01", "2023-03-31");
            fail();
        } catch (KDBizException e) {
            assertEquals("该申报组织未查询到可用的汇总方案。", e.getMessage());
        }
    }
}
