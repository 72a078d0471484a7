/*
 * Finds actual-deduction diff rules that would clash for an org. Each check gathers candidate
 * rules, either private ones by org or shared ones through the share plans that reach the org, and
 * hands each pair to findRepeat, which decides a clash by deduct project and diff type id. Share
 * plans are read through querySharePlanByFilters, and the rules a plan references are reloaded by
 * loadEnabledDiffRules so that only enabled ones count. The checks only read data; the first clash
 * becomes a localized message built with ruleName and diffTypeName.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvat.common.dto.SharePlanEntity;

/**
 * Duplicate checks of the diff (差额扣除) rules that give the actual deduction of the period
 * (deductproject "bqsjkce"). The diff engine takes, per diff type, only the first such rule an
 * org has, so an org may hold at most one enabled one per diff type, whether its own (private)
 * or shared to it through a share plan. Each check returns the first conflict as a message, or ""
 * when there is none.
 */
public class DiffDeductionOpService {

    private static final String DIFF_RULE = "tcvat_rule_diff";
    private static final String SHARE_PLAN = "tcvat_sbx_shareplan";
    private static final String BQSJKCE = "bqsjkce";

    /**
     * Shared rules against each other (e.g. the rules of one plan).
     */
    public static String diffPublicRuleEntryRepeat(DynamicObject[] rules, DynamicObject[] otherRules) {
        // Rules are checked in array order and the check stops at the first clash, so the message
        // names only that pair; one array may be passed as both arguments because findRepeat skips
        // a rule's own id.
        for (DynamicObject rule : rules) {
            DynamicObject other = findRepeat(rule, Arrays.asList(otherRules));
            if (other != null) {
                return String.format(ResManager.loadKDString("共享规则“%1$s”与“%2$s”的差额扣除类型“%3$s”相同，同一差额扣除类型仅能共享一条本期实际扣除额规则。",
                        "DiffDeductionOpService_0", "taxc-tcvat"), ruleName(rule), ruleName(other), diffTypeName(rule));
            }
        }
        return "";
    }

    /**
     * Shared rules against the enabled private rules of the orgs they are shared to.
     */
    public static String diffPublicRuleRepeatWithPrivate(DynamicObject[] rules, DynamicObject[] privateRules) {
        for (DynamicObject rule : rules) {
            DynamicObject other = findRepeat(rule, Arrays.asList(privateRules));
            if (other != null) {
                return String.format(ResManager.loadKDString("共享规则“%1$s”与组织“%2$s”已启用的自用规则“%3$s”的差额扣除类型“%4$s”相同，请检查。",
                        "DiffDeductionOpService_1", "taxc-tcvat"), ruleName(rule), other.getString("org.name"), ruleName(other), diffTypeName(rule));
            }
        }
        return "";
    }

