// Stand-in for the shared tax library's finance data source fetch (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.fi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionPlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;

/**
 * Fetches rows of a data source (tctb_custom_datasource: "name" is the entity, its entry rows
 * name the org field with orgstate = true) with the caller's filters, and splits them by the
 * dimensions of the org's accrual (provision) plan: the accounting org when the plan's
 * provisiondimension names "accountorg". Business dimensions are not derived from rows here; a
 * requested business dimension labels the rows as they are.
 * A business dimension (bd_flexauxprop) holds in "value" a JSON object from the base data entity
 * of each dimension to the id of its value, e.g. {"bos_adminorg": 123, "bd_project": 456}.
 */
public class FinanceSourceService {

    /** Column added to the fetched rows for the org each row belongs to. */
    private static final String ORG_KEY = "dimensionorgid";

    /** The rows of the data source that pass the filters, with the selected columns. */
    public DataSet fetchData(Long orgId, Date startDate, Date endDate, Long tableId, String selectFields,
                             List<QFilter> filters, String orderBys, Long taxationsysId) {
        String entity = sourceEntity(tableId);
        QFilter[] array = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        return QueryServiceHelper.queryDataSet("FinanceSourceService", entity, selectFields, array, orderBys);
    }

    /**
     * The rows grouped by the dimensions of the org's accrual plan in force for the period (only
     * for accrual drafts, sjjt = true; declaration drafts are not split).
     */
    public Map<String, Object> dimensionFetchData(Long orgId, Date startDate, Date endDate, Long tableId, String selectFields,
                                                  List<QFilter> filters, String orderBys, Long taxationsysId,
                                                  Boolean sjjt, Boolean nssb) {
        return dimensionFetchData(orgId, startDate, endDate, tableId, selectFields, filters, orderBys, taxationsysId, sjjt, nssb, null);
    }

