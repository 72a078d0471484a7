// Stand-in for the shared tax library's engine fetch-filter service (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Filters the draft engines put on the data sources they fetch from. */
public class EngineCalcFilterService {
    /**
     * Org mapping of data sources: rows of tctb_datasource_orgmapping (basetax, datasource = data
     * source id, org = tax org, business = mapped business object, field = data source field,
     * values = comma-separated values of that field belonging to the org, startdate, enddate).
     */
    static final String MAPPING_ENTITY = "tctb_datasource_orgmapping";

    /**
     * The filter restricting the data source's rows to the tax org's own business data: the org
     * field (orgFieldName on entityKey; entityKey other than the fetched entity means an entry of
     * it) in the org itself and the orgs whose business it takes over (orgRelationMap by the tax
     * org's id).
     */
    public static QFilter getOrgQfilterByRelation(Map<String, List<Long>> orgRelationMap, Long orgId, String entryName,
            String entityKey, String orgFieldName) {
        Set<Long> orgs = new LinkedHashSet<>();
        if (orgId != null) {
            orgs.add(orgId);
            if (orgRelationMap != null && orgRelationMap.get(String.valueOf(orgId)) != null) {
                orgs.addAll(orgRelationMap.get(String.valueOf(orgId)));
            }
        }
        String property = orgFieldName;
        if (!orgFieldName.contains(".") && entityKey != null && !entityKey.equals(entryName)) {
            property = entityKey + "." + orgFieldName;
        }
        return new QFilter(property, "in", new ArrayList<>(orgs));
    }

    /**
     * The org mapping of the data source for the orgs over the period: "business", "field" and
     * "values" (the field values of the orgs); an empty map when the data source has none.
     */
    public static Map<String, Object> getMappingResult(Long baseTaxId, Long dataSourceId, List<Long> orgIds, Date startDate,
            Date endDate) {
        Map<String, Object> result = new HashMap<>();
        if (dataSourceId == null || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("datasource", "=", dataSourceId).and(new QFilter("org", "in", orgIds));
        if (baseTaxId != null) {
            filter.and(new QFilter("basetax", "=", baseTaxId));
        }
        if (startDate != null) {
            filter.and(new QFilter("enddate", ">=", startDate).or(new QFilter("enddate", "=", QEmptyValue.value)));
        }
        if (endDate != null) {
            filter.and(new QFilter("startdate", "<=", endDate).or(new QFilter("startdate", "=", QEmptyValue.value)));
        }
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(MAPPING_ENTITY, "business,field,values", new QFilter[]{filter})) {
            result.putIfAbsent("business", row.getString("business"));
            result.putIfAbsent("field", row.getString("field"));
            String text = row.getString("values");
            if (text != null) {
                for (String v : text.split(",")) {
                    if (!v.trim().isEmpty() && !values.contains(v.trim())) {
                        values.add(v.trim());
                    }
                }
            }
        }
        if (!result.isEmpty()) {
            result.put("values", values);
        }
        return result;
    }

    /** The filter "field in values" of the data source's org mapping, or null when it has none. */
    @SuppressWarnings("unchecked")
    public static QFilter getMappingQfilter(Long baseTaxId, Long dataSourceId, List<Long> orgIds, Date startDate, Date endDate) {
        Map<String, Object> mapping = getMappingResult(baseTaxId, dataSourceId, orgIds, startDate, endDate);
        Object field = mapping.get("field");
        if (field == null || String.valueOf(field).isEmpty()) {
            return null;
        }
        List<String> values = (List<String>) mapping.getOrDefault("values", Collections.emptyList());
        return new QFilter(String.valueOf(field), "in", values);
    }
}