    /**
     * Shared rules against the shared rules of other saved plans that share to any of the orgs.
     */
    public static String diffPublicRuleRepeatWithPublic(DynamicObject[] rules, List<DynamicObject> orgs, List<SharePlanEntity> plans) {
        // Null orgs are dropped, since querySharePlanByFilters adds a plan row's org even when it
        // is empty.
        Set<Long> orgIds = orgs.stream().filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toSet());
        for (SharePlanEntity plan : plans) {
            // A plan that reaches none of the given orgs cannot cause a clash for them, so it is
            // skipped before its rules are loaded.
            boolean sharesOrg = plan.getOrgs().stream().filter(Objects::nonNull).anyMatch(o -> orgIds.contains(o.getLong("id")));
            if (!sharesOrg) {
                continue;
            }
            // The plan's rule references are reloaded, so a disabled rule in another plan never
            // counts.
            List<DynamicObject> planRules = loadEnabledDiffRules(plan.getRules());
            for (DynamicObject rule : rules) {
                DynamicObject other = findRepeat(rule, planRules);
                if (other != null) {
                    return String.format(ResManager.loadKDString("共享规则“%1$s”与共享方案“%2$s”中的共享规则“%3$s”的差额扣除类型“%4$s”相同，且共享了相同的组织，请检查。",
                            "DiffDeductionOpService_2", "taxc-tcvat"), ruleName(rule), plan.getName(), ruleName(other), diffTypeName(rule));
                }
            }
        }
        return "";
    }

    /**
     * Saved share plans (tcvat_sbx_shareplan) matching the filters, with their orgs and rules.
     */
    public static List<SharePlanEntity> querySharePlanByFilters(QFilter[] filters) {
        // One load brings each plan with its org and rule entry rows; the plan id is loaded but
        // not copied.
        DynamicObject[] plans = BusinessDataServiceHelper.load(SHARE_PLAN, "id,name,orgentity.org,ruleentity.rule", filters);
        List<SharePlanEntity> result = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            SharePlanEntity entity = new SharePlanEntity();
            entity.setName(plan.getString("name"));
            // Entry rows are copied in row order into the lists the entity returns, nulls
            // included.
            plan.getDynamicObjectCollection("orgentity").forEach(row -> entity.getOrgs().add(row.getDynamicObject("org")));
            plan.getDynamicObjectCollection("ruleentity").forEach(row -> entity.getRules().add(row.getDynamicObject("rule")));
            result.add(entity);
        }
        return result;
    }

    /**
     * Whether enabling the diff rule would give an org a second actual-deduction rule of the same
     * diff type: another enabled private rule of its org, or an enabled rule shared to that org
     * (for a shared rule: to the orgs of the plans that share it).
     */
    public static String isRuleRepeatOrShared(DynamicObject diffRule) {
        // Rules of any other deduct project never clash, so enabling them always passes.
        if (diffRule == null || !BQSJKCE.equals(diffRule.getString("deductproject"))) {
            return "";
        }
        Set<Long> orgIds = new HashSet<>();
        // A shared rule reaches the orgs of every saved plan that lists it; a shared rule in no
        // plan reaches no org and passes the empty check below.
        if ("public".equals(diffRule.getString("ruletype"))) {
            for (SharePlanEntity plan : querySharePlanByFilters(new QFilter[]{new QFilter("ruleentity.rule", "=", diffRule.getLong("id"))})) {
                plan.getOrgs().stream().filter(Objects::nonNull).forEach(o -> orgIds.add(o.getLong("id")));
            }
        } else {
            orgIds.add(diffRule.getLong("org.id"));
        }
        if (orgIds.isEmpty()) {
            return "";
        }
        // Only enabled private rules of those orgs are candidates; if the rule being checked is
        // among them, findRepeat skips it by id.
        DynamicObject[] privateRules = BusinessDataServiceHelper.load(DIFF_RULE, "id,number,name,org,ruletype,enable,deductproject,difftype",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("ruletype", "=", "private"), new QFilter("enable", "=", "1")});
        DynamicObject repeat = findRepeat(diffRule, Arrays.asList(privateRules));
        if (repeat != null) {
            return String.format(ResManager.loadKDString("组织“%1$s”已存在差额扣除类型“%2$s”的已启用本期实际扣除额规则“%3$s”，不允许重复启用。",
                    "DiffDeductionOpService_3", "taxc-tcvat"), repeat.getString("org.name"), diffTypeName(diffRule), ruleName(repeat));
        }
        // Every saved plan that shares to any of the orgs is checked, including a plan that shares
        // this rule itself, whose own entry is skipped by id.
        for (SharePlanEntity plan : querySharePlanByFilters(new QFilter[]{new QFilter("orgentity.org", "in", orgIds)})) {
            DynamicObject shared = findRepeat(diffRule, loadEnabledDiffRules(plan.getRules()));
            if (shared != null) {
                return String.format(ResManager.loadKDString("共享方案“%1$s”已向相同组织共享差额扣除类型“%2$s”的本期实际扣除额规则“%3$s”，不允许重复启用。",
                        "DiffDeductionOpService_4", "taxc-tcvat"), plan.getName(), diffTypeName(diffRule), ruleName(shared));
            }
        }
        return "";
    }

    /** The first other rule that is also an actual-deduction rule of the same diff type. */
    private static DynamicObject findRepeat(DynamicObject rule, List<DynamicObject> others) {
        // A rule outside the actual-deduction project returns null at once, whatever the others
        // hold.
        if (!BQSJKCE.equals(rule.getString("deductproject"))) {
            return null;
        }
        for (DynamicObject other : others) {
            // The same id means the same rule, for example a rule that is already enabled and was
            // reloaded among the candidates; it must not clash with itself.
            if (other == null || other.getLong("id") == rule.getLong("id")) {
                continue;
            }
            // A diff type id of 0 means no diff type and matches nothing; for example rule 1 and
            // rule 2, both bqsjkce with diff type 7, clash, while with diff type 0 they do not.
            if (BQSJKCE.equals(other.getString("deductproject")) && rule.getLong("difftype.id") != 0L
                    && rule.getLong("difftype.id") == other.getLong("difftype.id")) {
                return other;
            }
        }
        return null;
    }

    /** The enabled diff rules among the referenced rule configs (a config row shares its rule's id). */
    private static List<DynamicObject> loadEnabledDiffRules(List<DynamicObject> ruleRefs) {
        List<Long> ids = ruleRefs.stream().filter(Objects::nonNull).map(r -> r.getLong("id")).collect(Collectors.toList());
        // With no ids the load is skipped and an empty list is returned, instead of running a
        // query with an empty in-list.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load(DIFF_RULE, "id,number,name,org,ruletype,enable,deductproject,difftype",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("enable", "=", "1")});
        return Arrays.asList(rules);
    }

    private static String ruleName(DynamicObject rule) {
        String name = rule.getString("name");
        // In messages, an empty or missing name falls back to the rule number.
        return name == null || name.isEmpty() ? rule.getString("number") : name;
    }

    private static String diffTypeName(DynamicObject rule) {
        DynamicObject diffType = rule.getDynamicObject("difftype");
        // A rule with no diff type gives an empty name in the message.
        return diffType == null ? "" : diffType.getString("name");
    }
}
