// Stand-in for the shared tax library's manual write-off form plugin base (kd.taxc.bdtaxr): working replacement written from its subclasses.
package kd.taxc.bdtaxr.formplugin.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeFiledDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

/**
 * A manual write-off form: bill lists of the two sides (e.g. vouchers and invoices) whose totals of
 * the amount not yet written off and counts are shown for the selected rows, or for all rows
 * passing the write-off type's and the user's filters.
 */
public abstract class ManualWriteOffTemplatePlugin extends AbstractFormPlugin {

    /** Totals of the selected rows of a list (all rows passing the filters when none is selected). */
    public void afterSelectRowCalc(String entityId, ListSelectedRowCollection selectedRows, WfTypeDto wfTypeDto, String userfiltervalue) {
    }

    /** Totals of all rows of a list passing the write-off type's and the user's filters. */
    public void afterListBindDataCalc(String entityId, WfTypeDto wfTypeDto, String userfiltervalue) {
    }

    /** The caption of a write-off field type ("writeoff", "unwriteoff", "curwfamount"; else the type). */
    protected String getDynamicFieldName(String wffieldtype) {
        if ("writeoff".equals(wffieldtype)) {
            return "已核销";
        } else if ("unwriteoff".equals(wffieldtype)) {
            return "未核销";
        } else if ("curwfamount".equals(wffieldtype)) {
            return "本次可核销";
        }
        return wffieldtype;
    }

    /** The user's list filter (condition JSON) on the entity as filters (none when it gives none). */
    protected List<QFilter> convertQfilter(String userfiltervalue, String entityId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = FilterBuilderUtils.buildFilter(userfiltervalue, entityId);
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }

    /** The ids (as text) picked in a multi-select field of the form. */
    protected List<String> getMultiCollectionIdsStr(String field) {
        List<String> ids = new ArrayList<>();
        Object value = getModel().getValue(field);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                Object item = row;
                if (row instanceof DynamicObject && ((DynamicObject) row).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) row).get("fbasedataid");
                }
                if (item instanceof DynamicObject) {
                    item = ((DynamicObject) item).getPkValue();
                }
                if (item != null) {
                    ids.add(String.valueOf(item));
                }
            }
        }
        return ids;
    }

    /** How many different values of the field the rows passing the filters have. */
    protected Integer queryCountNowriteoff(String entityId, String field, QFilter[] filters) {
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityId, field, filters)) {
            if (row.get(field) != null) {
                values.add(row.get(field));
            }
        }
        return values.size();
    }

    /**
     * The total not yet written off of the rows passing the filters: the sum of the write-off type's
     * "unwriteoff" field of the bill (the field "nowriteoff" when the type names none).
     */
    protected BigDecimal querySumNowriteoff(String entityId, WfTypeDto wfTypeDto, QFilter[] filters) {
        String field = "nowriteoff";
        if (wfTypeDto != null) {
            for (WfTypeFiledDto dto : wfTypeDto.getWfTypeFiledDto()) {
                if ("unwriteoff".equals(dto.getWffieldtype()) && dto.getWffieldkey() != null) {
                    field = dto.getWffieldkey();
                }
            }
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entityId, field, filters)) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    /** Sets the caption of a list's panel (e.g. "凭证（3）"). */
    protected void setBillPanelName(String text, String panelKey) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("text", text);
        getView().updateControlMetadata(panelKey, metadata);
    }
}
