package kd.taxc.tcvat.business.service.engine.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.HostRunner;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;

/**
 * J19: the step-3 task service of the draft page ("runEngineBeforeNextStep"), run for the draft that J18 has just
 * fetched: the group draft of src/test/resources/draftengine/ybhz.json (its overview cells are the stored draft's,
 * its row 31 a template formula) and the general draft of ybnsr.json; its save on the draft page of
 * src/test/resources/draft/draft.json.
 */
public class TcvatSecondDraftReportTaskServiceTest {

    private static void fetchTheGroupDraft() throws Exception {
        new HostRunner("src/test/resources/draftengine/ybhz.json").act("task", TcvatDraftEngineCalcTask.class.getName(),
                "orgid=1004", "orgname=Head D", "startdate=2024-01-01", "enddate=2024-01-31", "taxpayertype=zzsybnsr_ybhz",
                "draftpurpose=nssb", "draftnumber=DG4", "datastatus=1", "planid=601");
    }

    /** The step's run for January as the draft page of the org starts it. */
    private static BaseResult runStep(String orgId, String taxpayerType, String templateType) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgId);
        params.put("startdate", "2024-01-01");
        params.put("enddate", "2024-01-31");
        params.put("taxpayertype", taxpayerType);
        params.put("draftpurpose", "nssb");
        params.put("templateType", templateType);
        params.put("pageId", "draftpage-" + orgId);
        return new TcvatSecondDraftReportTaskService().execute("runEngineBeforeNextStep", params);
    }

    private static BaseResult nextStep(String orgId) throws Exception {
        fetchTheGroupDraft();
        // what the draft page holds for the step
        new PageCache("draftpage-" + orgId).put("taxPayerType", "zzsybnsr_ybhz");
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
        assertEquals(BaseResult.OK, nextStep("1004").getCode());

        // the draft's overview row 31 (output 700 - input 160) is computed and kept on the draft
        DynamicObject row31 = QueryServiceHelper.queryOne("tcvat_zlb_zzsybnsr_ybhz", "ybxm",
                new QFilter[]{new QFilter("sbbid", "=", 850L), new QFilter("ewblxh", "=", "31")});
        assertEquals("540", row31.getBigDecimal("ybxm").stripTrailingZeros().toPlainString());

        // J18's income rows by org: sales, output tax, input tax shared by output tax, payable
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
        new HostRunner("src/test/resources/draftengine/ybnsr.json").act("task", TcvatDraftEngineCalcTask.class.getName(),
                "orgid=1001", "orgname=Org A", "startdate=2024-01-01", "enddate=2024-01-31", "taxpayertype=zzsybnsr",
                "draftpurpose=nssb", "draftnumber=DG1", "sbbid=800", "datastatus=1");
        PageCache page = new PageCache("draftpage-1001");
        page.put("taxpayertype", "zzsybnsr");
        page.put("draftpurpose", "nssb");
        assertEquals(BaseResult.OK, runStep("1001", "zzsybnsr", "draft_zzsybnsr").getCode());
        assertEquals(BaseResult.OK, runStep("1001", "zzsybnsr", "draft_zzsybnsr").getCode());
        DynamicObjectCollection reports = QueryServiceHelper.query("tcvat_declare_main_tsc", "templatetype,draftpurpose",
                new QFilter[]{new QFilter("org", "=", 1001L)});
        assertEquals(1, reports.size());
        assertEquals("draft_zzsybnsr_multi/nssb", reports.get(0).getString("templatetype") + "/" + reports.get(0).getString("draftpurpose"));
    }

    @Test
    public void saveStoresTheMultiDimensionReportShownOnStepThree() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draft/draft.json");
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-04-01");
        r.act("taskend", "runEngineBeforeNextStep");
        IFormView zlb = r.getView().getView(r.getView().getPageCache().get("zlbpageid"));
        IFormView report = zlb.getView(zlb.getPageCache().get("multideclarereportpageid"));
        // the report page (the draft has an accrual plan) shows its first dimension row's input tax changed (stored: 160)
        CacheUtils.getInstance().setDataAndOrginalResult(report.getPageCache(), Collections.singletonMap("fwdzlb_jxse_9jxse#1#hszz", "175"));

        TcvatSecondDraftReportTaskService service = new TcvatSecondDraftReportTaskService();
        service.setView(r.getView());
        assertEquals(BaseResult.OK, service.execute("save", new HashMap<>()).getCode());
        DynamicObjectCollection cells = QueryServiceHelper.query("tpo_declare_detail_tsc", "id,value", new QFilter[]{new QFilter("entryid", "=", 440L)});
        assertEquals(1, cells.size());
        assertEquals("441/175", cells.get(0).getString("id") + "/" + cells.get(0).getString("value"));
    }
}
