/*
 * Turns the provision-plan dimension settings into a grouping key of the form
 * "accountorg#bizdimension", with 0 for any part not used. It then groups invoice records by that
 * key and builds, for each data group, a result map carrying the group's DataSet, its account org,
 * its business dimension, its plan and its per-month split. buildDimensionResult reads a result
 * map with the keys "group", "dimension", "orgkey", "dateList" and others, and filters by account
 * org. buildGroupResult then merges the per-source results. addMonth and exitsNoDefault are
 * independent date and org-mapping helpers.
 */
package kd.taxc.tcvat.business.service.engine.task.util.dimension;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionPlanDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DimensionServiceHelper {

    private static final Log logger = LogFactory.getLog(DimensionServiceHelper.class);

    /**
     * Both the start and the end of the plan lookup come from the model's end date, and the org id
     * is parsed from the model's string form.
     */
    public Function<DynamicObject, String> dimensionGroupByFunction(TcvatEngineModel model) {
        return dimensionGroupByFunction(Long.valueOf(model.getOrgId()), DateUtils.stringToDate(model.getEndDate()), DateUtils.stringToDate(model.getEndDate()), model.getDraftMetaDataDTO().getDraftPurpose());
    }

    /**
     * Finds one provision plan for the org, period and purpose, and picks the key builder from the
     * plan rule's provisiondimension text.
     */
    public Function<DynamicObject, String> dimensionGroupByFunction(Long orgId, Date startDate, Date endDate, String draftPurpose) {
        DynamicObject provisionSharePlanObj = DeclareServiceHelper.queryOneProvisionPlan(Collections.singletonList(orgId),
                startDate, endDate, 1L, 1L, draftPurpose);


        /**
         * 根据档案配置分组生成：
         * 核算维度仅含核算组织：分组字段仅为核算组织
         * 核算维度仅含经营单位：分组字段仅为经营单位
         * 核算维度既含核算组织，又含经营单位：按核算组织+经营单位分组
         */
        //一下数据兼容 传0的
        Function<DynamicObject, String> function = s -> "0#0";
        // No plan, or a plan with an empty dimension, falls back to the constant key "0#0", so
        // every record lands in a single group.
        if (null == provisionSharePlanObj) {
            function = s -> "0#0";
        } else {
            String provisiondimension = provisionSharePlanObj.getString("ruleentity.rule.provisiondimension");
            if (StringUtils.isNotEmpty(provisiondimension)) {
                // These are substring tests, and the order matters: both dimensions give
                // "1001#2002" for accountorg 1001 and bizdimension 2002; accountorg alone gives
                // "1001#0"; businessdimension alone gives "0#2002".
                if (provisiondimension.contains("accountorg") && provisiondimension.contains("businessdimension")) {
                    return s -> s.getString("accountorg") + "#" + s.getLong("bizdimension");
                } else if (provisiondimension.contains("accountorg")) {
                    return s -> s.getString("accountorg") + "#0";
                } else if (provisiondimension.contains("businessdimension")) {
                    return s -> "0#" + s.getLong("bizdimension");
                }
            }
        }
        return function;
    }

    /**
     * Same key rules as dimensionGroupByFunction, but the dimension text is read from the first
     * plan returned for the given plan id, under the field "provisiondimension".
     */
    public Function<DynamicObject, String> getDimensionGroupByFunctionByTaxPlanId(Long planId) {

        Function<DynamicObject, String> function = s -> "0#0";
        TaxResult<List<DynamicObject>> planResult = ProvisionPlanDataServiceHelper.queryPlanByIds(Collections.singletonList(planId));
        // A failed query, or an empty result, keeps the "0#0" default.
        if (planResult.isSuccess() && ObjectUtils.isNotEmpty(planResult.getData())) {
            List<DynamicObject> data = planResult.getData();
            if (!CollectionUtils.isEmpty(data)) {
                String provisiondimension = data.get(0).getString("provisiondimension");
                if (StringUtils.isNotEmpty(provisiondimension)) {
                    if (provisiondimension.contains("accountorg") && provisiondimension.contains("businessdimension")) {
                        return s -> s.getString("accountorg") + "#" + s.getLong("bizdimension");
                    } else if (provisiondimension.contains("accountorg")) {
                        return s -> s.getString("accountorg") + "#0";
                    } else if (provisiondimension.contains("businessdimension")) {
                        return s -> "0#" + s.getLong("bizdimension");
                    }
                }
            }
        }
        return function;
    }

    /**
     * 分组数据
     *
     * @param invoiceList
     * @param dimensionMap
     * @param groupByFunction
     * @return
     */
    public Map<String, List<DynamicObject>> groupByAccountOrgAndDimension(List<DynamicObject> invoiceList,
                                                                          Map<String, String> dimensionMap, Function<DynamicObject, String> groupByFunction) {
        Map<String, List<DynamicObject>> resultMap = invoiceList.stream().collect(Collectors.groupingBy(groupByFunction));
        if (resultMap.size() == 0) {
            return resultMap;
        }
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : resultMap.entrySet()) {
            dimensionMap.put(stringListEntry.getKey(), "");
        }
        return resultMap;
    }

    /**
     * 构建业务维度结果
     *
     * @param resultMap
     * @param accountOrg
     * @param dataSourceId
     * @return
     */
    public List<Map<String, Object>> buildDimensionResult(Map<String, Object> resultMap,
                                                          Long accountOrg, Long dataSourceId) {
        List<Map<String, Object>> groupByFieldsWithDetailList = new ArrayList<>(10);
        /**
         * 实际业务数据与本次计算维度取交集
         */
        Map<String, Object> groupByDimensionMap = (Map<String, Object>) resultMap.get("group");
        Map<String, Object> dimensionKeyToDimensionId = (Map<String, Object>) resultMap.get("dimension");
        Map<String, Object> bizdimensionfilter = (Map<String, Object>) resultMap.getOrDefault("bizdimensionfilter", new HashMap<>());
        String taxdimension = String.valueOf(resultMap.get("taxdimension"));
        List<String> dateList = (List<String>) resultMap.get("dateList");
        String yearField = "";
        String monthField = "";
        String dateField = "";
        boolean groupByMonth = true;
        // Splitting by month happens only when dateList exists and does not hold exactly one
        // entry. A null list or a single month keeps the whole period together, so the date field
        // names are not looked up.
        if (dateList != null && dateList.size() != 1) {
            Map<String, String> fieldMap = RuleConfigUtils.get(dataSourceId);
            if (fieldMap != null) {
                yearField = fieldMap.get("yearstate");
                monthField = fieldMap.get("monthstate");
                dateField = fieldMap.get("datastate");
            }
        } else {
            groupByMonth = false;
        }
        if (null != groupByDimensionMap && !groupByDimensionMap.isEmpty()) {
            for (Map.Entry<String, Object> stringObjectEntry : groupByDimensionMap.entrySet()) {
                Map<String, Object> ruleFetchMap1 = new HashMap<>(10);
                Map<String, DataSet> groupByMonthDetail = new HashMap<>(16);
                Map<String, Object> bizDimensionFilterMap = new HashMap<>(10);

                DataSet detailList = (DataSet) stringObjectEntry.getValue();
                Long orgId = null;
                if (groupByMonth) {

                    Map<String, DataSetBuilder> groupByMonthBuildMap = new HashMap<>(16);
                    // Works on a copy, so detailList itself stays unread and can still be stored
                    // as ruleListDetail.
                    try (DataSet ds = detailList.copy()) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            // orgId is overwritten on every row, so the group ends up with the org
                            // of its last row.
                            orgId = row.getLong(String.valueOf(resultMap.get("orgkey")));
                            String str = getMapKey(row, yearField, monthField, dateField);
                            DataSetBuilder dataSetBuilder;
                            if (groupByMonthBuildMap.containsKey(str)) {
                                dataSetBuilder = groupByMonthBuildMap.get(str);
                            } else {
                                // The first row seen for a month creates that month's builder from
                                // the row meta; later rows of that month append to the same
                                // builder.
                                dataSetBuilder = Algo.create("groupByMonthMap").createDataSetBuilder(ds.getRowMeta());
                            }
                            dataSetBuilder.append(row);
                            groupByMonthBuildMap.put(str, dataSetBuilder);
                        }
                        // Only months in dateList are kept, in the form "yyyy-MM" from getMapKey.
                        // Rows in any other month are left out of the split, and a listed month
                        // with no rows still gets an empty DataSet with the same columns, so
                        // consumers find every month present.
                        for (String key : dateList) {
                            if (groupByMonthBuildMap.containsKey(key)) {
                                groupByMonthDetail.put(key, groupByMonthBuildMap.get(key).build());
                            } else {
                                DataSetBuilder dataSetBuilder = Algo.create("groupByMonthMap").createDataSetBuilder(ds.getRowMeta());
                                groupByMonthDetail.put(key, dataSetBuilder.build());
                            }

                        }

                    }
                } else {

                    // Without month splitting, only the first row of the copy is read, to take the
                    // group's org.
                    try (DataSet ds = detailList.copy()) {
                        Row row = ds.next();
                        orgId = row.getLong(String.valueOf(resultMap.get("orgkey")));
                    }

                }
                // Falls back to "defaultorgid", and then to 0, when no row gave an org.
                Long defaultAccountOrg = orgId != null ? orgId : (Long) resultMap.getOrDefault("defaultorgid", 0L);

                // With a requested account org of 100, a group whose rows carry org 200 is
                // skipped; with no requested org, every group is kept.
                if (null != accountOrg && accountOrg.compareTo(defaultAccountOrg) != 0) {
                    logger.info("accountOrg:{} defaultAccountOrg:{} ", accountOrg.toString(), defaultAccountOrg.toString());
                    continue;
                }

                ruleFetchMap1.put("groupByMonthDetail", groupByMonthDetail);
                ruleFetchMap1.put("accountorg", defaultAccountOrg);
                // A group key missing from "dimension" gets business dimension 0.
                ruleFetchMap1.put("bizdimension", dimensionKeyToDimensionId.getOrDefault(stringObjectEntry.getKey(), 0L));
                ruleFetchMap1.put("ruleListDetail", detailList);
                ruleFetchMap1.put("taxplan", resultMap.getOrDefault("dimensionplan", 0L));
                // The filter is re-keyed from the group key to the dimension id as a string, with
                // null when the group has no filter.
                bizDimensionFilterMap.put(String.valueOf(ruleFetchMap1.get("bizdimension")), bizdimensionfilter.getOrDefault(stringObjectEntry.getKey(), null));
                ruleFetchMap1.put("bizdimensionfilter", bizDimensionFilterMap);
                ruleFetchMap1.put("taxdimension", taxdimension);
                ruleFetchMap1.put("groupByMonth", groupByMonth);
                groupByFieldsWithDetailList.add(ruleFetchMap1);
            }
        }

        // If there were no groups, or every group was filtered out, one entry still goes back so
        // the caller runs once. The requested accountOrg overrides "defaultorgid", and the
        // dimension comes from the id stored for "defaultkey".
        if (groupByFieldsWithDetailList.size() == 0) {
            Map<String, Object> ruleFetchMap1 = new HashMap<>(8);
            ruleFetchMap1.put("accountorg", resultMap.getOrDefault("defaultorgid", 0L));
            if (null != accountOrg) {
                ruleFetchMap1.put("accountorg", accountOrg);
            }
            ruleFetchMap1.put("bizdimension", ((Map<?, Object>) resultMap.getOrDefault("dimension", new HashMap<>(1))).getOrDefault(resultMap.get("defaultkey"), 0L));
            ruleFetchMap1.put("ruleListDetail", null);
            ruleFetchMap1.put("groupByMonthDetail", null);
            ruleFetchMap1.put("taxplan", resultMap.getOrDefault("dimensionplan", 0L));
            ruleFetchMap1.put("bizdimensionfilter", resultMap.getOrDefault("bizdimensionfilter", new HashMap<>(1)));
            ruleFetchMap1.put("taxdimension", taxdimension);
            ruleFetchMap1.put("groupByMonth", groupByMonth);
            groupByFieldsWithDetailList.add(ruleFetchMap1);
        }
        logger.info("groupByFieldsWithDetailList:{} ", groupByFieldsWithDetailList.size());
        return groupByFieldsWithDetailList;
    }


    /**
     * 构建所有的维度结果
     *
     * @param allResult
     * @return
     */
    public List<Map<String, Object>> buildGroupResult(Map<String, List<Map<String, Object>>> allResult) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        if (allResult == null || allResult.size() == 0) {
            return result;
        }
        if (allResult.size() == 1) {
            result.addAll(allResult.entrySet().stream().findFirst().get().getValue());
        } else {
            allResult.forEach((key, groupByFieldsWithDetailList) -> groupByFieldsWithDetailList.forEach((map) -> {
                //分月比较的数据无需特殊处理 跳过
                boolean groupByMonth = (boolean) map.get("groupByMonth");
                // Returning from the lambda skips this map only; the loops carry on with the rest.
                if (groupByMonth) {
                    return;
                }
                Map<String, DataSet> groupByMonthDetail = (Map<String, DataSet>) map.get("groupByMonthDetail");
                // The placeholder maps from buildDimensionResult carry a null groupByMonthDetail,
                // so a new map is made for them.
                if (groupByMonthDetail == null) {
                    groupByMonthDetail = new HashMap<>(16);
                }
                groupByMonthDetail.put(key, (DataSet) map.get("ruleListDetail"));
                map.put("groupByMonthDetail", groupByMonthDetail);
                result.add(map);
            }));
        }
        return result;
    }

    /**
     * Builds the "yyyy-MM" month key for a row. If either the year or the month field name is
     * empty, it formats the date field. Otherwise it joins year and month, padding a one-character
     * month: year Y and month "3" give "Y-03".
     */
    private String getMapKey(Row row, String yearField, String monthField, String dateField) {
        String str = "";
        if (StringUtils.isEmpty(monthField) || StringUtils.isEmpty(yearField)) {
            Date date = row.getDate(dateField);
            str = DateUtils.format(date, "yyyy-MM");
        } else {
            String month = row.getString(monthField);
            if (StringUtils.isNotBlank(month) && month.length() == 1) {
                month = "0" + month;
            }
            str = row.getString(yearField) + "-" + month;
        }
        return str;
    }

    /**
     * Calendar shifts the month and clamps the day to the length of the target month, so day 31
     * moved into a 30-day month becomes day 30; a negative imonth moves back.
     */
    public static Date addMonth(Date date, int imonth) {
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        cd.add(Calendar.MONTH, imonth);
        return cd.getTime();
    }

    /**
     * True when the org's mapping entry that matches the data source's "business" metadata has at
     * least one detail row with isdefault false; false when no entry matches or the entry has no
     * detail list.
     */
    @SuppressWarnings("unchecked")
    public boolean exitsNoDefault(Long tableId, Long orgid, Date startDate, Date endDate) {
        // The data-source mapping is resolved for the base tax id of DeclareTaxType.ZZS and the
        // given table; its "business" value picks the org-mapping entry below.
        Map<String, Object> dataSourceMapping = EngineCalcFilterService.getMappingResult(DeclareTaxType.ZZS.getBaseTaxId(), tableId, Collections.singletonList(orgid), startDate, endDate);
        String business = String.valueOf(dataSourceMapping.get("business"));
        List<Map<String, Object>> mappingDatas = (List<Map<String, Object>>) TaxcOrgMappingDataServiceHelper.getOrgMappingInfoByOrgIdAndCategoryId(orgid, 1L, startDate, endDate).getData();
        // Only the first org-mapping entry whose mappingMeta equals that business value is
        // checked.
        Optional<Map<String, Object>> mappingInfoOp = mappingDatas.stream().filter(item -> business.equals(item.get("mappingMeta"))).findFirst();
        if (mappingInfoOp.isPresent()) {
            Map<String, Object> info = mappingInfoOp.get();
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) info.get("detail");
            if (detailList != null) {
                // The isdefault value is cast straight to boolean, so every detail row is expected
                // to carry it.
                List<Map<String, Object>> detailListNew = detailList.stream().filter(e -> !((boolean) e.get("isdefault"))).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(detailListNew)) {
                    return true;
                }

            }
        }
        return false;
    }


}
