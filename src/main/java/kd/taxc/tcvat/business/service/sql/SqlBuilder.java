/*
 * Sums one amount field over the rows of an entity in Java, after a single query narrowed by org
 * and by an optional condition.
 */
package kd.taxc.tcvat.business.service.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * Aggregate queries used by the fetch rules.
 */
public class SqlBuilder {

    /**
     * The cumulative sum of an amount field of the org's rows of an entity (e.g. the rolled-out
     * tax of tcvat_rollout_register or the signed tax of tcvat_input_invoice_sign), narrowed by the
     * rule's condition filter when there is one. Empty amounts count as zero.
     */
    public static BigDecimal querySumTaxAmount(Long orgId, String amountField, String entityName, EngineModel model,
            QFilter conditionFilter) {
        List<QFilter> filters = new ArrayList<>(2);
        Long org = orgId;
        // Without an org id, the model's org is used only when it is all digits; for example
        // "1001" becomes 1001, while "a1" is ignored.
        if (org == null && model != null && model.getOrgId() != null && model.getOrgId().matches("\\d+")) {
            org = Long.parseLong(model.getOrgId());
        }
        // When neither source gives an org, no org filter is added, so the sum spans every org's
        // rows that pass the condition.
        if (org != null) {
            filters.add(new QFilter("org", "=", org));
        }
        if (conditionFilter != null) {
            filters.add(conditionFilter);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entityName, amountField, filters.toArray(new QFilter[0]))) {
            sum = sum.add(row.getBigDecimal(amountField));
        }
        return sum;
    }
}
