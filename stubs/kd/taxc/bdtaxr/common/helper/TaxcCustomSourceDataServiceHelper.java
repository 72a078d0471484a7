// Stand-in for the shared tax library's custom data source queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource;

public class TaxcCustomSourceDataServiceHelper {

    /** The custom data source with this id (tctb_custom_datasource), or null. */
    public static CustomSource queryCustomSource(Long id) {
        DynamicObject head = id == null ? null : QueryServiceHelper.queryOne("tctb_custom_datasource", "id,name",
                new QFilter[]{new QFilter("id", "=", id)});
        if (head == null) {
            return null;
        }
        CustomSource source = new CustomSource(head.getLong("id"), head.getString("name"));
        for (DynamicObject field : QueryServiceHelper.query("tctb_custom_datasource",
                "entryentity.fieldname as fieldname,entryentity.bizsubname as bizsubname", new QFilter[]{new QFilter("id", "=", id)})) {
            String baseData = field.getString("bizsubname");
            if (field.getString("fieldname") != null && baseData != null && !baseData.isEmpty()) {
                source.getFieldBaseData().put(field.getString("fieldname"), baseData);
            }
        }
        return source;
    }

    /** The base data entities that org mappings are kept for (tctb_orgmapentity value sources). */
    public static List<String> getMappingMeta() {
        List<String> metas = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_orgmapentity", "mapobjectnew.valuesource.number as number", new QFilter[0])) {
            String number = row.getString("number");
            if (number != null && !metas.contains(number)) {
                metas.add(number);
            }
        }
        return metas;
    }

    /**
     * The condition that keeps the source rows of one business dimension: for each dimension value
     * (base data entity -> id) whose entity is a mapped one and is referred to by a field of the
     * source, that field equals the id. Null when no field applies.
     */
    public static QFilter getQfilterByDetailRow(CustomSource source, List<String> mappingMeta, Map<String, Object> metaDataMap) {
        if (source == null || metaDataMap == null) {
            return null;
        }
        QFilter result = null;
        for (Map.Entry<String, Object> value : metaDataMap.entrySet()) {
            if (mappingMeta != null && !mappingMeta.isEmpty() && !mappingMeta.contains(value.getKey())) {
                continue;
            }
            for (Map.Entry<String, String> field : source.getFieldBaseData().entrySet()) {
                if (field.getValue().equals(value.getKey())) {
                    QFilter filter = new QFilter(field.getKey(), "=", value.getValue());
                    result = result == null ? filter : result.and(filter);
                }
            }
        }
        return result;
    }
}
