// Stand-in for the shared tax library's multi-column template configuration (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Multi-column templates are configured in bdtaxr_multi_template: number (the template type,
 * e.g. "draft_zzsybnsr_ybhz_fjsffp"), modelid, enable, effectdate/expirydate (null = open) and
 * the orgs it applies to (entry orgentity, field org; no rows = every org).
 */
public class MultiDiTemplateHelper {

    /** The enabled template of this type and model configured for the org over the whole period, or null. */
    public static DynamicObject getTemplateByConfig(Long modelId, String templateType, String orgId, Date startDate, Date endDate) {
        QFilter filter = new QFilter("number", "=", templateType).and("enable", "=", "1");
        if (modelId != null) {
            filter.and("modelid", "=", modelId);
        }
        for (DynamicObject template : BusinessDataServiceHelper.load("bdtaxr_multi_template", "id,number,name,modelid,enable,effectdate,expirydate,orgentity",
                new QFilter[]{filter}, "id")) {
            Date effect = template.getDate("effectdate");
            Date expiry = template.getDate("expirydate");
            if (effect != null && startDate != null && effect.after(startDate)) {
                continue;
            }
            if (expiry != null && endDate != null && expiry.before(endDate)) {
                continue;
            }
            if (appliesTo(template.getDynamicObjectCollection("orgentity"), orgId)) {
                return template;
            }
        }
        return null;
    }

    private static boolean appliesTo(DynamicObjectCollection orgs, String orgId) {
        if (orgs == null || orgs.isEmpty()) {
            return true;
        }
        for (DynamicObject row : orgs) {
            Object org = row.get("org");
            Object id = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            if (id != null && String.valueOf(id).equals(orgId)) {
                return true;
            }
        }
        return false;
    }
}
