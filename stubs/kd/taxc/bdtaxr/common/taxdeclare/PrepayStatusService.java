// Stand-in for the shared tax library's prepay declaration progress service (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * How far the prepay declaration of an org, period (yyyy-MM-dd), project and declaration serial
 * number has got: rows of tcvat_prepay_status (org, skssqq, skssqz, projectid, declareserialno,
 * status). "0" = not started, "1" = accounts built, "2" = return calculated.
 */
public class PrepayStatusService {
    static final String ENTITY = "tcvat_prepay_status";

    /** The stored status, or "0" when there is none. */
    public String getStatus(String orgId, String startDate, String endDate, String projectId, String declareSerialno) {
        DynamicObject row = load(orgId, startDate, endDate, projectId, declareSerialno);
        String status = row == null ? null : row.getString("status");
        return status == null || status.isEmpty() ? "0" : status;
    }

    /** Stores the status (creating the row when needed). */
    public void updateStatus(String orgId, String startDate, String endDate, String status, String projectId, String declareSerialno) {
        DynamicObject row = load(orgId, startDate, endDate, projectId, declareSerialno);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("org", Long.parseLong(orgId));
            row.set("skssqq", DateUtils.stringToDate2(startDate));
            row.set("skssqz", DateUtils.stringToDate2(endDate));
            row.set("projectid", projectId);
            row.set("declareserialno", declareSerialno);
        }
        row.set("status", status);
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Removes the stored status (back to "0"). */
    public void delete(String orgId, String startDate, String endDate, String projectId, String declareSerialno) {
        QFilter[] filters = filters(orgId, startDate, endDate, projectId, declareSerialno);
        if (filters != null) {
            DeleteServiceHelper.delete(ENTITY, filters);
        }
    }

    private DynamicObject load(String orgId, String startDate, String endDate, String projectId, String declareSerialno) {
        QFilter[] filters = filters(orgId, startDate, endDate, projectId, declareSerialno);
        return filters == null ? null : BusinessDataServiceHelper.loadSingle(ENTITY, filters);
    }

    private QFilter[] filters(String orgId, String startDate, String endDate, String projectId, String declareSerialno) {
        if (orgId == null || startDate == null || endDate == null || orgId.trim().isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId.trim()))
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate2(startDate)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate2(endDate)))
                .and(new QFilter("projectid", "=", projectId))
                .and(new QFilter("declareserialno", "=", declareSerialno));
        return new QFilter[]{filter};
    }
}