    /** As above; the dialog filters further narrow the rows. */
    public Map<String, Object> dimensionFetchData(Long orgId, Date startDate, Date endDate, Long tableId, String selectFields,
                                                  List<QFilter> filters, String orderBys, Long taxationsysId,
                                                  Boolean sjjt, Boolean nssb, List<QFilter> dialogFilters) {
        String dimension = "";
        Long planId = 0L;
        if (Boolean.TRUE.equals(sjjt)) {
            TaxResult<DynamicObjectCollection> plans = ProvisionSharePlanDataServiceHelper
                    .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), 1L, taxationsysId, startDate, endDate);
            if (plans.getData() != null && !plans.getData().isEmpty()) {
                DynamicObject plan = plans.getData().get(0);
                dimension = plan.getString("ruleentity.rule.provisiondimension");
                planId = plan.getLong("ruleentity.rule");
            }
        }
        return group(orgId, startDate, endDate, tableId, selectFields, merge(filters, dialogFilters), orderBys,
                dimension == null ? "" : dimension, planId, 0L);
    }

    /**
     * The rows for one leaf of an accrual plan: grouped as the plan's provisiondimension says,
     * and labelled with the requested business dimension.
     */
    public Map<String, Object> multiFetchDataByDimensions(Long orgId, Date startDate, Date endDate, Long tableId, String selectFields,
                                                          List<QFilter> filters, String orderBys, Long taxationsysId,
                                                          Boolean sjjt, Boolean nssb, List<Long> bizDimensions, Long accrualPlanId) {
        String dimension = "";
        if (accrualPlanId != null && accrualPlanId != 0L) {
            TaxResult<List<DynamicObject>> plans = ProvisionPlanDataServiceHelper.queryPlanByIds(Collections.singletonList(accrualPlanId));
            if (plans.getData() != null && !plans.getData().isEmpty()) {
                dimension = plans.getData().get(0).getString("provisiondimension");
            }
        }
        Long bizDimension = bizDimensions == null || bizDimensions.isEmpty() || bizDimensions.get(0) == null ? 0L : bizDimensions.get(0);
        return group(orgId, startDate, endDate, tableId, selectFields, filters, orderBys,
                dimension == null ? "" : dimension, accrualPlanId == null ? 0L : accrualPlanId, bizDimension);
    }

    /** The values of a business dimension (bd_flexauxprop): one stored row per dimension, in stored order. */
    public static List<DynamicObject> getBizDimension(DynamicObject flexDimension) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map.Entry<String, Object> e : flexValues(flexDimension).entrySet()) {
            DynamicObject value = BusinessDataServiceHelper.loadSingle(e.getValue(), e.getKey());
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /** The business dimension's values by base data entity, e.g. {"bd_project": 456}. */
    public static Map<String, Object> getMetaIdMapByFlex(Long flexId) {
        DynamicObject flex = flexId == null ? null : QueryServiceHelper.queryOne("bd_flexauxprop", "id,value",
                new QFilter[]{new QFilter("id", "=", flexId)});
        return flexValues(flex);
    }

    private static Map<String, Object> flexValues(DynamicObject flex) {
        Map<String, Object> values = new LinkedHashMap<>();
        String json = flex == null ? null : flex.getString("value");
        if (json != null && json.trim().startsWith("{")) {
            JSONObject object = JSON.parseObject(json);
            for (Map.Entry<String, Object> e : object.entrySet()) {
                values.put(e.getKey(), e.getValue());
            }
        }
        return values;
    }

    private static String sourceEntity(Long tableId) {
        DynamicObject source = QueryServiceHelper.queryOne("tctb_custom_datasource", "name", new QFilter[]{new QFilter("id", "=", tableId)});
        if (source == null) {
            throw new IllegalArgumentException("No data source " + tableId);
        }
        return source.getString("name");
    }

    private static List<QFilter> merge(List<QFilter> filters, List<QFilter> more) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            all.addAll(filters);
        }
        if (more != null) {
            for (QFilter f : more) {
                if (!all.contains(f)) {
                    all.add(f);
                }
            }
        }
        return all;
    }

    /**
     * Result keys read by the callers: "group" (dimension key -> rows, non-empty only),
     * "dimension" (key -> business dimension id), "taxdimension", "dateList" (months yyyy-MM),
     * "orgkey" (the column with each row's org), "defaultorgid", "defaultkey", "dimensionplan".
     */
    private Map<String, Object> group(Long orgId, Date startDate, Date endDate, Long tableId, String selectFields,
                                      List<QFilter> filters, String orderBys, String dimension, Long planId, Long bizDimension) {
        String orgField = RuleConfigUtils.get(tableId).get("orgstate");
        String select = orgField == null ? selectFields : selectFields + "," + orgField + " as " + ORG_KEY;
        DataSet fetched = fetchData(orgId, startDate, endDate, tableId, select, filters, orderBys, 1L);
        DataSet all = orgField == null ? fetched.addField(String.valueOf(orgId == null ? 0L : orgId), ORG_KEY) : fetched;
        boolean byOrg = dimension.contains("accountorg") && orgField != null;
        Map<String, DataSetBuilder> builders = new LinkedHashMap<>();
        Map<String, Object> dimensions = new HashMap<>();
        while (all.hasNext()) {
            Row row = all.next();
            String key = (byOrg ? String.valueOf(row.get(ORG_KEY)) : "0") + "#" + bizDimension;
            builders.computeIfAbsent(key, k -> Algo.create("FinanceSourceService").createDataSetBuilder(all.getRowMeta())).append(row);
            dimensions.put(key, bizDimension);
        }
        Map<String, Object> groups = new LinkedHashMap<>();
        for (Map.Entry<String, DataSetBuilder> e : builders.entrySet()) {
            groups.put(e.getKey(), e.getValue().build());
        }
        String defaultKey = (byOrg ? String.valueOf(orgId) : "0") + "#" + bizDimension;
        dimensions.putIfAbsent(defaultKey, bizDimension);
        Map<String, Object> result = new HashMap<>();
        result.put("group", groups);
        result.put("dimension", dimensions);
        result.put("bizdimensionfilter", new HashMap<>());
        result.put("taxdimension", dimension);
        result.put("dateList", months(startDate, endDate));
        result.put("orgkey", ORG_KEY);
        result.put("defaultorgid", orgId == null ? 0L : orgId);
        result.put("defaultkey", defaultKey);
        result.put("dimensionplan", planId);
        return result;
    }

    private static List<String> months(Date startDate, Date endDate) {
        List<String> months = new ArrayList<>();
        if (startDate == null || endDate == null) {
            return months;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.set(Calendar.DAY_OF_MONTH, 1);
        String last = format.format(endDate);
        while (true) {
            String month = format.format(c.getTime());
            months.add(month);
            if (month.compareTo(last) >= 0 || months.size() > 1200) {
                break;
            }
            c.add(Calendar.MONTH, 1);
        }
        return months;
    }
}
