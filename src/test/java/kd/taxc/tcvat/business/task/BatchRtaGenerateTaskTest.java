package kd.taxc.tcvat.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;
import kd.bos.list.ListShowParameter;

/**
 * The scheduled batch of RTA drafts, run as the scheduler runs it, and the RTA list showing the drafts it
 * stored, on src/test/resources/rtabatch/returns.json.
 */
public class BatchRtaGenerateTaskTest {
    /** The subtask class the batch names; the scheduler loads it by that name. */
    static final Class<?> SUBTASK = SingleRtaGenerateTask.class;

    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/rtabatch/returns.json");
    }

    private static JSONObject result(String printed) {
        return JSON.parseObject(printed.substring(printed.indexOf("task result: ") + 13, printed.indexOf('\n', printed.indexOf("task result: "))));
    }

    private String batch(String executeTime) throws Exception {
        return runner.act("task", BatchRtaGenerateTask.class.getName(), "userid=7", "executeTime=" + executeTime);
    }

    @Test
    public void lastMonthsDeclaredGeneralReturnsWithoutAnRtaDraftGetOneDraftEach() throws Exception {
        String printed = batch("2024-04-10");
        JSONArray results = result(printed).getJSONArray("subTaskResults");
        // org 2 already has its draft, org 3 files as small-scale, org 4 has not declared
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            JSONObject sub = results.getJSONObject(i);
            assertEquals(i == 0 ? "1" : "5", sub.getJSONObject("businessParams").getString("orgid"));
            assertEquals(i + 1, sub.getIntValue("taskSerialNumber"));
            assertEquals("true", sub.getString("success"));
            assertTrue(sub.getString("executeDetail"), sub.getString("executeDetail").matches("底稿SBB\\d{12}生成成功。"));
            assertEquals("2024-03-31", sub.getString("skssqz"));
        }
        assertTrue(printed, printed.contains("billstatus=A, org=1, templatetype=VAT_RTA"));
        assertTrue(printed, printed.contains("billstatus=A, org=5, templatetype=VAT_RTA"));
        // under the mainland taxation system, which their provision bills carry
        assertEquals(2, printed.split("templatetype=VAT_RTA, [^\n]*, taxsystem=1}", -1).length - 1);
        // the summary head's draft compares accrued and declared VAT shares of the head (120 / 118) and its branch (30 / 32)
        assertTrue(printed, printed.contains("index=1, cellnumber=sefpbd_dynrow#sefpbd_ybhwjlwybxmjtje, value=120,"));
        assertTrue(printed, printed.contains("index=1, cellnumber=sefpbd_dynrow#sefpbd_ybhwjlwybxmsbje, value=118,"));
        assertTrue(printed, printed.contains("index=2, cellnumber=sefpbd_dynrow#sefpbd_ybhwjlwybxmsbje, value=32,"));
        // run in a month after which nothing was declared: no subtasks
        assertEquals(0, result(batch("2024-06-10")).getJSONArray("subTaskResults").size());
    }

    /** A summary head whose plan sums by way 2 gets the summary template, as the RTA page picks it (src/test/resources/rtabatch/hz.json). */
    @Test
    public void aSummaryHeadsDraftTakesTheSummaryTemplate() throws Exception {
        String printed = new HostRunner("src/test/resources/rtabatch/hz.json").act("task", BatchRtaGenerateTask.class.getName(), "userid=7",
                "executeTime=2024-02-10");
        assertTrue(printed, printed.contains("billstatus=A, org=1004, templatetype=VAT_RTA_HZ,"));
    }

    @Test
    public void aStoredDraftOpensItsReturnFromTheRtaList() throws Exception {
        Matcher draft = Pattern.compile("saved tpo_declare_main_tsd \\{id=(\\d+), billstatus=A, org=1,").matcher(batch("2024-04-10"));
        assertTrue(draft.find());
        runner.act("open", "tcvat_rta_query");
        runner.act("select", "billlistap", draft.group(1));
        assertTrue(runner.act("do", "viewsbb").contains("form: bos_list (MainNewTabPage)"));
        ListShowParameter shown = (ListShowParameter) runner.getView().getShownForms().get(0);
        assertEquals("tcvat_zzs_declare_list", shown.getBillFormId());
        assertEquals("[id in (21)]", shown.getListFilterParameter().getQFilters().toString());
    }

    @Test
    public void anOrgWithoutADeclaredReturnOrWithADraftAlreadyIsRefused() throws Exception {
        JSONObject undeclared = result(runner.act("task", SUBTASK.getName(), "orgid=4", "startdate=2024-03-01", "enddate=2024-03-31"));
        assertEquals("false", undeclared.getString("success"));
        assertEquals("该组织当期没有已申报的一般纳税人申报表，不生成底稿。", undeclared.getString("executeDetail"));
        JSONObject drafted = result(runner.act("task", SUBTASK.getName(), "orgid=2", "startdate=2024-03-01", "enddate=2024-03-31"));
        assertEquals("false", drafted.getString("success"));
        assertEquals("该组织当期已存在RTA底稿。", drafted.getString("executeDetail"));
    }
}
