/*
 * Drives three rule lists on trees.json: declaration item rules, prepay rules and jzjt flag rules.
 * Actions are chosen through tree node clicks and list filters. The tests check who may add a rule
 * (general taxpayers only, with an audited and usable tax main and permission), enabling a rule
 * together with its linked ledger rule, downloading preset rules for one org and one rule type,
 * and allocating prepay rules to a share plan. The filters and node set in each test carry over to
 * the actions after them.
 */
package kd.taxc.tcvat.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The rule tree lists (declaration items, prepay items, jzjt flags), on rules/trees.json. */
public class RuleTreeListTest {
    /**
     * Tree node ids of two rule groups in the fixture, passed to node.
     */
    private static final String ROLLOUT_GROUP = "1870265525532515328";
    private static final String REFUND_GROUP = "1891408507782290432";

    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/rules/trees.json");
    }

    /** The user clicks a rule kind in the tree. */
    private void node(String groupId) throws Exception {
        // Selects the group in the tree, which sets the kind of rule that "new" adds.
        r.act("node", "treeview", groupId);
    }

    /** The user filters the list on the values of the field (none: no filter). */
    private void filter(String field, Object... values) throws Exception {
        // The field comes first and then each value as text: filter("org.id", 11L, 12L) sends
        // org.id, 11 and 12, while a field alone clears that filter.
        String[] words = new String[values.length + 1];
        words[0] = field;
        for (int i = 0; i < values.length; i++) {
            words[i + 1] = String.valueOf(values[i]);
        }
        r.act("filter", words);
    }

    private FormShowParameter lastForm() {
        List<FormShowParameter> forms = r.getView().getShownForms();
        // Returns the newest form shown; this throws if none was shown.
        return forms.get(forms.size() - 1);
    }

    @Test
    public void declarationItemRulesAreAddedForGeneralTaxpayersAndEnableTheirLedgerRules() throws Exception {
        r.act("open", "tcvat_sbx_rule_config");
        node(ROLLOUT_GROUP);
        // Org 12 (Org B) is not a general taxpayer, so adding a rule is refused.
        filter("org.id", 12L);
        filter("ruletype", "private");
        String printed = r.act("do", "new");
        assertTrue(printed, printed.contains("error: 当前税务组织“Org B“不是一般纳税人，不适用Roll-out rule，无法执行当前操作。"));
        // a group with no rule yet is named from its group row
        node("1870264820906220544");
        printed = r.act("do", "new");
        assertTrue(printed, printed.contains("error: 当前税务组织“Org B“不是一般纳税人，不适用Input rule，无法执行当前操作。"));
        node(ROLLOUT_GROUP);
        filter("org.id", 11L);
        // Org 11 passes, and the filters decide what the new rule form gets.
        printed = r.act("do", "new");
        assertTrue(printed, printed.contains("form: tcvat_rule_rollout"));
        assertEquals("private", lastForm().getCustomParam("ruletype"));
        r.act("view", "tcvat_rule_rollout");
        // The new rule's org is taken from the list's org filter.
        assertEquals(11L, ((DynamicObject) r.getView().getModel().getValue("org")).getLong("id"));

        r.act("view", "tcvat_sbx_rule_config");
        r.act("select", "billlistap", "301");
        // Rule 301 has a linked unbilled-income ledger rule, so enabling it first asks whether to
        // enable that rule too.
        printed = r.act("do", "enable");
        assertTrue(printed, printed.contains("confirm: 是否同时启用关联的未开票收入台账规则？ [enable]"));
        printed = r.act("confirm", "enable", "Yes");
        assertTrue(printed, printed.contains("success: 未开票收入规则启用成功。"));
        // Answering Yes enables ledger rule 401 as well.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(401L, "tcvat_rule_wkpsr").getString("enable"));
    }

    @Test
    public void presetRulesAreDownloadedForOneOrgAndRuleType() throws Exception {
        r.act("open", "tcvat_sbx_rule_config");
        filter("org.id", 11L, 12L);
        String printed = r.act("do", "downloadrule");
        // More than one org in the filter is refused.
        assertTrue(printed, printed.contains("tip: 过滤条件中只能选择一个“创建组织”。"));
        filter("org.id", 11L);
        printed = r.act("do", "downloadrule");
        // A rule type must be chosen.
        assertTrue(printed, printed.contains("tip: 请在过滤条件中选择“规则类型”。"));
        filter("ruletype", "public");
        printed = r.act("do", "downloadrule");
        assertTrue(printed, printed.contains("form: tpo_rule"));
        // The chosen org and rule type are passed to the preset rule form.
        assertEquals("11", lastForm().getCustomParam("org"));
        assertEquals("public", lastForm().getCustomParam("ruleType"));

        // the current org (the request's) has no permission on the preset rules here
        printed = r.act("do", "batchdownloadrule");
        // This permission check uses the current org of the request, not the filter, so the same
        // filter is refused here.
        assertTrue(printed, printed.contains("error: 无“预制取数规则”的“查询”权限，请联系管理员。"));
    }

    @Test
    public void prepayRulesAreAllocatedToASharePlanOnePerPrepayType() throws Exception {
        r.act("open", "tcvat_prepay_rule_config");
        r.act("select", "billlistap", "501", "504");
        String printed = r.act("do", "allocationshareplan");
        // Rule 504 is a private rule, which cannot be shared.
        assertTrue(printed, printed.contains("error: 自用规则不能指定共享方案，请重新选择。"));
        r.act("select", "billlistap", "501", "502");
        printed = r.act("do", "allocationshareplan");
        // Rules 501 and 502 share a prepay project type.
        assertTrue(printed, printed.contains("error: 同一个预缴项目类型的规则仅能选择一个进行共享，请重新选择。"));
        r.act("select", "billlistap", "501", "503");
        printed = r.act("do", "allocationshareplan");
        // Rules 501 and 503 have different creating orgs.
        assertTrue(printed, printed.contains("error: 请选择相同的“创建组织”的可分配规则进行操作。"));

        r.act("select", "billlistap", "501", "505");
        printed = r.act("do", "allocationshareplan");
        assertTrue(printed, printed.contains("form: tcvat_prepay_shareplan"));
        // the plan list closes with plan 601 picked
        printed = r.act("closed", "allocationshareplan", "[601]");
        // Closing the plan list with plan 601 picked adds the selected rules to it.
        assertTrue(printed, printed.contains("success: 分配共享方案成功。"));
        List<Long> rules = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(601L, "tcvat_prepay_shareplan").getDynamicObjectCollection("ruleentity")) {
            rules.add(row.getLong("rule"));
        }
        // Rule 502 was already in plan 601, and 501 and 505 follow it in selection order.
        assertEquals("[502, 501, 505]", rules.toString());
    }

    @Test
    public void jzjtFlagRulesAreAddedOnlyForPermittedGeneralTaxpayers() throws Exception {
        r.act("open", "tcvat_incomep_rule_config");
        node(REFUND_GROUP);
        String printed = r.act("do", "new");
        // With no org in the filter, nothing can be added.
        assertTrue(printed, printed.contains("error: 请先在左边组织树上选择组织。"));
        filter("org.id", 15L);
        printed = r.act("do", "new");
        // The user has no permission on org 15, and the message shows an empty org name.
        assertTrue(printed, printed.contains("tip: 无组织“”的权限，请联系管理员。"));
        filter("org.id", 14L);
        printed = r.act("do", "new");
        // Org 14's tax main is unaudited or unusable.
        assertTrue(printed, printed.contains("error: 当前税务组织的纳税主体信息未审核，或使用状态为不可用，无法执行当前操作。"));
        filter("org.id", 12L);
        printed = r.act("do", "new");
        // Org 12 is a small-scale taxpayer.
        assertTrue(printed, printed.contains("error: 当前税务组织“Org B“为小规模纳税人，不适用即征即退规则，无法执行当前操作。"));
        filter("org.id", 11L);
        printed = r.act("do", "new");
        // Only org 11 passes every check and opens the rule form.
        assertTrue(printed, printed.contains("form: tcvat_rule_incomeproject"));
    }
}
