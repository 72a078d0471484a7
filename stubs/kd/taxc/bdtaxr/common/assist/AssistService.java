// Stand-in for the shared tax library's assistant data reader (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Assistant parameter values: rows of ASSIST_ENTITY with number (the parameter code, e.g.
 * "0001_01"), value, org (empty or 0 = every org), startdate/enddate (empty = open) and seq.
 */
public class AssistService {
    public static final String ASSIST_ENTITY = "tctb_assist_param";

    /**
     * The values of the parameter code that apply to the org and overlap the period (yyyy-MM-dd
     * texts), in seq order.
     */
    public static List<String> queryAssistParams(String code, String orgId, String startDate, String endDate) {
        List<String> values = new ArrayList<>();
        if (code == null) {
            return values;
        }
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        for (DynamicObject row : QueryServiceHelper.query(ASSIST_ENTITY, "org,value,startdate,enddate,seq",
                new QFilter[]{new QFilter("number", "=", code)}, "seq")) {
            String org = row.getString("org");
            if (org != null && !org.isEmpty() && !"0".equals(org) && !org.equals(orgId)) {
                continue;
            }
            Date from = row.getDate("startdate");
            Date to = row.getDate("enddate");
            if ((end != null && from != null && from.after(end)) || (start != null && to != null && to.before(start))) {
                continue;
            }
            String value = row.getString("value");
            if (value != null && !value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }
}
