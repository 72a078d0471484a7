package kd.taxc.tcvat.formplugin.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The VAT draft wizard (tcvat_draft_page / _sjjt) on src/test/resources/draft/draft.json; its licence checks refuse. */
public class TcvatDraftPluginTest {
    private static final String NO_LICENCE = "error: 请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。";

    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/draft/draft.json");
    }

    /** The step page shown in the wizard's container. */
    private IFormView stepPage() {
        return r.getView().getView(r.getView().getPageCache().get("declarepageid"));
    }

    @Test
    public void wizardOpensStepOneForThePeriodAndStopsAtTheLicenceCheck() throws Exception {
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        String period = r.act("set", "skssqq", "2024-03-05");
        assertTrue(period, period.contains("form: tcvat_policy_confirm (InContainer)"));
        assertTrue(period, period.contains("skssqq=2024-03-01") && period.contains("skssqz=2024-03-31"));
        // step 1 opened with the org's income rule shown beside it
        assertEquals("tcvat_policy_confirm", stepPage().getFormShowParameter().getFormId());
        assertTrue(period, period.contains("[tcvat_policy_confirm] form: tcvat_policy_rules") && period.contains("SR01"));

        String next = r.act("click", "next");
        assertTrue(next, next.contains(NO_LICENCE));
        assertFalse(next, next.contains("tcvat_account_tree"));
        // fetching again leads to the sheets as next does: the same licence refusal, no engine task
        r.act("click", "refetch");
        String refetch = r.act("confirm", "refetch", "Yes");
        assertTrue(refetch, refetch.contains(NO_LICENCE) && !refetch.contains("tcvat_account_tree"));
        assertEquals("1", r.getView().getPageCache().get("focuspage"));

        String fast = r.act("do", "fastsetting");
        assertTrue(fast, fast.contains("form: bos_templatetreelist (MainNewTabPage)"));
    }

    /** Step 1's save stores the policy confirmed, tied to its draft, which the engines of step 2 read. */
    @Test
    public void savingStepOneStoresThePolicyConfirmed() throws Exception {
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-03-01");
        r.act("view", "tcvat_policy_confirm");
        r.act("set", "deductionrate", "10%");
        r.act("view", "tcvat_draft_page");
        String saved = r.act("item", "save");
        assertTrue(saved, saved.contains("saved tcvat_policy_confirm {deductionrate=10%"));
        // tied to the period's draft, by which the engines read it
        DynamicObject draft = QueryServiceHelper.queryOne("tctb_draft_main", "id", new QFilter[]{new QFilter("org", "=", 1L),
                new QFilter("startdate", "=", java.sql.Date.valueOf("2024-03-01"))});
        assertEquals("10%", QueryServiceHelper.queryOne("tcvat_policy_confirm", "deductionrate",
                new QFilter[]{new QFilter("sbbid", "=", draft.getLong("id"))}).getString("deductionrate"));
    }

    @Test
    public void anotherOrgIsRefusedAndTheOldOrgStays() throws Exception {
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        String licence = r.act("set", "org", "2");
        assertTrue(licence, licence.contains(NO_LICENCE));
        assertFalse(licence, licence.contains("form: "));
        assertEquals(1L, ((DynamicObject) r.getView().getModel().getValue("org")).getLong("id"));

        String zero = r.act("set", "org", "4");
        assertTrue(zero, zero.contains("error: ”Org D”为核定零申报组织，不支持编制计税底稿。"));
        assertEquals(1L, ((DynamicObject) r.getView().getModel().getValue("org")).getLong("id"));
    }

    /** A quarterly filer's wizard opens on the last whole quarter before today; a date picks the period of the deadline then in force. */
    @Test
    public void quarterlyPeriodsFollowTheFilingDeadline() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        java.time.LocalDate quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).minusMonths(3);
        String opened = r.act("open", "tcvat_draft_page", "orgid=5", "draftpurpose=nssb");
        assertTrue(opened, opened.contains("skssqq=" + quarter + ", skssqz=" + quarter.plusMonths(3).minusDays(1)));
        assertTrue(opened, opened.contains("form: tcvat_xgm_policy_confirm (InContainer)"));

        // an org that filed quarterly as a small-scale taxpayer until 2023: a day of that time picks its quarter
        r.act("open", "tcvat_draft_page", "orgid=6", "draftpurpose=nssb");
        opened = r.act("set", "skssqq", "2023-11-01");
        assertTrue(opened, opened.contains("fields: skssqq=2023-10-01, skssqz=2023-12-31"));
        assertTrue(opened, opened.contains("form: tcvat_xgm_policy_confirm (InContainer)"));
        assertTrue(r.act("set", "skssqq", "2024-02-01").contains("fields: skssqq=2024-02-01, skssqz=2024-02-29"));
        // the small-scale policy page opens as the step page, so the next step stops at the licence check
        HostRunner xgm = new HostRunner("src/test/resources/draftengine/xgm.json");
        xgm.act("open", "tcvat_draft_page", "orgid=1003", "draftpurpose=nssb");
        xgm.act("set", "skssqq", "2024-01-01");
        String next = xgm.act("click", "next");
        assertTrue(next, next.contains("error: 请确保组织的“许可状态”正确"));
    }

    /** A summary-group head's step 1 is the group policy page, for filing and accrual alike. */
    @Test
    public void groupHeadOpensItsStepOneAndStopsAtTheLicenceCheck() throws Exception {
        HostRunner group = new HostRunner("src/test/resources/draftengine/ybhz.json");
        for (String purpose : new String[]{"nssb", "sjjt"}) {
            group.act("open", "nssb".equals(purpose) ? "tcvat_draft_page" : "tcvat_draft_page_sjjt", "orgid=1004", "draftpurpose=" + purpose);
            String period = group.act("set", "skssqq", "2024-03-01");
            assertTrue(period, period.contains("form: tcvat_ybhz_policy_confirm (InContainer)") && period.contains("templatetype=draft_zzsybnsr_ybhz"));
            assertEquals("tcvat_ybhz_policy_confirm",
                    group.getView().getView(group.getView().getPageCache().get("declarepageid")).getFormShowParameter().getFormId());
            String next = group.act("click", "next");
            assertTrue(next, next.contains(NO_LICENCE));
        }
    }

    @Test
    public void storedDraftOpensOnItsPolicyRecord() throws Exception {
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        String opened = r.act("set", "skssqq", "2024-02-01");
        assertTrue(opened, opened.contains("pkid=402") && opened.contains("status=2") && opened.contains("draftId=401"));
        assertEquals("15%", stepPage().getModel().getValue("deductionrate"));
        // step 1 saved while the draft's accrual plan has no summary page open yet: the policy is stored
        assertTrue(r.act("item", "save").contains("saved tcvat_policy_confirm {deductionrate=15%"));
        // a period without a draft starts afresh: a policy change there leaves February's draft data alone
        String july = r.act("set", "skssqq", "2024-07-01");
        assertTrue(july, july.contains("draftId=null") && july.contains("status=0"));
        r.act("view", "tcvat_policy_confirm");
        r.act("set", "deductionrate", "10%");
        assertTrue(QueryServiceHelper.exists("tcvat_account_summary", new QFilter[]{new QFilter("id", "=", 450L)}));
        r.act("view", "tcvat_draft_page");
        // the page shows the stored draft's number
        r.act("set", "skssqq", "2024-05-01");
        assertEquals("VATDRAFT06", r.getView().getModel().getValue("draftnumber"));
    }

    @Test
    public void auditedOrOverlappingDraftsAreNotWorkedOn() throws Exception {
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        r.act("set", "skssqq", "2024-01-01");
        String edit = r.act("do", "edit");
        assertTrue(edit, edit.contains("tip: Org A组织") && edit.contains("底稿已审核,不支持修改。"));
        assertTrue(edit, edit.contains("operation edit cancelled"));
        String save = r.act("item", "save");
        assertTrue(save, save.contains("底稿已审核,不支持修改。"));

        String overlap = r.act("set", "skssqq", "2023-11-01");
        assertTrue(overlap, overlap.contains("tip: 组织“Org A”已存在属期为2023-10-01至2023-12-31的“增值税小规模纳税人”底稿,无需生成。"));
        assertFalse(overlap, overlap.contains("form: "));
    }

    @Test
    public void accrualDraftNeedsAPlanAndTakesItsSeason() throws Exception {
        String none = r.act("open", "tcvat_draft_page_sjjt", "orgid=1", "draftpurpose=sjjt");
        assertTrue(none, none.contains("error: 当前组织无可用计提方案。"));

        r.act("open", "tcvat_draft_page_sjjt", "orgid=2", "draftpurpose=sjjt");
        String season = r.act("set", "skssqq", "2024-02-01");
        assertTrue(season, season.contains("skssqq=2024-01-01") && season.contains("skssqz=2024-03-31")
                && season.contains("templatetype=draft_zzsybnsr_sjjt"));
        // audited, the accrual draft is not recalculated, as a declaration draft is not
        r.act("do", "submit");
        r.act("do", "audit");
        String recalc = r.act("do", "recalc");
        assertTrue(recalc, recalc.contains("operation recalc cancelled") && recalc.contains("底稿已审核,不支持修改。"));
    }
}
