package kd.taxc.tcvat.business.dynamicrow.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * J48: the multi-column overview rows of an accrual draft, one general and one jzjt row per
 * accounting org, and their formulas, on src/test/resources/j48/accrual.json.
 */
public class ZlbMultiRowsTest {

    private static List<Map<String, Object>> rows(String orgId) throws Exception {
        new HostRunner("src/test/resources/j48/accrual.json");
        Map<String, Object> params = new HashMap<>();
        params.put("skssqq", "2024-01-01");
        params.put("skssqz", "2024-03-31");
        params.put("draftpurpose", "sjjt");
        params.put("taxPayerType", "zzsybnsr");
        params.put("deadLine", "ajsb");
        params.put("premultideclaresbbid", "900");
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(orgId);
        vo.setExtendParams(params);
        return new TcvatZlbMultiFetchDataPlugin().query(vo);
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
    public void formulasFollowEachRowsItemType() {
        List<Map<String, String>> rowList = new ArrayList<>();
        for (String xm : new String[]{"ybxm", "jzjtxm"}) {
            Map<String, String> row = new HashMap<>();
            row.put("fwdzlb_xm#hszz", xm);
            row.put("fwdzlb_xse5xsehj#hszz", "0");
            row.put("fwdzlb_qmldse14ydkjxse#hszz", "0");
            rowList.add(row);
        }
        DynamicRowModel dyn = new DynamicRowModel();
        dyn.setDynRowNo("hszz#1");
        dyn.setRowList(rowList);
        DynamicRowModel other = new DynamicRowModel();
        other.setDynRowNo("other#1");
        List<Map<String, String>> threeRows = new ArrayList<>(rowList);
        threeRows.add(rowList.get(0));
        other.setRowList(threeRows);
        Map<String, FormulaVo> formulas = new TcvatZlbMultiDynamicCustomFormulaPlugin().query(Arrays.asList(dyn, other));
        assertEquals("{Q[fwdzlb_xse_1asysljsxse#1#hszz]}+{Q[fwdzlb_xse_2ajybfjsxse#1#hszz]}+{Q[fwdzlb_xse_3mdtbfckxse#1#hszz]}"
                + "+{Q[fwdzlb_xse_4msxse#1#hszz]}", formulas.get("fwdzlb_xse5xsehj#1#hszz").getFormula());
        assertTrue(formulas.get("fwdzlb_qmldse14ydkjxse#1#hszz").getFormula().contains("{Q[fwdzlb_qmldse13sqldse#1#hszz]}"));
        // the jzjt row (row 2) has only the first two sales columns
        assertEquals("{Q[fwdzlb_xse_1asysljsxse#2#hszz]}+{Q[fwdzlb_xse_2ajybfjsxse#2#hszz]}",
                formulas.get("fwdzlb_xse5xsehj#2#hszz").getFormula());
        // only the "hszz#1" group gets formulas
        assertTrue(formulas.keySet().toString(), formulas.keySet().stream().noneMatch(k -> k.contains("#3#")));
    }
}
