// Stand-in for the shared tax library's (old) template configuration lookup (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Declaration templates are rows of bdtaxr_template (number, name, type = template type, enable,
 * startdate, enddate, org: empty for every org).
 */
public class TemplateUtilsOld {
    static final String TEMPLATE_ENTITY = "bdtaxr_template";

    /**
     * The enabled template of the type in force over the period, preferring one set up for the org;
     * null when there is none.
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate) {
        QFilter filter = new QFilter("type", "=", templateType).and(new QFilter("enable", "=", "1"));
        if (startDate != null) {
            filter.and(new QFilter("startdate", "<=", startDate).or(new QFilter("startdate", "=", QEmptyValue.value)));
        }
        if (endDate != null) {
            filter.and(new QFilter("enddate", ">=", endDate).or(new QFilter("enddate", "=", QEmptyValue.value)));
        }
        DynamicObject general = null;
        for (DynamicObject template : QueryServiceHelper.query(TEMPLATE_ENTITY, "id,number,name,type,org",
                new QFilter[]{filter}, "startdate desc")) {
            String org = template.getString("org");
            if (orgId != null && orgId.equals(org)) {
                return template;
            }
            if (general == null && (org == null || org.isEmpty() || "0".equals(org))) {
                general = template;
            }
        }
        return general;
    }
}
