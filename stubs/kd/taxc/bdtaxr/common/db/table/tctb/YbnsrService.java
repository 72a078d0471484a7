// Stand-in for the shared tax library's declaration (tcvat_nsrxx) and declaration-table queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        TYPE_TABLES.put("draft_zzsybnsr", Collections.singletonList("tcvat_zlb_zzsybnsr"));
        TYPE_TABLES.put("draft_zzsybnsr_sjjt", Collections.singletonList("tcvat_zlb_zzsybnsr"));
        TYPE_TABLES.put("draft_zzsxgmnsr", Collections.singletonList("tcvat_zlb_zzsxgmnsr"));
        TYPE_TABLES.put("draft_zzsxgmnsr_sjjt", Collections.singletonList("tcvat_zlb_zzsxgmnsr"));
        TYPE_TABLES.put("draft_zzsybnsr_ybhz", Collections.singletonList("tcvat_zlb_zzsybnsr_ybhz"));
        TYPE_TABLES.put("draft_zzsybnsr_ybhz_sjjt", Collections.singletonList("tcvat_zlb_zzsybnsr_ybhz"));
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
}
