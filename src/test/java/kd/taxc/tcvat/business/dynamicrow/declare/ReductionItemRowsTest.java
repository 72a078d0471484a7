/*
 * Checks the reduction-item and pre-levy transfer rows and formulas that the dynamic-row plugins
 * give the host for the reductions.json fixture. Each test sends a "fetch" to the HostRunner:
 * first the plugin class names, then key=value words built from march's single-month parameters.
 * The printed "rows: " or "formulas: " output is then parsed with fastjson. The rows helper
 * reduces each fetched row to its swsxdm and three amounts, sorted by key so whole maps can be
 * compared as strings.
 */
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

import com.alibaba.fastjson.JSON;

/**
 * Reduction-item rows and their formulas, and pre-levy transfer-form rows, as the host
 * asks the dynamic-row plugins for them, on src/test/resources/reduction/reductions.json.
 */
public class ReductionItemRowsTest {
    private static final long HENAN = 1636309081566231552L;

    /**
     * Reassigned from the fixture before each test by load.
     */
    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/reduction/reductions.json");
    }

    /** What the template page's fetch prints after the given words. */
    private String fetch(Map<String, Object> params, String... classes) throws Exception {
        // The class names come first, and the parameters follow as key=value words in the map's
        // iteration order.
        List<String> words = new ArrayList<>(Arrays.asList(classes));
        params.forEach((k, v) -> words.add(k + "=" + v));
        return r.act("fetch", words.toArray(new String[0]));
    }

    /** The rows or formulas a fetch printed. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> printedRows(String printed) {
        String line = printed.substring(printed.indexOf("rows: ") + "rows: ".length());
        // parseArray returns raw Map elements, so the cast goes through List<?> and the warning is
        // suppressed.
        return (List<Map<String, Object>>) (List<?>) JSON.parseArray(line.substring(0, line.indexOf('\n')), Map.class);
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
        p.put("draftmainid", 800L);
        return p;
    }

    /** swsxdm → "qcye bqfse bqsjdjse" of each row the fetch plugin gives. */
    private Map<String, String> rows(Map<String, Object> extendParams) throws Exception {
        // The TreeMap orders by swsxdm, so toString prints "{111=…, 333=…, 789…}" in that string
        // order, which the asserted texts rely on.
        Map<String, String> rows = new TreeMap<>();
        for (Map<String, Object> row : printedRows(fetch(extendParams, TcvatJmxmFetchDataPlugin.class.getName()))) {
            rows.put(String.valueOf(row.get("tcvat_ybnsr_jsxm#swsxdm")), amount(row.get("tcvat_ybnsr_jsxm#qcye")) + " "
                    + amount(row.get("tcvat_ybnsr_jsxm#bqfse")) + " " + amount(row.get("tcvat_ybnsr_jsxm#bqsjdjse")));
        }
        return rows;
    }

    private static String amount(Object value) {
        // Normalises a number through its text, so 30.50 gives "30.5" and 1E+2 gives "100". A
        // missing column makes value.toString() throw NullPointerException.
        return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    public void rowsCarryLastClosingBalanceAndThisPeriodsReductions() throws Exception {
        Map<String, String> rows = rows(march("1", "900", 1L));
        // 111: 100 carried + 30; 222 closed at 0 with nothing new: no row; 333: 20.5 + 10; 444 is another tax item
        assertEquals("{111=100 30 0, 333=0 30.5 0}", rows.toString());
        // fill method "1": the stored return rows as they are
        Map<String, Object> stored = march("2", null, 1L);
        // With no presbbid, org 2 fills from its stored return rather than carrying a previous
        // return forward.
        stored.remove("presbbid");
        List<Map<String, Object>> storedRows = printedRows(fetch(stored, TcvatJmxmFetchDataPlugin.class.getName()));
        assertEquals(2, storedRows.size());
        assertEquals("666", String.valueOf(storedRows.get(1).get("tcvat_ybnsr_jsxm#swsxdm")));
        // Both sides are BigDecimal built from text, and BigDecimal.equals compares scale, so a
        // printed 3.00 would not equal "3".
        assertEquals(new BigDecimal("3"), new BigDecimal(storedRows.get(1).get("tcvat_ybnsr_jsxm#bqsjdjse").toString()));
    }

    @Test
    public void henanAnnualQuotaStartsAgainInANewYear() throws Exception {
        // last return ended 2023-12: the quota row's 50 is not carried, other rows are
        assertEquals("{111=40 30 0, 333=0 30.5 0}", rows(march("1", "901", HENAN)).toString());
        assertEquals("{111=40 30 0, 333=0 30.5 0, 789806480307039232=50 0 0}", rows(march("1", "901", 1L)).toString());
    }

    @Test
    public void reductionFormulasShareOutTheTaxPayableOverTheFetchedRows() throws Exception {
        // the page gives the rows fetched (111, 333) to the formula plugin as group "tcvat_ybnsr_jsxm#2"
        Map<String, Object> params = march("1", "900", 1155767441758909440L);
        // orgid is added next to march's orgId, and dynrowno names the group whose rows the
        // formula plugin receives.
        params.put("orgid", "1");
        params.put("dynrowno", "tcvat_ybnsr_jsxm#2");
        String printed = fetch(params, TcvatJmxmFetchDataPlugin.class.getName(), TcvatJmxmDynamicCustomFormulaPlugin.class.getName());
        // Everything after "formulas: " is parsed as one JSON object, up to the end of the output.
        Map<String, Object> formulas = JSON.parseObject(printed.substring(printed.indexOf("formulas: ") + "formulas: ".length()));
        String second = formulas.get("tcvat_ybnsr_jsxm#3#bqsjdjse").toString();
        // The formula is passed as the failure message, so a failing check prints it.
        assertTrue(second, second.contains("{Q[tcvat_xgm_zb#1#ynse]}") && second.contains("-{Q[tcvat_ybnsr_jsxm#2#bqsjdjse]}"));
        assertTrue(formulas.get("tcvat_ybnsr_fb4#1#bqfse").toString().contains("{Q[tcvat_ybnsr_jsxm#3#bqfse]}"));
        // Rows 1 and 3 of tcvat_sb_fjsf must get the same xejmje formula.
        assertEquals(formulas.get("tcvat_sb_fjsf#1#xejmje"), formulas.get("tcvat_sb_fjsf#3#xejmje"));
        // not a general taxpayer, and no dynamic rows: no formulas at all
        params.put("taxpayertype", "zzsxgmnsr");
        // Small-scale taxpayer type and no dynrowno: the output must end with an empty formulas
        // object.
        params.remove("dynrowno");
        printed = fetch(params, TcvatJmxmFetchDataPlugin.class.getName(), TcvatJmxmDynamicCustomFormulaPlugin.class.getName());
        assertTrue(printed, printed.endsWith("formulas: {}\n"));
    }

    @Test
    public void preLevyTransferFormsGetOneEmptyRowAndTheirFormulas() throws Exception {
        // With no parameters, each transfer fetch plugin prints a single row with no fields.
        assertTrue(fetch(new HashMap<>(), TcvatCddXxseFetchDataPlugin.class.getName()).endsWith("rows: [{}]\n"));
        assertTrue(fetch(new HashMap<>(), TcvatCddJxseFetchDataPlugin.class.getName()).endsWith("rows: [{}]\n"));
        String printed = fetch(new HashMap<>(), TcvatCddJxxseCustomFormulaPlugin.class.getName());
        Map<String, Object> formulas = JSON.parseObject(printed.substring(printed.indexOf("formulas: ") + "formulas: ".length()));
        // The pre-levy formula plugin gives exactly five cell formulas.
        assertEquals(5, formulas.size());
        assertEquals("{Q[tcvat_ybnsr_fb2#12#se]}", formulas.get("tcvat_yzhz_cddjxxz#2#bqfsjx"));
    }
}
