// Stand-in for the shared tax library's base-data history (snapshot) service (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Snapshots of base data taken when a period was compiled. For "tcvat_rule" the snapshot is the
 * rules JSON (by rule type: INCOME, ROLL_OUT, ...) the draft engine stores in the policy
 * confirmation (ruledata_tag) of the org for a report period.
 */
public class BaseDataHistoryService {
    private static final String[] RULE_SNAPSHOT_ENTITIES = {"tcvat_policy_confirm", "tcvat_xgm_policy_confirm"};

    /**
     * The latest snapshot of the data type taken for the org in a report period that overlaps
     * startDate..endDate (a snapshot's period runs from its reportperiod over the org's filing
     * period then: a month, or a quarter for quarterly filing), or null when there is none.
     */
    public static String queryBaseDataHistory(Long orgId, String dataType, Date startDate, Date endDate) {
        if (orgId == null || !"tcvat_rule".equals(dataType)) {
            return null;
        }
        QFilter filter = new QFilter("orgid", "=", orgId);
        if (endDate != null) {
            filter.and(new QFilter("reportperiod", "<=", endDate));
        }
        for (String entity : RULE_SNAPSHOT_ENTITIES) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,reportperiod,ruledata_tag", new QFilter[]{filter},
                    "reportperiod desc")) {
                Date period = row.getDate("reportperiod");
                Date periodEnd = period == null ? null : "ajsb".equals(TaxBaseDataUtils.getDeadLine(orgId, "zzs", period))
                        ? DateUtils.getLastDateOfSeason(period) : DateUtils.getLastDateOfMonth(period);
                String json = row.getString("ruledata_tag");
                if ((startDate == null || periodEnd == null || !periodEnd.before(DateUtils.trunc(startDate)))
                        && json != null && !json.trim().isEmpty()) {
                    return json;
                }
            }
        }
        return null;
    }
}
