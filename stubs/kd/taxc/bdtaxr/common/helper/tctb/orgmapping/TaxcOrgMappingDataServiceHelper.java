// Stand-in for the shared tax library's org mapping queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Which base data values (e.g. projects, departments) belong to a tax org for a tax category:
 * audited (status "C") mapping relations tctb_orgmaprelation: group (-> tctb_orgmapentity, whose
 * mapobjectnew.valuesource.number is the base data entity), org, taxtype, startdate, enddate
 * (null = open), and entry rows entryentity (businessid, isdefault).
 */
public class TaxcOrgMappingDataServiceHelper {

    private static List<DynamicObject> relations(Long orgId, Long categoryId, Date startDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("status", "=", "C"));
        if (categoryId != null) {
            filters.add(new QFilter("taxtype", "=", categoryId));
        }
        if (endDate != null) {
            filters.add(QFilter.isNull("startdate").or(new QFilter("startdate", "<=", endDate)));
        }
        if (startDate != null) {
            filters.add(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", startDate)));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("tctb_orgmaprelation", "id,group,org,taxtype,startdate,enddate,entryentity",
                filters.toArray(new QFilter[0]), "id")) {
            rows.add(row);
        }
        return rows;
    }

    private static String meta(DynamicObject relation) {
        Object meta = relation.get("group.mapobjectnew.valuesource.number");
        return meta == null ? null : meta.toString();
    }

    private static List<Map<String, Object>> details(DynamicObject relation) {
        List<Map<String, Object>> details = new ArrayList<>();
        for (DynamicObject entry : relation.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> detail = new HashMap<>();
            Object business = entry.get("businessid");
            detail.put("businessid", business instanceof DynamicObject ? ((DynamicObject) business).getPkValue() : business);
            detail.put("isdefault", entry.getBoolean("isdefault"));
            details.add(detail);
        }
        return details;
    }

    /** One item per mapping relation in force: {"mappingMeta": base data entity, "detail": [{"businessid", "isdefault"}]}. */
    public static TaxResult<List<Map<String, Object>>> getOrgMappingInfoByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject relation : relations(orgId, categoryId, startDate, endDate)) {
            Map<String, Object> item = new HashMap<>();
            item.put("mappingMeta", meta(relation));
            item.put("detail", details(relation));
            items.add(item);
        }
        return new TaxResult<>(true, null, items);
    }

    /** The mapped values in force, by base data entity: entity -> [{"businessid", "isdefault"}]. */
    public static TaxResult<Map<String, List<Map<String, Object>>>> getOrgMappingByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate) {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        for (DynamicObject relation : relations(orgId, categoryId, startDate, endDate)) {
            String meta = meta(relation);
            if (meta != null) {
                map.computeIfAbsent(meta, k -> new ArrayList<>()).addAll(details(relation));
            }
        }
        return new TaxResult<>(true, null, map);
    }
}
