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
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** J49: the pre-levy tax share rows of a summary filing head, on src/test/resources/j49/share.json. */
public class TaxShareRowsTest {

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/j49/share.json");
    }

    private static List<Map<String, Object>> rows(String start, String end) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "10");
        params.put("startdate", start);
        params.put("enddate", end);
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setExtendParams(params);
        return new TcvatYbhzYzTaxShareCalculateFetchDataPlugin().query(vo);
    }

    private static void assertRow(Map<String, Object> row, String sale, String share, String simple) {
        assertEquals(0, new BigDecimal(sale).compareTo((BigDecimal) row.get("tcvat_ybhz_yz_zfjgfpb#normaltaxsale")));
        assertEquals(0, new BigDecimal(share).compareTo((BigDecimal) row.get("tcvat_ybhz_yz_zfjgfpb#ynsefpe")));
        assertEquals(0, new BigDecimal(simple).compareTo((BigDecimal) row.get("tcvat_ybhz_yz_zfjgfpb#jyjsynse")));
    }

    @Test
    public void levelOneAndTwoOrgsShareTheTaxByTheirSalesWithTheirSites() {
        List<Map<String, Object>> rows = rows("2024-03-01", "2024-03-31");
        assertEquals(3, rows.size());
        // head: its own 500 at 300/1000
        assertRow(rows.get(0), "500", "150", "20");
        assertEquals("Head Ltd", rows.get(0).get("tcvat_ybhz_yz_zfjgfpb#corporatename"));
        assertEquals("40", rows.get(0).get("tcvat_ybhz_yz_zfjgfpb#taxoffice"));
        // branch 1 with its two sites: 100 + 200 + 50
        assertRow(rows.get(1), "350", "105", "13");
        // branch 2 has no figures
        assertRow(rows.get(2), "0", "0", "0");
        // a period with no confirmed policy: no rows
        assertTrue(rows("2024-04-01", "2024-04-30").isEmpty());
    }
}
