package kd.taxc.tcvat.formplugin.rule.shareplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Rule share plans, edited in their form and checked on save, on rules/shareplan.json. */
public class SbxSharePlanFormPluginTest {
    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/rules/shareplan.json");
    }

    private Object value(String field) {
        return r.getView().getModel().getValue(field);
    }

    @Test
    public void newPlanIsFilledAndSavedAndItsCreateOrgGuarded() throws Exception {
        r.act("open", "tcvat_sbx_shareplan");
        assertEquals(3, r.getView().getModel().getEntryRowCount("planentity"));
        // the first stored plan shows with its rules and orgs, and its edit is saved in place
        assertEquals(13L, ((DynamicObject) r.getView().getModel().getValue("org", 0)).getLong("id"));
        r.act("set", "name", "Plan 1b");
        assertTrue(r.act("do", "save").contains("saved tcvat_sbx_shareplan {autoshar=false, id=701,"));
        r.act("do", "planadd");
        // a new plan starts with the first permitted tax org and its taxpayer type
        assertEquals(11L, ((DynamicObject) value("createorg")).getLong("id"));
        assertEquals("ybnsr", value("taxpayertype"));
        r.act("set", "name", "Plan 4");
        String printed = r.act("do", "save");
        assertTrue(printed, printed.contains("error: 方案（Plan 4）配置有误：请至少选择一个被共享组织。"));

        r.act("do", "orgadd");
        r.act("set", "org", "13", "0");
        r.act("do", "ruleadd");
        r.act("set", "rule", "301", "0");
        // another card looked at and back: the new plan keeps its rule and org rows
        r.act("rows", "planentity", "0");
        r.act("rows", "planentity", "3");
        assertEquals(13L, ((DynamicObject) r.getView().getModel().getValue("org", 0)).getLong("id"));
        printed = r.act("set", "createorg", "12");
        assertTrue(printed, printed.contains("confirm: 修改创建组织将清空共享规则及共享组织，\r\n您确定要修改吗？ [createorg]"));
        r.act("confirm", "createorg", "No");
        assertEquals(11L, ((DynamicObject) value("createorg")).getLong("id"));

        // the entity's save operation checks the plan: a small-scale org is refused for a general taxpayers' plan
        r.act("set", "org", "12", "0");
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("error: Org B与共享方案中的纳税人类型不一致，请修改共享组织。"));
        assertTrue(printed, !printed.contains("saved tcvat_sbx_shareplan"));
        r.act("set", "org", "13", "0");
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("saved tcvat_sbx_shareplan"));
        r.act("do", "save");
        assertEquals(4, BusinessDataServiceHelper.load("tcvat_sbx_shareplan", "id", new QFilter[0]).length);
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("tcvat_sbx_shareplan", "id",
                new QFilter[]{new QFilter("name", "=", "Plan 4")});
        assertEquals(11L, plan.getDynamicObject("createorg").getLong("id"));
        assertEquals(301L, plan.getDynamicObjectCollection("ruleentity").get(0).getLong("rule"));
        assertEquals(13L, plan.getDynamicObjectCollection("orgentity").get(0).getLong("org"));

        // a shared org row added by mistake (the new row is the one selected) is deleted after the confirmation
        r.act("do", "orgadd");
        assertEquals(2, r.getView().getModel().getEntryRowCount("orgentity"));
        assertTrue(r.act("do", "deleteorg").contains("confirm: 删除选中的被共享组织后将无法恢复，是否确定删除？ [orgDeleteConform]"));
        r.act("confirm", "orgDeleteConform", "Yes");
        assertEquals(1, r.getView().getModel().getEntryRowCount("orgentity"));
        assertEquals(13L, ((DynamicObject) r.getView().getModel().getValue("org", 0)).getLong("id"));
    }

    /** The rule picker offers the enabled public rules of the create org (not its own private ones). */
    @Test
    public void rulePickerOffersTheCreateOrgsPublicRules() throws Exception {
        r.act("open", "tcvat_sbx_shareplan");
        r.act("do", "planadd");
        r.act("do", "ruleadd");
        String printed = r.act("f7", "rule", "row=0", "from=tcvat_all_rule_config");
        assertTrue(printed, printed.contains("f7 rule offers: [301]"));
    }

    /**
     * A group head's first plan (none stored yet, on group3/group.json): the rule and org picked go to their rows, and
     * it is saved with the create org shown.
     */
    @Test
    public void firstPlanOfAGroupHeadTakesThePickedRuleAndOrg() throws Exception {
        HostRunner g = new HostRunner("src/test/resources/group3/group.json");
        g.act("open", "tcvat_sbx_shareplan");
        g.act("set", "name", "Group plan");
        g.act("do", "ruleadd");
        g.act("f7", "rule", "row=0", "2701");
        g.act("do", "orgadd");
        g.act("f7", "org", "row=0", "2002");
        assertEquals(2701L, ((DynamicObject) g.getView().getModel().getValue("rule", 0)).getLong("id"));
        assertEquals(2002L, ((DynamicObject) g.getView().getModel().getValue("org", 0)).getLong("id"));
        String printed = g.act("do", "save");
        assertTrue(printed, printed.contains("saved tcvat_sbx_shareplan"));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("tcvat_sbx_shareplan", "id",
                new QFilter[]{new QFilter("name", "=", "Group plan")});
        assertEquals(2001L, plan.getDynamicObject("createorg").getLong("id"));
    }

    /** Leaving an edited plan for another card asks first; No keeps the edit, Yes drops it and shows the card picked. */
    @Test
    public void switchingFromAnEditedPlanDropsTheEditOnceConfirmed() throws Exception {
        r.act("open", "tcvat_sbx_shareplan");
        r.act("set", "name", "Plan 1b");
        r.act("do", "ruleadd");
        r.act("set", "rule", "301", "1");
        // No stays on the plan with its edit (the rule row added too)
        assertTrue(r.act("rows", "planentity", "2").contains("[cardSwitch]"));
        r.act("confirm", "cardSwitch", "No");
        assertEquals(2, r.getView().getModel().getEntryRowCount("ruleentity"));
        assertTrue(r.act("rows", "planentity", "2").contains("[cardSwitch]"));
        r.act("confirm", "cardSwitch", "Yes");
        assertEquals("Plan 1", String.valueOf(r.getView().getModel().getValue("carname", 0)));
        assertEquals("Plan 3", String.valueOf(value("name")));
    }

    /** Closing asks first only when the plan shown was changed; Yes closes it. */
    @Test
    public void closingWithAChangedPlanAsksFirst() throws Exception {
        r.act("open", "tcvat_sbx_shareplan");
        assertTrue(!r.act("item", "bar_close").contains("cancelled"));
        r.act("set", "name", "Plan 1b");
        String printed = r.act("item", "bar_close");
        assertTrue(printed, printed.contains("共享方案（Plan 1b）变更字段：方案名称 [bar_close]"));
        r.act("confirm", "bar_close", "Yes");
        assertTrue(r.getView().isClosed());
    }

    /** A new taxpayer type confirmed clears the plan's rules and orgs, leaving an empty row of each to fill. */
    @Test
    public void confirmedTaxpayerTypeStartsTheRulesAndOrgsOver() throws Exception {
        r.act("open", "tcvat_sbx_shareplan");
        r.act("do", "planadd");
        r.act("do", "orgadd");
        r.act("set", "org", "13", "0");
        r.act("set", "taxpayertype", "xgmnsr");
        r.act("confirm", "taxpayertype", "Yes");
        assertEquals(1, r.getView().getModel().getEntryRowCount("ruleentity"));
        assertEquals(1, r.getView().getModel().getEntryRowCount("orgentity"));
        assertEquals(null, r.getView().getModel().getValue("org", 0));
    }

    @Test
    public void saveIsRefusedForAnUnusableCreateOrg() throws Exception {
        // the second stored plan, picked in the form, is made by an org not usable
        r.act("open", "tcvat_sbx_shareplan");
        r.act("rows", "planentity", "1");
        String printed = r.act("do", "save");
        assertTrue(printed, printed.contains("当前税务组织未审核或不可用，无法执行当前操作。"));
        assertTrue(printed, !printed.contains("saved tcvat_sbx_shareplan"));
    }

    @Test
    public void batchSaveChecksEveryPlanAfterARefusedOne() throws Exception {
        // plan 2's creating org has no tax main, plan 3 shares to a small-scale org: both are refused
        assertEquals("[当前税务组织未审核或不可用，无法执行当前操作。, Org B与共享方案中的纳税人类型不一致，请修改共享组织。]",
                r.operation(kd.taxc.tcvat.opplugin.rule.shareplan.SbxSharePlanVaLidator.class.getName(), "save", "tcvat_sbx_shareplan",
                        java.util.Arrays.asList("702", "703")).toString());
    }
}
