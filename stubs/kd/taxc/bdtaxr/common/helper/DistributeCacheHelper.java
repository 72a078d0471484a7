// Stand-in for the shared tax library's distributed cache (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.DeflaterUtils;

/**
 * A cache of string maps by key, shared by all threads. A policy confirmation key
 * ("policyConfirm" + org_start_end_purpose_taxpayertype, dates yyyy-MM-dd) that is not cached
 * yet is read from the stored confirmation (tcvat_policy_confirm: orgid, reportperiod within the
 * period, draftpurpose, taxplayeraptitude) and cached: each field of the row as text, the rule
 * snapshot (ruledata_tag) compressed as cached data is.
 */
public class DistributeCacheHelper {

    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private static final String POLICY_CONFIRM = "policyConfirm";

    /** A copy of the map cached under the key; empty when nothing is cached or found. */
    public static Map<String, String> getAll(String key) {
        Map<String, String> cached = CACHE.get(key);
        if (cached == null && key != null && key.startsWith(POLICY_CONFIRM)) {
            cached = loadPolicyConfirm(key.substring(POLICY_CONFIRM.length()));
            if (!cached.isEmpty()) {
                CACHE.put(key, cached);
            }
        }
        return cached == null ? new HashMap<>() : new HashMap<>(cached);
    }

    private static Map<String, String> loadPolicyConfirm(String key) {
        Map<String, String> values = new HashMap<>();
        String[] parts = key.split("_", 5);
        if (parts.length < 5 || !parts[0].matches("\\d+")) {
            return values;
        }
        Date start = DateUtils.stringToDate2(parts[1]);
        Date end = DateUtils.stringToDate2(parts[2]);
        if (start == null || end == null) {
            return values;
        }
        DynamicObject confirm = BusinessDataServiceHelper.loadSingle("tcvat_policy_confirm", new QFilter[]{
                new QFilter("orgid", "=", Long.parseLong(parts[0])),
                new QFilter("reportperiod", ">=", DateUtils.getDayFirst(start)),
                new QFilter("reportperiod", "<=", DateUtils.getDayLast(end)),
                new QFilter("draftpurpose", "=", parts[3]),
                new QFilter("taxplayeraptitude", "=", parts[4])});
        if (confirm == null) {
            return values;
        }
        for (Map.Entry<String, Object> e : confirm.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                values.put(e.getKey(), String.valueOf(((DynamicObject) v).getPkValue()));
            } else if (v instanceof Date) {
                values.put(e.getKey(), DateUtils.format((Date) v));
            } else if (v != null && !(v instanceof Iterable)) {
                values.put(e.getKey(), v.toString());
            }
        }
        if (values.get("ruledata_tag") != null) {
            values.put("ruledata_tag", DeflaterUtils.zipString(values.get("ruledata_tag")));
        }
        return values;
    }
}
