package kd.taxc.tcvat.business.dynamicrow.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * J55 (reduction-item rows and their formulas) and J56 (pre-levy transfer-form rows), as the host
 * asks the dynamic-row plugins for them, on src/test/resources/j55/reductions.json.
 */
public class ReductionItemRowsTest {
    private static final long HENAN = 1636309081566231552L;

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/j55/reductions.json");
    }

    private static Map<String, Object> march(String orgId, String preSbbid, long templateId) {
        Map<String, Object> p = new HashMap<>();
        p.put("orgId", orgId);
        p.put("startPeriod", "2024-03");
        p.put("middlePeriod", "2024-03");
        p.put("endPeriod", "2024-03");
        p.put("startdate", "2024-03-01");
        p.put("enddate", "2024-03-31");
        p.put("deadline", "aysb");
        p.put("taxpayertype", "zzsybnsr");
        p.put("templateId", templateId);
        p.put("presbbid", preSbbid);
        return p;
    }

    /** swsxdm → "qcye bqfse bqsjdjse" of each row the fetch plugin gives. */
    private static Map<String, String> rows(Map<String, Object> extendParams) {
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setExtendParams(extendParams);
        Map<String, String> rows = new TreeMap<>();
        for (Map<String, Object> row : new TcvatJmxmFetchDataPlugin().query(vo)) {
            rows.put(String.valueOf(row.get("tcvat_ybnsr_jsxm#swsxdm")), amount(row.get("tcvat_ybnsr_jsxm#qcye")) + " "
                    + amount(row.get("tcvat_ybnsr_jsxm#bqfse")) + " " + amount(row.get("tcvat_ybnsr_jsxm#bqsjdjse")));
        }
        return rows;
    }

    private static String amount(Object value) {
        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    @Test
    public void rowsCarryLastClosingBalanceAndThisPeriodsReductions() {
        Map<String, String> rows = rows(march("1", "900", 1L));
        // 111: 100 carried + 30; 222 closed at 0 with nothing new: no row; 333: 20.5 + 10; 444 is another tax item
        assertEquals("{111=100 30 0, 333=0 30.5 0}", rows.toString());
        // fill method "1": the stored return rows as they are
        BussinessParamsVo stored = new BussinessParamsVo();
        stored.setExtendParams(march("2", null, 1L));
        List<Map<String, Object>> storedRows = new TcvatJmxmFetchDataPlugin().query(stored);
        assertEquals(2, storedRows.size());
        assertEquals(666L, storedRows.get(1).get("tcvat_ybnsr_jsxm#swsxdm"));
        assertEquals(new BigDecimal("3"), new BigDecimal(storedRows.get(1).get("tcvat_ybnsr_jsxm#bqsjdjse").toString()));
    }

    @Test
    public void henanAnnualQuotaStartsAgainInANewYear() {
        // last return ended 2023-12: the quota row's 50 is not carried, other rows are
        assertEquals("{111=40 30 0, 333=0 30.5 0}", rows(march("1", "901", HENAN)).toString());
        assertEquals("{111=40 30 0, 333=0 30.5 0, 789806480307039232=50 0 0}", rows(march("1", "901", 1L)).toString());
    }

    @Test
    public void reductionFormulasUseTheDraftAmountElseShareOutTheTaxPayable() {
        DeclareRequestModel request = new DeclareRequestModel();
        Map<String, String> business = new HashMap<>();
        business.put("orgid", "1");
        business.put("startPeriod", "2024-03");
        business.put("endPeriod", "2024-03");
        business.put("deadline", "aysb");
        business.put("taxpayertype", "zzsybnsr");
        request.setBusinessMap(business);
        DynamicRowModel dyn = new DynamicRowModel();
        dyn.setDynRowNo("tcvat_ybnsr_jsxm#2");
        dyn.setTemplateId(1155767441758909440L);
        List<Map<String, String>> rowList = new ArrayList<>();
        for (String code : Arrays.asList("444", "111")) {
            Map<String, String> row = new HashMap<>();
            row.put("tcvat_ybnsr_jsxm#swsxdm", code);
            row.put("tcvat_ybnsr_jsxm#bqsjdjse", "0");
            rowList.add(row);
        }
        dyn.setRowList(rowList);
        Map<String, FormulaVo> formulas = new TcvatJmxmDynamicCustomFormulaPlugin().queryByDeclareRequestModel(request,
                Arrays.asList(dyn));
        assertEquals("12.35", formulas.get("tcvat_ybnsr_jsxm#2#bqsjdjse").getFormula());
        String second = formulas.get("tcvat_ybnsr_jsxm#3#bqsjdjse").getFormula();
        assertTrue(second, second.contains("{Q[tcvat_xgm_zb#1#ynse]}") && second.contains("-{Q[tcvat_ybnsr_jsxm#2#bqsjdjse]}"));
        assertTrue(formulas.get("tcvat_ybnsr_fb4#1#bqfse").getFormula().contains("{Q[tcvat_ybnsr_jsxm#3#bqfse]}"));
        assertEquals(formulas.get("tcvat_sb_fjsf#1#xejmje").getFormula(), formulas.get("tcvat_sb_fjsf#3#xejmje").getFormula());
        // not a general taxpayer, and no dynamic rows: no formulas at all
        business.put("taxpayertype", "zzsxgmnsr");
        assertTrue(new TcvatJmxmDynamicCustomFormulaPlugin().queryByDeclareRequestModel(request, new ArrayList<>()).isEmpty());
    }

    @Test
    public void preLevyTransferFormsGetOneEmptyRowAndTheirFormulas() {
        assertEquals(Arrays.asList(new HashMap<>()), new TcvatCddXxseFetchDataPlugin().query(new BussinessParamsVo()));
        assertEquals(Arrays.asList(new HashMap<>()), new TcvatCddJxseFetchDataPlugin().query(new BussinessParamsVo()));
        Map<String, FormulaVo> formulas = new TcvatCddJxxseCustomFormulaPlugin().query(new ArrayList<>());
        assertEquals(5, formulas.size());
        formulas.forEach((key, vo) -> assertEquals(key, vo.getFormulaKey()));
        assertEquals("{Q[tcvat_ybnsr_fb2#12#se]}", formulas.get("tcvat_yzhz_cddjxxz#2#bqfsjx").getFormula());
    }
}
