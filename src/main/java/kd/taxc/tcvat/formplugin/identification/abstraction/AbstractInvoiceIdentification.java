/*
 * Keeps the page cache entry "orgs" in step with the organisation filter. filterContainerInit
 * seeds it with the current org when the filter opens, and filterContainerSearchClick overwrites
 * it with the orgs chosen at each search.
 */
package kd.taxc.tcvat.formplugin.identification.abstraction;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Base of the input invoice identification report. The org filter (a column whose field starts
 * with "orgs") opens on the current org, and the orgs being searched are kept in the page cache
 * ("orgs", comma separated ids) for the actions that work per org, such as auto-tagging.
 */
public abstract class AbstractInvoiceIdentification extends AbstractReportFormPlugin {

    private static final String ORGS = "orgs";

    @Override
    public void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
        super.filterContainerInit(event, queryParam);
        String orgId = String.valueOf(RequestContext.get().getOrgId());
        // Only the first column whose field name starts with "orgs" gets the default value and the
        // cache entry.
        for (FilterColumn column : event.getCommonFilterColumns()) {
            if (column.getFieldName().startsWith(ORGS)) {
                column.setDefaultValue(orgId);
                getPageCache().put(ORGS, orgId);
                break;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Without filter values, the cache keeps whatever was stored before.
        if (filterValues == null) {
            return;
        }
        for (List<Map<String, List<Object>>> conditions : filterValues.values()) {
            for (Map<String, List<Object>> condition : conditions) {
                List<Object> fieldNames = condition.get("FieldName");
                // The first orgs condition found in any filter group wins and ends the scan.
                if (fieldNames != null && !fieldNames.isEmpty() && String.valueOf(fieldNames.get(0)).startsWith(ORGS)) {
                    List<Object> values = condition.get("Value");
                    // Ids are joined in list order, e.g. values 100 and 200 give "100,200". A
                    // condition without values stores "", which clears the earlier orgs.
                    String orgs = values == null ? "" : values.stream().map(String::valueOf).collect(Collectors.joining(","));
                    getPageCache().put(ORGS, orgs);
                    return;
                }
            }
        }
    }
}
