package kd.taxc.tcvat.business.dynamicrow.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

import com.alibaba.fastjson.JSON;

/**
 * The multi-column overview rows of an accrual draft, one general and one jzjt row per
 * accounting org, and their formulas, on src/test/resources/zlbmulti/accrual.json.
 */
public class ZlbMultiRowsTest {

    /** What the template page's fetch of the quarter's accrual rows of the org prints, with more words after. */
    private static String fetch(String orgId, String... more) throws Exception {
        List<String> words = new ArrayList<>(Arrays.asList(TcvatZlbMultiFetchDataPlugin.class.getName()));
        words.addAll(Arrays.asList(more));
        words.addAll(Arrays.asList("orgid=" + orgId, "skssqq=2024-01-01", "skssqz=2024-03-31", "draftpurpose=sjjt",
                "taxPayerType=zzsybnsr", "deadLine=ajsb", "premultideclaresbbid=900"));
        return new HostRunner("src/test/resources/zlbmulti/accrual.json").act("fetch", words.toArray(new String[0]));
    }

    /** The rows printed (numbers as decimals). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String orgId) throws Exception {
        String printed = fetch(orgId);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) JSON.parseArray(
                printed.substring(printed.indexOf("rows: ") + "rows: ".length()), Map.class);
        rows.forEach(row -> row.replaceAll((k, v) -> v instanceof Number ? new BigDecimal(v.toString()) : v));
        return rows;
    }

    private static String cells(Map<String, Object> row, String... cells) {
        StringBuilder s = new StringBuilder();
        for (String cell : cells) {
            Object v = row.get("fwdzlb_" + cell + "#hszz");
            s.append(s.length() == 0 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        }
        return s.toString();
    }

    @Test
    public void eachAccountingOrgGetsAGeneralAndAJzjtRowFromItsDrafts() throws Exception {
        List<Map<String, Object>> rows = rows("1");
        assertEquals(4, rows.size());
        String[] shown = {"hszz", "xm", "ywwd", "xse_1asysljsxse", "xse_2ajybfjsxse", "xxse_6hwjjgxlxplw", "xxse_7fwbdchwxzc",
            "jxse_9jxse", "qmldse13sqldse", "zzsse_28jyjsxm"};
        // plant 1: goods at 13% and a simplified 3% sale (December's is outside the quarter); input 90; last credit 55
        assertEquals("101 ybxm —— 1000 200 130 0 90 55 6", cells(rows.get(0), shown));
        assertEquals("101 jzjtxm —— 0 0 0 0 0 0 0", cells(rows.get(1), shown));
        // plant 2: a jzjt service sale, refunded as its product says
        assertEquals("102 jzjtxm —— 500 0 0 30 0 0 0", cells(rows.get(3), shown));
        assertEquals("超税负退税 3% 1", cells(rows.get(3), "jzjtse_37_tsfs", "jzjtse_38_tsbl", "jmxmmc"));
        // an org without drafts: no rows
        assertTrue(rows("2").isEmpty());
    }

    @Test
    public void cell24AddsEachRowsOwnReductionsToItsOpening() throws Exception {
        // plant 1 has a reduction of 30 for the general row and 20 for the jzjt row, and no opening
        List<Map<String, Object>> rows = rows("1");
        assertEquals("30 30", cells(rows.get(0), "jzxmse_23jzfse", "jzxmse_242223jzydjse"));
        assertEquals("20 20", cells(rows.get(1), "jzxmse_23jzfse", "jzxmse_242223jzydjse"));
    }

    @Test
    public void formulasFollowEachRowsItemType() throws Exception {
        // the page gives the rows fetched (a general and a jzjt row per org) to the formula plugin as group "hszz#1"
        String printed = fetch("1", TcvatZlbMultiDynamicCustomFormulaPlugin.class.getName(), "dynrowno=hszz#1");
        Map<String, Object> formulas = JSON.parseObject(printed.substring(printed.indexOf("formulas: ") + "formulas: ".length()));
        assertEquals("{Q[fwdzlb_xse_1asysljsxse#1#hszz]}+{Q[fwdzlb_xse_2ajybfjsxse#1#hszz]}+{Q[fwdzlb_xse_3mdtbfckxse#1#hszz]}"
                + "+{Q[fwdzlb_xse_4msxse#1#hszz]}", formulas.get("fwdzlb_xse5xsehj#1#hszz"));
        assertTrue(formulas.get("fwdzlb_qmldse14ydkjxse#1#hszz").toString().contains("{Q[fwdzlb_qmldse13sqldse#1#hszz]}"));
        // the jzjt row (row 2) has only the first two sales columns
        assertEquals("{Q[fwdzlb_xse_1asysljsxse#2#hszz]}+{Q[fwdzlb_xse_2ajybfjsxse#2#hszz]}", formulas.get("fwdzlb_xse5xsehj#2#hszz"));
    }
}
