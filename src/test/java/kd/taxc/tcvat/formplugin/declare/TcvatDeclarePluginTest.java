/*
 * Drives the VAT return page through the runner: choosing an org or a date opens the matching
 * return and panel in the page's container, and one-key generate, save, submit and audit run as
 * operations on it. The page keeps the panel's view id in its page cache, so tests reach the panel
 * through it. Results are checked in the runner's text output, in view models and, through
 * QueryServiceHelper, in the rows stored. Most tests use declare.json; one takes a runner whose
 * month draft is already fetched.
 */
package kd.taxc.tcvat.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Preparing the VAT return (and its prefill task through it) on src/test/resources/declare/declare.json. */
public class TcvatDeclarePluginTest {
    private HostRunner r;

    /**
     * Each test starts from a fresh runner, so what one test saves is not seen by another.
     */
    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/declare/declare.json");
    }

    @Test
    public void generalTaxpayerReturnOpensAndOneKeyGeneratesItsDraft() throws Exception {
        r.act("open", "tcvat_declare_page", "orgid=1");
        // A date inside the month is widened to the whole month: 2024-03-10 gives skssqq
        // 2024-03-01 and skssqz 2024-03-31 in the return opened.
        String period = r.act("set", "skssqq", "2024-03-10");
        assertTrue(period, period.contains("form: tcvat_ybnsr_dataflex (InContainer)"));
        assertTrue(period, period.contains("form: bdtaxr_declare_edit (InContainer) {orgid=1, skssqq=2024-03-01, skssqz=2024-03-31, templatetype=zzsybnsr"));

        // The item click must not be cancelled for org 1; for org 5 it is, as the fifth test
        // shows.
        assertFalse(r.act("item", "onekeygenerate").contains("cancelled"));
        String generated = r.act("do", "onekeygenerate");
        assertTrue(generated, generated.contains("success: 一键生成完成。"));
        // The draft is found by org and the month's first day, made with MemoryStore.toDate so it
        // compares as a stored date.
        DynamicObject draft = QueryServiceHelper.queryOne("tctb_draft_main", "templatetype,draftpurpose",
                new QFilter[]{new QFilter("org", "=", 1L), new QFilter("startdate", "=", kd.bos.devhost.MemoryStore.toDate("2024-03-01"))});
        assertEquals("draft_zzsybnsr", draft.getString("templatetype"));
        assertEquals("nssb", draft.getString("draftpurpose"));
        // step 1 of the draft is confirmed with February's rate
        DynamicObject policy = QueryServiceHelper.queryOne("tcvat_policy_confirm", "deductionrate",
                new QFilter[]{new QFilter("orgid", "=", 1L), new QFilter("reportperiod", "=", kd.bos.devhost.MemoryStore.toDate("2024-03-01"))});
        assertEquals("N", policy.getString("deductionrate"));
    }

    @Test
    public void keyFiguresOfTheReturnShowBesideIt() throws Exception {
        r.act("open", "tcvat_declare_page", "orgid=1");
        r.act("set", "skssqq", "2024-03-01");
        // the return page shown holds the figures the user entered; showing its first sheet, it calls the page back
        r.act("view", "bdtaxr_declare_edit");
        r.act("cell", "tcvat_ybnsr_zb#1#bqybtse", "100");
        r.act("cell", "tcvat_ybnsr_zb#3#bqybtse", "20");
        r.act("cell", "tcvat_ybnsr_zb#1#asysljsxse", "800");
        r.act("cell", "tcvat_ybnsr_zb#1#msxse", "200");
        r.act("cell", "tcvat_ybnsr_zb#1#ynsehj", "130");
        r.act("view", "tcvat_declare_page");
        r.act("callback", "0");

        // The panel view is looked up through the id the page caches under pageId; with the main
        // sheet shown, zb is visible and fb1 hidden.
        DevFormView flex = (DevFormView) r.getView().getView(r.getView().getPageCache().get("pageId"));
        assertEquals("tcvat_ybnsr_dataflex", flex.getFormShowParameter().getFormId());
        assertEquals(Boolean.TRUE, flex.getVisible().get("zb"));
        assertEquals(Boolean.FALSE, flex.getVisible().get("fb1"));
        r.act("view", "tcvat_ybnsr_dataflex");
        // A second callback, on the panel's own view, comes before its figures are read.
        r.act("callback", "0");
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) flex.getModel().getValue("bqybtse")));
        assertEquals("13.00%", flex.getModel().getValue("sfl"));

        // saved, the return keeps the figures entered; opened again it is read from its stored rows
        r.act("view", "tcvat_declare_page");
        String saved = r.act("do", "save");
        assertTrue(saved, saved.contains("success: 保存成功。"));
        DynamicObject declare = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,type,billstatus", new QFilter[]{new QFilter("org", "=", 1L)});
        assertEquals("zzsybnsr", declare.getString("type"));
        DynamicObject line1 = QueryServiceHelper.queryOne("tcvat_ybnsr_zb", "bqybtse,msxse",
                new QFilter[]{new QFilter("sbbid", "=", declare.getString("id")), new QFilter("ewblxh", "=", "1")});
        assertEquals(0, new BigDecimal("100").compareTo(line1.getBigDecimal("bqybtse")));
        assertEquals(0, new BigDecimal("200").compareTo(line1.getBigDecimal("msxse")));
        // submitted, the return awaits its audit
        String submitted = r.act("do", "submit");
        // Submit sets billstatus to B and enables unsubmit and audit; audit then sets it to C.
        assertTrue(submitted, submitted.contains("unsubmit=true, audit=true") && submitted.contains("billstatus=B"));
        String audited = r.act("do", "audit");
        assertTrue(audited, audited.contains("success: 审核成功。") && audited.contains("billstatus=C"));
        r.act("open", "tcvat_declare_page", "orgid=1");
        String reopened = r.act("set", "skssqq", "2024-03-01");
        // Once audited, the same month reopens its stored return by id with operation read instead
        // of making a new one.
        assertTrue(reopened, reopened.contains("operation=read, sbbid=" + declare.getString("id")));
    }

    /** The return of a month whose draft was just fetched (scenario/month.json) opens with the figures its template takes from the draft's sheets, saved as shown. */
    @Test
    public void returnOpensWithTheFiguresOfTheMonthsDraft() throws Exception {
        // monthFetched gives a runner whose March draft for org 11 is already fetched; this test
        // works only on that runner, not on r.
        HostRunner month = kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTaskTest.monthFetched();
        month.act("open", "tcvat_declare_page", "orgid=11");
        month.act("set", "skssqq", "2024-03-01");
        // the page shows its first sheet: the panel beside it shows the sheet's key figures
        month.act("callback", "0");
        month.act("view", "tcvat_ybnsr_dataflex");
        month.act("callback", "0");
        // output tax 1430 of the 13% sales less input tax 650, of which 130 rolled out
        assertEquals(0, new BigDecimal("910").compareTo((BigDecimal) month.getView().getModel().getValue("bqybtse")));
        month.act("view", "tcvat_declare_page");
        assertTrue(month.act("do", "save").contains("success: 保存成功。"));
        DynamicObject declare = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{new QFilter("org", "=", 11L), new QFilter("type", "=", "zzsybnsr")});
        // 11000 is the 13% sales figure; 13% of 11000 is the 1430 of output tax above.
        assertEquals(0, new BigDecimal("11000").compareTo(QueryServiceHelper.queryOne("tcvat_ybnsr_zb", "asysljsxse",
                new QFilter[]{new QFilter("sbbid", "=", declare.getString("id"))}).getBigDecimal("asysljsxse")));
    }

    @Test
    public void returnFormFollowsTheTaxpayerAndConflictsAreRefused() throws Exception {
        r.act("open", "tcvat_declare_page", "orgid=3");
        // Org 3 files quarterly as a small-scale taxpayer: February 2024 widens to 2024-01-01 to
        // 2024-03-31 and the small-scale panel opens instead of the general one.
        String small = r.act("set", "skssqq", "2024-02-01");
        assertTrue(small, small.contains("form: tcvat_xgmnsr_dataflex (InContainer)"));
        assertTrue(small, small.contains("skssqq=2024-01-01, skssqz=2024-03-31, templatetype=zzsxgmnsr"));
        // the page shows its first sheet: the small-scale panel shows the main sheet's figures
        r.act("callback", "0");
        DevFormView flex = (DevFormView) r.getView().getView(r.getView().getPageCache().get("pageId"));
        assertEquals(Boolean.TRUE, flex.getVisible().get("xgmnsrzb"));

        r.act("open", "tcvat_declare_page", "orgid=1");
        // For org 1, November 2023 meets a return of another taxpayer type already stored, so only
        // a tip shows and no return page opens.
        String conflict = r.act("set", "skssqq", "2023-11-01");
        assertTrue(conflict, conflict.contains("tip: 组织“Org A”已存在属期为“2023-11-01至2023-11-30”的“增值税小规模纳税人”的申报表，无需生成。"));
        assertFalse(conflict, conflict.contains("bdtaxr_declare_edit"));

        r.act("open", "tcvat_declare_page", "orgid=5");
        r.act("set", "skssqq", "2024-03-01");
        // For org 5 one-key generate is cancelled at the item click, with its error, before the
        // operation runs.
        String stepSummary = r.act("item", "onekeygenerate");
        assertTrue(stepSummary, stepSummary.contains("item onekeygenerate cancelled"));
        assertTrue(stepSummary, stepSummary.contains("error: 暂不支持逐级汇总的组织自动填报功能。"));
    }

    @Test
    public void switchingTheOrgShowsItsReturnOrIsRefused() throws Exception {
        r.act("open", "tcvat_declare_page", "orgid=3");
        // Changing the org field alone reopens the return for the new org, here with org 1's
        // general template.
        String general = r.act("set", "org", "1");
        assertTrue(general, general.contains("form: bdtaxr_declare_edit (InContainer) {orgid=1, skssqq="));
        assertTrue(general, general.contains("templatetype=zzsybnsr"));
        // org 4 has no tax main data
        String refused = r.act("set", "org", "4");
        // The refused switch shows its error and opens no return page.
        assertTrue(refused, refused.contains("error: 当前税务组织的纳税主体信息未审核，或使用状态为不可用，无法执行当前操作。"));
        assertFalse(refused, refused.contains("bdtaxr_declare_edit"));
    }

    @Test
    public void prefillOrgDownloadsTheBureauDataFirst() throws Exception {
        r.act("open", "tcvat_declare_page", "orgid=2");
        String period = r.act("set", "skssqq", "2024-03-01");
        // the prefill ran as the background task; its message shows, then the return opens
        assertTrue(period, period.contains("message: 未连接税局通道，无法下载期初数据。\nform: bdtaxr_declare_edit (InContainer) {orgid=2, skssqq=2024-03-01"));
        // February's bureau data is already there: nothing to download
        String downloaded = r.act("set", "skssqq", "2024-02-01");
        assertFalse(downloaded, downloaded.contains("message: "));
        // The February return still opens, only without the download message before it.
        assertTrue(downloaded, downloaded.contains("form: bdtaxr_declare_edit (InContainer) {orgid=2, skssqq=2024-02-01"));
    }
}
