// Stand-in for the shared tax library's declaration template helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.refactor.template;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Declarations (reports) are tcvat_nsrxx rows (org, type = template type, skssqq, skssqz, serialno)
 * with their table rows (sbbid = declaration id).
 */
public class TemplateUtils {
    private static final String DECLARE = "tcvat_nsrxx";

    /** Deletes the declaration with this id (of the template type) and its table rows. */
    public static void deleteReport(String templateType, String sbbid) {
        if (sbbid == null || sbbid.trim().isEmpty()) {
            return;
        }
        DynamicObject declare = QueryServiceHelper.queryOne(DECLARE, "id,org,type",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid.trim()))});
        if (declare != null) {
            delete(templateType == null ? declare.getString("type") : templateType, declare);
        }
    }

    /** Deletes the org's declarations of the template type for the period (and their table rows). */
    public static void deleteReport(Long orgId, String templateType, Date startDate, Date endDate, Map<String, Object> params) {
        QFilter filter = periodFilter(orgId, templateType, startDate, endDate);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                filter.and(new QFilter(e.getKey(), "=", e.getValue()));
            }
        }
        deleteAll(templateType, filter);
    }

    /**
     * Deletes the org's declarations of the template type for the period; with bySerialno only the
     * one carrying that declaration serial number.
     */
    public static void deleteReport(Boolean bySerialno, String declareSerialno, Long orgId, String templateType, Date startDate,
            Date endDate) {
        QFilter filter = periodFilter(orgId, templateType, startDate, endDate);
        if (Boolean.TRUE.equals(bySerialno)) {
            filter.and(new QFilter("serialno", "=", declareSerialno));
        }
        deleteAll(templateType, filter);
    }

    /**
     * The amount as display text: with the field's pattern when it has one, else with thousands
     * separators and the field's scale (the amount's own decimals when none), e.g. 1,234.50.
     */
    public static String dataFormat(BigDecimal value, EntityField field) {
        if (value == null) {
            return "";
        }
        if (field != null && field.getFormat() != null && !field.getFormat().isEmpty()) {
            return new DecimalFormat(field.getFormat()).format(value);
        }
        int scale = field != null && field.getScale() != null ? field.getScale() : Math.max(value.scale(), 0);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }

    /** The id of the template (bdtaxr_template) of the type, or 0 when there is none. */
    public static Long getOldTemplateIdByType(String templateType) {
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template", "id",
                new QFilter[]{new QFilter("type", "=", templateType)});
        return template == null ? 0L : template.getLong("id");
    }

    private static QFilter periodFilter(Long orgId, String templateType, Date startDate, Date endDate) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("type", "=", templateType));
        if (startDate != null) {
            filter.and(new QFilter("skssqq", ">=", startDate));
        }
        if (endDate != null) {
            filter.and(new QFilter("skssqz", "<=", endDate));
        }
        return filter;
    }

    private static void deleteAll(String templateType, QFilter filter) {
        for (DynamicObject declare : QueryServiceHelper.query(DECLARE, "id,org,type", new QFilter[]{filter})) {
            delete(templateType, declare);
        }
    }

    private static void delete(String templateType, DynamicObject declare) {
        String id = declare.getString("id");
        Map<String, DynamicObjectCollection> tables = YbnsrService.queryYbnsrTable(templateType, id, declare.getString("org"), null);
        for (String table : tables.keySet()) {
            if (!DECLARE.equals(table)) {
                DeleteServiceHelper.delete(table, new QFilter[]{new QFilter("sbbid", "=", id)});
            }
        }
        DeleteServiceHelper.delete(DECLARE, new QFilter[]{new QFilter("id", "=", Long.parseLong(id))});
    }
}
