/*
 * Builds the deduct type picker filter for an input-deduction rule and checks a chosen type
 * against that same filter, so what the picker offers and what validation accepts always agree.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Deduct types (tpo_tcvat_bizdef) that an input-deduction rule may use. The project holds no
 * deduct type restricted to one rule purpose: declaration (nssb) and accrual (sjjt) drafts both
 * run the current, pending and split deduction engines on deduct rules. So for every purpose the
 * offer is the types of the current-period (VAT_JXDK_BQDK) and pending (VAT_JXDK_DDK) groups, and
 * a chosen type stays valid while it belongs to that offer.
 */
public class DeductRuleService {

    private static final String DEDUCT_TYPE_ENTITY = "tpo_tcvat_bizdef";

    private static final List<String> DEDUCT_TYPE_GROUPS = Arrays.asList("VAT_JXDK_BQDK", "VAT_JXDK_DDK");

    /**
     * The list filters of the deduct type picker for the rule purpose (a multi-select value such
     * as ",nssb,sjjt,").
     */
    public List<QFilter> getListFilterParameterByRulePurpose(String rulePurpose) {
        // The rule purpose is not read: every purpose gets the same single group filter.
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("group.number", "in", DEDUCT_TYPE_GROUPS));
        return filters;
    }

    /**
     * Whether the chosen deduct type may stay on a rule of this purpose. No type chosen counts as
     * valid.
     */
    public Optional<Boolean> validDeductTypeByRulePurpose(String rulePurpose, DynamicObject deductType) {
        if (deductType == null) {
            return Optional.of(Boolean.TRUE);
        }
        // A new list is built on each call, so appending the id filter changes no other caller's
        // filters.
        List<QFilter> filters = getListFilterParameterByRulePurpose(rulePurpose);
        filters.add(new QFilter("id", "=", deductType.getLong("id")));
        // True only when the type's id lies in one of the two groups, so a type of any other group
        // gives false; the Optional is always present.
        return Optional.of(QueryServiceHelper.exists(DEDUCT_TYPE_ENTITY, filters.toArray(new QFilter[0])));
    }
}
