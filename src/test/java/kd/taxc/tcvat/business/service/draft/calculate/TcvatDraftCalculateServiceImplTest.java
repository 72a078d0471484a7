package kd.taxc.tcvat.business.service.draft.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.devhost.HostRunner;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.GradualSummaryResult;

/**
 * The gradual (level-by-level) summary of a general-taxpayer draft's sub-reports, as the report
 * library calls it, from the start, on src/test/resources/draftengine/gradual.json (sub-drafts 801 and 802 of two orgs, 803 of
 * a third).
 */
public class TcvatDraftCalculateServiceImplTest {

    /** The summary of the sub-reports, called from the start with the library's params as JSON (none: no request). */
    private static GradualSummaryResult summarise(String subReports) throws Exception {
        return summarise(subReports, "zzsybnsr");
    }

    /** The same, for a draft of the given taxpayer type. */
    private static GradualSummaryResult summarise(String subReports, String taxPayerType) throws Exception {
        String params = subReports == null ? "{}" : "{'requestModel': {'orgId': 1005, 'skssqq': '2024-01-01', 'skssqz': '2024-01-31',"
                + " 'templateId': 77, 'businessMap': {'draftpurpose': 'nssb', 'taxPayerType': '" + taxPayerType + "'},"
                // a rolled-up cell of the overview, not mapped to a draft sheet
                + " 'gradualSummaryVo': {'subReportIds': " + subReports + ", 'rollingCellMap': {'tcvat_zlb_ybnsr#1#ybxm': '1'}}}}";
        String printed = new HostRunner("src/test/resources/draftengine/gradual.json").act("call",
                TcvatDraftCalculateServiceImpl.class.getName() + ".calculate", params);
        return JSON.parseObject(printed.split("returned: ")[1].split("\n")[0], GradualSummaryResult.class);
    }

    /** The rows of one sheet of the result (keys "entity_1#n#entity_field"), each {field=value,...} for the fields asked. */
    private static List<String> rows(GradualSummaryResult result, String entity, String... fields) {
        for (DynamicRowModel model : result.getDynList()) {
            if (model.getDynRowNo().equals(entity + "_1#1")) {
                List<String> rows = new java.util.ArrayList<>();
                for (Map<String, String> row : model.getRowList()) {
                    Map<String, String> picked = new TreeMap<>();
                    int n = rows.size() + 1;
                    for (String field : fields) {
                        picked.put(field, row.get(entity + "_1#" + n + "#" + entity + "_" + field));
                    }
                    rows.add(picked.toString());
                }
                rows.sort(String::compareTo);
                return rows;
            }
        }
        return null;
    }

    @Test
    public void sumsTheSubReportsRowsOfEachSheetByTheirKeys() throws Exception {
        GradualSummaryResult result = summarise("[801, 802]");
        // the same rule of both orgs in one row; 803 is not a sub-report
        assertEquals("[{description=Goods 13%, org=1005, specialinvoiceamount=1500.00, specialtaxamount=195.00},"
                        + " {description=Services 6%, org=1005, specialinvoiceamount=2000.00, specialtaxamount=120.00}]",
                rows(result, "tcvat_account_summary", "org", "description", "specialinvoiceamount", "specialtaxamount").toString());
        assertEquals("[{amount=1000.00, count=2, deductiontype=1301, taxamount=116.00}]",
                rows(result, "tcvat_deduction_summary", "deductiontype", "count", "amount", "taxamount").toString());
        // every sheet of the draft is summed
        assertEquals(12, result.getDynList().size());
        assertTrue(result.getPreData().isEmpty());

        // a call without request gives an empty result
        result = summarise(null);
        assertTrue(result.getDynList() == null || result.getDynList().isEmpty());
    }

    /** A small-scale taxpayer's draft has no sheets summed here: an empty result, not a failure. */
    @Test
    public void smallScaleDraftGivesAnEmptyResult() throws Exception {
        GradualSummaryResult result = summarise("[801, 802]", "zzsxgmnsr");
        assertTrue(result.getDynList() == null || result.getDynList().isEmpty());
        assertTrue(result.getPreData() == null || result.getPreData().isEmpty());
    }
}
