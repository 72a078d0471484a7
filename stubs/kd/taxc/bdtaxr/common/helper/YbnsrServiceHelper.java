// Stand-in for the shared tax library's VAT declaration queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrServiceHelper {

    /** Declaration header entity (org, type, skssqq, skssqz, billstatus, declarestatus). */
    private static final String NSRXX = "tcvat_nsrxx";

    /**
     * The multi-column declaration (e.g. tcvat_declare_main_tsc) of the org with this template
     * type for exactly this period (yyyy-MM-dd), or null. The extra filter, when given, also applies.
     */
    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String templateType, String startDate,
                                                      String endDate, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("templatetype", "=", templateType));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate2(startDate)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate2(endDate)));
        if (extra != null) {
            filters.add(extra);
        }
        return QueryServiceHelper.queryOne(mainTable, "id,billno,org,templatetype,skssqq,skssqz,draftpurpose,billstatus",
                filters.toArray(new QFilter[0]));
    }

    /** The declaration (tcvat_nsrxx) with this id, or null. */
    public static DynamicObject queryYbnsrWithId(String sbbid) {
        if (sbbid == null || !sbbid.trim().matches("\\d+")) {
            return null;
        }
        return QueryServiceHelper.queryOne(NSRXX, "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid.trim()))});
    }

    /**
     * The id of the org's declaration of this type for the period just before the given one, or
     * null. monthOffset is the start month minus the end month of the period (0 for a month, -2
     * for a quarter), so the previous period is as many months long and ends the month before.
     */
    public static String queryYbnsrPre(String orgId, String type, String skssqq, String skssqz, int monthOffset) {
        return YbnsrService.queryYbnsrPre(orgId, type, skssqq, skssqz, -(Math.abs(monthOffset) + 1));
    }
}
