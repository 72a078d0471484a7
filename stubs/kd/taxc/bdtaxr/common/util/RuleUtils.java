// Stand-in for the shared tax library's VAT rule lookup (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

/**
 * The fetch rules that apply to orgs. An org's rules are the rows of the rule entity whose org is
 * the org, plus the rules shared to it: share plans (tcvat_sbx_shareplan, not disabled) that list
 * the org in orgentity.org share the rules in ruleentity.rule (rule config rows carry the rule's
 * own id). Only enabled rules (enable "1"/true) count unless disabled ones are asked for; a
 * taxpayer type keeps rules of that type (or with none), a rule purpose keeps rules whose
 * rulepurpose (one value or a comma list) holds it (or is empty).
 */
public class RuleUtils {
    private static final List<RuleTypeEnum> DRAFT_TYPES = Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.ROLL_OUT,
            RuleTypeEnum.DEDUCT, RuleTypeEnum.JZJTSE, RuleTypeEnum.DIFF, RuleTypeEnum.PERPRE, RuleTypeEnum.REDUCE,
            RuleTypeEnum.MDTS, RuleTypeEnum.JJDJ);

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, RuleTypeEnum type,
            String taxpayerType, String rulePurpose) {
        return getSharingAndOrgRules(Collections.singletonList(orgId), null, type, Boolean.FALSE, taxpayerType, rulePurpose);
    }

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(List<Long> orgIds, RuleTypeEnum type,
            String taxpayerType, String rulePurpose) {
        return getSharingAndOrgRules(orgIds, null, type, Boolean.FALSE, taxpayerType, rulePurpose);
    }

    /** As above, leaving out the rules with the given ids. */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, List<Long> excludeIds,
            RuleTypeEnum type, String taxpayerType, String rulePurpose) {
        return getSharingAndOrgRules(Collections.singletonList(orgId), excludeIds, type, Boolean.FALSE, taxpayerType, rulePurpose);
    }

    /**
     * The rules of the kind (ALL: every draft rule kind) that apply to the orgs, by kind; every
     * kind asked for has a list, possibly empty. showDisable true keeps disabled rules too.
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(List<Long> orgIds, List<Long> excludeIds,
            RuleTypeEnum type, Boolean showDisable, String taxpayerType, String rulePurpose) {
        Map<RuleTypeEnum, List<DynamicObject>> result = new LinkedHashMap<>();
        List<RuleTypeEnum> types = type == null || type == RuleTypeEnum.ALL ? DRAFT_TYPES : Collections.singletonList(type);
        List<Long> orgs = orgIds == null ? new ArrayList<>() : orgIds;
        Set<Long> sharedIds = sharedRuleIds(orgs);
        for (RuleTypeEnum t : types) {
            List<DynamicObject> rules = new ArrayList<>();
            Set<Long> seen = new LinkedHashSet<>();
            List<DynamicObject> candidates = new ArrayList<>();
            if (!orgs.isEmpty()) {
                candidates.addAll(Arrays.asList(BusinessDataServiceHelper.load(t.getEntry(), "id",
                        new QFilter[]{new QFilter("org", "in", orgs)})));
            }
            if (!sharedIds.isEmpty()) {
                candidates.addAll(Arrays.asList(BusinessDataServiceHelper.load(t.getEntry(), "id",
                        new QFilter[]{new QFilter("id", "in", new ArrayList<>(sharedIds))})));
            }
            for (DynamicObject rule : candidates) {
                long id = rule.getLong("id");
                if (!seen.add(id) || (excludeIds != null && excludeIds.contains(id))) {
                    continue;
                }
                if (!Boolean.TRUE.equals(showDisable) && !isEnabled(rule)) {
                    continue;
                }
                if (matchesTaxpayerType(rule, taxpayerType) && matchesPurpose(rule, rulePurpose)) {
                    rules.add(rule);
                }
            }
            result.put(t, rules);
        }
        return result;
    }

    /** The org's own rules of the kind (no shared ones), enabled only unless showDisable. */
    public static Map<RuleTypeEnum, List<DynamicObject>> getJxdkOrgRules(RuleTypeEnum type, Long orgId, Boolean showDisable) {
        Map<RuleTypeEnum, List<DynamicObject>> result = new LinkedHashMap<>();
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load(type.getEntry(), "id",
                new QFilter[]{new QFilter("org", "=", orgId)})) {
            if (Boolean.TRUE.equals(showDisable) || isEnabled(rule)) {
                rules.add(rule);
            }
        }
        result.put(type, rules);
        return result;
    }

    /**
     * Puts into result (under the kind) the rules of the kind that pass the filters and hold the
     * rule purpose (blank: any); with withPublic true also the rules whose ids rulePublicIdMap
     * lists under the kind's rule entity (or the kind's name).
     */
    public static void queryRulesByType(RuleTypeEnum type, Boolean withPublic, Map<String, List<Long>> rulePublicIdMap,
            List<QFilter> filterList, Map<RuleTypeEnum, List<DynamicObject>> result, String rulePurpose) {
        List<DynamicObject> rules = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        QFilter[] filters = filterList == null ? new QFilter[0] : filterList.toArray(new QFilter[0]);
        for (DynamicObject rule : BusinessDataServiceHelper.load(type.getEntry(), "id", filters)) {
            if (seen.add(rule.getLong("id")) && matchesPurpose(rule, rulePurpose)) {
                rules.add(rule);
            }
        }
        if (Boolean.TRUE.equals(withPublic) && rulePublicIdMap != null) {
            List<Long> publicIds = rulePublicIdMap.getOrDefault(type.getEntry(), rulePublicIdMap.get(type.name()));
            if (publicIds != null && !publicIds.isEmpty()) {
                for (DynamicObject rule : BusinessDataServiceHelper.load(type.getEntry(), "id",
                        new QFilter[]{new QFilter("id", "in", publicIds)})) {
                    if (seen.add(rule.getLong("id")) && matchesPurpose(rule, rulePurpose)) {
                        rules.add(rule);
                    }
                }
            }
        }
        result.put(type, rules);
    }

    /** Diff rules ordered by their diff type's number, then their own number. */
    public static List<DynamicObject> sortDiffRules(List<DynamicObject> rules) {
        return sortBy(rules, "difftype");
    }

    /** Roll-out rules ordered by their roll-out type's number, then their own number. */
    public static List<DynamicObject> sortRolloutRules(List<DynamicObject> rules) {
        return sortBy(rules, "rollouttype");
    }

    /** Partial prepayment rules ordered by their number. */
    public static List<DynamicObject> sortPerpreRules(List<DynamicObject> rules) {
        return sortBy(rules, null);
    }

    private static List<DynamicObject> sortBy(List<DynamicObject> rules, String typeField) {
        List<DynamicObject> sorted = rules == null ? new ArrayList<>() : new ArrayList<>(rules);
        Comparator<DynamicObject> byType = Comparator.comparing(r -> typeNumber(r, typeField));
        sorted.sort(byType.thenComparing(r -> text(r, "number")));
        return sorted;
    }

    private static String typeNumber(DynamicObject rule, String typeField) {
        if (typeField == null || !rule.containsProperty(typeField)) {
            return "";
        }
        Object type = rule.get(typeField);
        if (type instanceof DynamicObject) {
            return text((DynamicObject) type, "number");
        }
        return type == null ? "" : String.valueOf(type);
    }

    private static String text(DynamicObject row, String field) {
        String value = row.containsProperty(field) ? row.getString(field) : null;
        return value == null ? "" : value;
    }

    /** Ids of the rules shared to any of the orgs by share plans that are not disabled. */
    private static Set<Long> sharedRuleIds(List<Long> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (orgIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject plan : BusinessDataServiceHelper.load("tcvat_sbx_shareplan", "id,enable,ruleentity,orgentity",
                new QFilter[]{new QFilter("orgentity.org", "in", orgIds)})) {
            if (plan.containsProperty("enable") && "0".equals(plan.getString("enable"))) {
                continue;
            }
            for (DynamicObject row : plan.getDynamicObjectCollection("ruleentity")) {
                Object rule = row.get("rule");
                if (rule instanceof DynamicObject) {
                    rule = ((DynamicObject) rule).getPkValue();
                }
                if (rule != null && !"0".equals(String.valueOf(rule))) {
                    ids.add(Long.parseLong(String.valueOf(rule)));
                }
            }
        }
        return ids;
    }

    private static boolean isEnabled(DynamicObject rule) {
        return !rule.containsProperty("enable") || rule.getBoolean("enable");
    }

    private static boolean matchesTaxpayerType(DynamicObject rule, String taxpayerType) {
        if (taxpayerType == null || taxpayerType.isEmpty() || !rule.containsProperty("taxpayertype")) {
            return true;
        }
        String value = rule.getString("taxpayertype");
        return value == null || value.isEmpty() || value.replace("zzs", "").equals(taxpayerType.replace("zzs", ""));
    }

    private static boolean matchesPurpose(DynamicObject rule, String rulePurpose) {
        if (rulePurpose == null || rulePurpose.trim().isEmpty() || !rule.containsProperty("rulepurpose")) {
            return true;
        }
        String value = rule.getString("rulepurpose");
        if (value == null || value.replace(",", "").trim().isEmpty()) {
            return true;
        }
        return Arrays.asList(value.split(",")).contains(rulePurpose);
    }
}
