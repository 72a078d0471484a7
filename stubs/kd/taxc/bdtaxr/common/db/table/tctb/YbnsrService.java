// Stand-in for the shared tax library's declaration (tcvat_nsrxx) and declaration-table queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class YbnsrService {

    /** Declaration header entity: org, type, skssqq, skssqz, ... */
    private static final String NSRXX = "tcvat_nsrxx";

    /** Table entities whose rows hang on a declaration (by sbbid), per declaration type. */
    private static final Map<String, List<String>> TYPE_TABLES = new LinkedHashMap<>();

    static {
        TYPE_TABLES.put("zzsybnsr", Collections.singletonList("tcvat_ybnsr_zb"));
        TYPE_TABLES.put("zzsxgmnsr", Collections.singletonList("tcvat_xgm_zb"));
        TYPE_TABLES.put("draft_zzsybnsr", Collections.singletonList("tcvat_zlb_ybnsr"));
        TYPE_TABLES.put("draft_zzsybnsr_sjjt", Collections.singletonList("tcvat_zlb_ybnsr"));
        TYPE_TABLES.put("draft_zzsxgmnsr", Collections.singletonList("tcvat_zlb_zzsxgmnsr"));
        TYPE_TABLES.put("draft_zzsxgmnsr_sjjt", Collections.singletonList("tcvat_zlb_zzsxgmnsr"));
        TYPE_TABLES.put("draft_zzsybnsr_ybhz", Collections.singletonList("tcvat_zlb_zzsybnsr_ybhz"));
        TYPE_TABLES.put("draft_zzsybnsr_ybhz_sjjt", Collections.singletonList("tcvat_zlb_zzsybnsr_ybhz"));
        // the small-scale current-payment account (quarterly / monthly): its rows hang on the account's declaration
        TYPE_TABLES.put("zzsaccount", Collections.singletonList("tcvat_xgm_current_payment"));
        TYPE_TABLES.put("zzsaccountmonth", Collections.singletonList("tcvat_xgm_current_payment"));
        TYPE_TABLES.put("zzsaccount_sjjt", Collections.singletonList("tcvat_xgm_current_pay_jt"));
        TYPE_TABLES.put("zzsaccountmonth_sjjt", Collections.singletonList("tcvat_xgm_current_pay_jt"));
    }

    /**
     * The declaration of the org with this type for exactly this period (dates as yyyy-MM-dd), or
     * null. Each entry of params adds an equality condition on the field it names.
     */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate2(startDate)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate2(endDate)));
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                filters.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
        }
        return QueryServiceHelper.queryOne(NSRXX, "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus",
                filters.toArray(new QFilter[0]));
    }

    /**
     * The data of declaration id, keyed by table entity: the header row of tcvat_nsrxx and the rows
     * (sbbid = id) of each table of the declaration type, with all fields of each table. Each entry
     * of params adds an equality condition on the table rows.
     */
    public static Map<String, DynamicObjectCollection> queryYbnsrTable(String type, String id, String orgId, Map<String, Object> params) {
        Map<String, DynamicObjectCollection> result = new LinkedHashMap<>();
        result.put(NSRXX, QueryServiceHelper.query(NSRXX, MetadataUtil.getAllFieldToQuery(NSRXX),
                new QFilter[]{new QFilter("id", "=", Long.parseLong(id))}));
        for (String table : TYPE_TABLES.getOrDefault(type, Collections.emptyList())) {
            List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("sbbid", "=", id)));
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    filters.add(new QFilter(e.getKey(), "=", e.getValue()));
                }
            }
            result.put(table, QueryServiceHelper.query(table, MetadataUtil.getAllFieldToQuery(table),
                    filters.toArray(new QFilter[0])));
        }
        return result;
    }

    /**
     * As queryYbnsr, for the period periodOffset periods away (a period as long as the given one:
     * -1 is the one before); null params adds no condition.
     */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, int periodOffset,
            Map<String, Object> params) {
        Date start = DateUtils.stringToDate2(startDate);
        Date end = DateUtils.stringToDate2(endDate);
        if (start == null || end == null) {
            return null;
        }
        int months = (DateUtils.monthOfD1MinusD2(end, start) + 1) * periodOffset;
        return queryYbnsr(orgId, type, DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(start, months))),
                DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(end, months))), params);
    }

    /**
     * The id of the org's declaration of this type for the period monthOffset months away (-1: the
     * month before, -3: the quarter before), or null.
     */
    public static String queryYbnsrPre(String orgId, String type, String startDate, String endDate, int monthOffset) {
        Date start = DateUtils.stringToDate2(startDate);
        Date end = DateUtils.stringToDate2(endDate);
        if (orgId == null || start == null || end == null) {
            return null;
        }
        DynamicObject pre = queryYbnsr(orgId, type, DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(start, monthOffset))),
                DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(end, monthOffset))), null);
        return pre == null ? null : pre.getString("id");
    }

    /** Whether any of the orgs has a declaration of one of the types for exactly this period (and filing period, when given). */
    public static boolean isExistsSbbs(List<String> orgIds, List<String> types, String taxLimit, String startDate, String endDate) {
        List<QFilter> filters = periodFilters(orgIds, startDate, endDate);
        filters.add(new QFilter("type", "in", types));
        if (taxLimit != null && !taxLimit.isEmpty()) {
            filters.add(new QFilter("taxlimit", "=", taxLimit));
        }
        return QueryServiceHelper.exists(NSRXX, filters.toArray(new QFilter[0]));
    }

    /** The orgs' declarations of the type for exactly this period. */
    public static DynamicObjectCollection queryZzsSbb(List<String> orgIds, String type, String startDate, String endDate) {
        List<QFilter> filters = periodFilters(orgIds, startDate, endDate);
        filters.add(new QFilter("type", "=", type));
        return QueryServiceHelper.query(NSRXX, "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus",
                filters.toArray(new QFilter[0]));
    }

    /** The multi-table report (main table) of the org with this template type for exactly this period, or null. */
    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String type, String startDate,
            String endDate, QFilter extra) {
        return YbnsrServiceHelper.queryMultiDeclareMain(mainTable, orgId, type, startDate, endDate, extra);
    }

    /**
     * The org's declaration of this type whose period lies within startDate..endDate (moved
     * periodOffset periods, as in queryYbnsr), or null. Each non-null entry of params adds an
     * equality condition on the field it names.
     */
    public static DynamicObject queryYbnsrDateRange(String orgId, String type, String startDate, String endDate,
            int periodOffset, Map<String, Object> params) {
        Date start = DateUtils.stringToDate2(startDate);
        Date end = DateUtils.stringToDate2(endDate);
        if (orgId == null || start == null || end == null) {
            return null;
        }
        int months = (DateUtils.monthOfD1MinusD2(end, start) + 1) * periodOffset;
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(start, months))));
        filters.add(new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(end, months))));
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getValue() != null) {
                    filters.add(new QFilter(e.getKey(), "=", e.getValue()));
                }
            }
        }
        return QueryServiceHelper.queryOne(NSRXX, "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus",
                filters.toArray(new QFilter[0]));
    }

    private static List<QFilter> periodFilters(List<String> orgIds, String startDate, String endDate) {
        List<Long> orgs = new ArrayList<>();
        if (orgIds != null) {
            for (String org : orgIds) {
                if (org != null && org.trim().matches("\\d+")) {
                    orgs.add(Long.parseLong(org.trim()));
                }
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate2(startDate)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate2(endDate)));
        return filters;
    }
}
