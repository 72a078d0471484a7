package kd.taxc.tcvat.business.service.engine.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The step-3 task service of the draft page ("runEngineBeforeNextStep"), run for the draft that the fetch task has just
 * fetched: the group draft of src/test/resources/draftengine/ybhz.json (its overview cells are the stored draft's,
 * its row 31 a template formula) and the general draft of ybnsr.json; its save on the draft page of
 * src/test/resources/draft/draft.json.
 */
public class TcvatSecondDraftReportTaskServiceTest {

    private HostRunner r;

    /** The fetch of the org's January draft, then the org's draft page opened on January. */
    private void fetchAndOpen(String data, String orgId, String... fetch) throws Exception {
        r = new HostRunner(data);
        String[] task = new String[fetch.length + 5];
        task[0] = TcvatDraftEngineCalcTask.class.getName();
        task[1] = "orgid=" + orgId;
        task[2] = "startdate=2024-01-01";
        task[3] = "enddate=2024-01-31";
        task[4] = "draftpurpose=nssb";
        System.arraycopy(fetch, 0, task, 5, fetch.length);
        r.act("task", task);
        r.act("open", "tcvat_draft_page", "orgid=" + orgId, "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-01-01");
    }

    /** The step's run for January as the draft page of the org starts it (the page's id among the parameters). */
    private String runStep(String orgId, String taxpayerType, String templateType) throws Exception {
        return r.act("call", TcvatSecondDraftReportTaskService.class.getName() + ".execute", "runEngineBeforeNextStep",
                "{'orgid': '" + orgId + "', 'startdate': '2024-01-01', 'enddate': '2024-01-31', 'taxpayertype': '" + taxpayerType
                        + "', 'draftpurpose': 'nssb', 'templateType': '" + templateType + "', 'pageId': '" + r.getView().getPageId() + "'}");
    }

    private String nextStep(String orgId) throws Exception {
        fetchAndOpen("src/test/resources/draftengine/ybhz.json", "1004", "orgname=Head D", "taxpayertype=zzsybnsr_ybhz",
                "draftnumber=DG4", "datastatus=1", "planid=601");
        if (!"1004".equals(orgId)) {
            r.act("open", "tcvat_draft_page", "orgid=" + orgId, "draftpurpose=nssb");
            r.act("set", "skssqq", "2024-01-01");
        }
        return runStep(orgId, "zzsybnsr_ybhz", "draft_zzsybnsr_ybhz");
    }

    /** "f1/f2/..." of the rows of the entity under the head org, by suborg. */
    private static Map<String, String> bySuborg(String entity, String fields) {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "suborg," + fields, new QFilter[]{new QFilter("org", "=", 1004L)})) {
            StringBuilder text = new StringBuilder();
            for (String field : fields.split(",")) {
                text.append(text.length() == 0 ? "" : "/").append(((BigDecimal) row.get(field)).stripTrailingZeros().toPlainString());
            }
            rows.put(row.getString("suborg"), text.toString());
        }
        return rows;
    }

    @Test
    public void groupDraftSplitsThePayableTaxOverItsOrgs() throws Exception {
        assertTrue(nextStep("1004").contains("returned: {\"code\":200}"));

        // the draft's overview row 31 (output 700 - input 160) is computed and kept on the draft
        DynamicObject row31 = QueryServiceHelper.queryOne("tcvat_zlb_zzsybnsr_ybhz", "ybxm",
                new QFilter[]{new QFilter("sbbid", "=", 850L), new QFilter("ewblxh", "=", "31")});
        assertEquals("540", row31.getBigDecimal("ybxm").stripTrailingZeros().toPlainString());

        // the fetched income rows by org: sales, output tax, input tax shared by output tax, payable
        assertEquals("{1004=4000/520/118.86/401.14, 1005=3000/180/41.14/138.86}",
                bySuborg("tcvat_ybhz_zlb_sehf", "amount,taxamount,dktaxamount,ybtse").toString());
        // allocation by income: the head's goods tax and the branch's service tax
        assertEquals("{1004=4000/100/401.14/0, 1005=0/0/0/138.86}", bySuborg("tcvat_ybhz_zlb_jgfpb", "xssr,fpbl,fpse,ysfwfpse").toString());
        DynamicObject total = QueryServiceHelper.queryOne("tcvat_ybhz_zlb_hjb", "fpxssrhj,ybtsehj,jxsjdksehj", new QFilter[]{new QFilter("org", "=", 1004L)});
        assertEquals("7000/540/160", total.getBigDecimal("fpxssrhj").stripTrailingZeros().toPlainString() + "/"
                + total.getBigDecimal("ybtsehj").toPlainString() + "/" + total.getBigDecimal("jxsjdksehj").stripTrailingZeros().toPlainString());
    }

    @Test
    public void anOrgThatHeadsNoSummaryPlanIsRefused() throws Exception {
        try {
            nextStep("1005");
            fail("a branch has no summary plan of its own");
        } catch (RuntimeException e) {
            assertEquals("该申报组织未查询到可用的汇总方案。", e.getCause().getMessage());
        }
    }

    @Test
    public void generalDraftGetsOneOverviewReportHoweverOftenTheStepRuns() throws Exception {
        fetchAndOpen("src/test/resources/draftengine/ybnsr.json", "1001", "orgname=Org A", "taxpayertype=zzsybnsr",
                "draftnumber=DG1", "sbbid=800", "datastatus=1");
        assertTrue(runStep("1001", "zzsybnsr", "draft_zzsybnsr").contains("returned: {\"code\":200}"));
        assertTrue(runStep("1001", "zzsybnsr", "draft_zzsybnsr").contains("returned: {\"code\":200}"));
        DynamicObjectCollection reports = QueryServiceHelper.query("tcvat_declare_main_tsc", "templatetype,draftpurpose",
                new QFilter[]{new QFilter("org", "=", 1001L)});
        assertEquals(1, reports.size());
        assertEquals("draft_zzsybnsr_multi/nssb", reports.get(0).getString("templatetype") + "/" + reports.get(0).getString("draftpurpose"));
    }

    @Test
    public void multiReportStoresTheCellsItsFormulasComputeFromTheMonthsSheets() throws Exception {
        // the fetched sheets of the month (13% sales 6500 on row 1, 9% 2000 on row 2); ZLB line 1 = 13% sales + 9% sales,
        // the multi report's first sales cell = ZLB line 1 (src/test/resources/draftengine/ybnsrsheets.json)
        r = new HostRunner("src/test/resources/draftengine/ybnsrsheets.json");
        r.act("open", "tcvat_draft_page", "orgid=1001", "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-01-01");
        assertTrue(runStep("1001", "zzsybnsr", "draft_zzsybnsr").contains("returned: {\"code\":200}"));
        DynamicObject report = QueryServiceHelper.queryOne("tcvat_declare_main_tsc", "id", new QFilter[]{new QFilter("org", "=", 1001L)});
        DynamicObject cell = QueryServiceHelper.queryOne("tpo_declare_detail_tsc", "cellnumber,value",
                new QFilter[]{new QFilter("entryid", "=", report.getLong("id"))});
        assertEquals("fwdzlb_xse_1asysljsxse#1#hszz=8500", cell.getString("cellnumber") + "=" + cell.getString("value"));
    }
}
