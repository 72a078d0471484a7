/*
 * Collects rule-matched source rows for one tax month. queryInvoice reads its inputs from
 * customParams and from the parameter object stored by setParam, adds custom, rule and ledger
 * filters to the caller's list, asks FinanceSourceService for dimension results and unions their
 * detail datasets. Rows without sub-entries are then queried separately, padded with null columns
 * and unioned in, and simVatInvoiceHandler may finally reshape the whole set using the setting's
 * jzjt value.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.Strategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;
import kd.taxc.tcvat.business.service.rule.RuleService;

/**
 * @Description 普票、专票、卷票、不动产发票、机动车发票
 */
public class DefaultStraegy implements Strategy<DataSet, List<QFilter>, String,String,String,Map<String,Object>, DataSourceQueryParamDTO> {

    private RuleService ruleService = new RuleService();
    /**
     * Taxpayer template types for which simVatInvoiceHandler applies the jzjt handling.
     */
    private final Set<String> TEMPLATETYPE = Sets.newHashSet("zzsybnsr", "zzsybnsr_hz_zjg", "zzsybnsr_ybhz",
            "zzsybnsr_yz_zjg");
    /**
     * Shared state between calls: queryInvoice reads it through getParam, so setParam must run
     * first or the draftPurpose read fails on null.
     */
    DataSourceQueryParamDTO dataSourceQueryParamDTO;

    @Override
    public void setParam(DataSourceQueryParamDTO dataSourceQueryParamDTO) {
        this.dataSourceQueryParamDTO = dataSourceQueryParamDTO;
    }

    @Override
    public DataSourceQueryParamDTO getParam() {
        return this.dataSourceQueryParamDTO;
    }

    @Override
    public DataSet queryInvoice(List<QFilter> filterList, String taxRate, String filterIdName,String pkFieldName, Map<String, Object> customParams) {
        DataSourceQueryParamDTO dataSourceQueryParamDTO = getParam();
        String amountName = (String) customParams.get("amountName");
        String entryName = (String) customParams.get("entityname");
        String conditionjson = (String) customParams.get("conditionjson");
        String entityType = (String) customParams.get("entityType");
        String fieldName = (String) customParams.get("fieldName");
        Boolean differenceInvoice = null != customParams.get("differenceinvoice") ? (Boolean) customParams.get("differenceinvoice") : Boolean.FALSE;
        String entryId = (String) customParams.get("entityid");
        String ruleEntry = (String) customParams.get("ruleEntry");
        String taxPayerType = (String) customParams.get("taxPayerType");
        String orgid = (String) customParams.get("orgid");
        // 发票数据源
        Long datasourceid = (Long) customParams.get("datasourceid");
        String draftPurpose = dataSourceQueryParamDTO.getDraftPurpose();
        // Defaults to the string 0 when absent, so the organisation check in the loop below
        // compares against 0.
        String accountorg = (String) customParams.getOrDefault("accountorg", "0");

        String taxperiod = dataSourceQueryParamDTO.getTaxperiod();
        // 取数日期范围
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));

        // 解析自定义筛选条件
        QFilter conditionFilters = ruleService.parseCondition(conditionjson, entryName);
        if (conditionFilters != null) {
            filterList.add(conditionFilters);
        }
        // 不能即带子表过滤条件，又查了子表，否则明细不全
        List<QFilter> noDetailFilters = new ArrayList<>(filterList);

        boolean isQtfpqsAndXxsr = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Objects.equals(fieldName, "otherinvoiceamount") && Objects.equals(entryName, "sim_vatinvoice");
        boolean isQtfpseAndXxse = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Objects.equals(fieldName, "othertaxamount") && Objects.equals(entryName, "sim_vatinvoice");
        boolean isWkpseAndXxse = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Arrays.asList("otherinvoiceamount", "othertaxamount").contains(fieldName) && Objects.equals(entryName, "sim_vatinvoice_vehicles");
        // 构建查询条件(不带子表)
        ruleService.addRuleFilter(entityType, entryName, differenceInvoice, taxRate, isQtfpqsAndXxsr, isQtfpseAndXxse, isWkpseAndXxse, filterList);
        // 根据科目模版配置默认的过滤条件
        ruleService.setGlFilter(entryName, amountName, firstDayOfMonth, lastDayOfMonth, filterList);
        DataSet dataSet = null;
        // 维度取数
        FinanceSourceService financeSourceService = new FinanceSourceService();
        // Each draftPurpose flag is either true or null, never false; for example sjjt gives true
        // for the first flag and null for the second.
        Map<String, Object> resultMap = financeSourceService.dimensionFetchData(dataSourceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth, datasourceid, filterIdName, filterList, null, 1L,
                "sjjt".equalsIgnoreCase(draftPurpose) ? true : null, "nssb".equalsIgnoreCase(draftPurpose) ? true : null, filterList);
        DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();
        List<Map<String, Object>> groupByFieldsWithDetailList = dimensionServiceHelper.buildDimensionResult(resultMap, null, datasourceid);
        for (Map<String, Object> ruleFetchMap : groupByFieldsWithDetailList) {
            //核算组织维度，取普票界面勾选的核算组织对应的维度取数结果
            if ("zzsybnsr".equals(customParams.get("taxPayerType")) && !"0".equals(String.valueOf(ruleFetchMap.get("taxplan"))) && ((String) ruleFetchMap.get("taxdimension")).contains("accountorg") && !accountorg.equals(String.valueOf(ruleFetchMap.get("accountorg")))) {
                continue;
            }
            DataSet balanceCollection = (DataSet) ruleFetchMap.get("ruleListDetail");
            // Results without a detail dataset are ignored; the first one found starts the union
            // and the rest are appended to it.
            if (balanceCollection != null) {
                if (null == dataSet) {
                    dataSet = balanceCollection;
                } else {
                    dataSet = dataSet.union(balanceCollection);
                }
            }
        }
        // No usable dimension result gives null rather than an empty dataset, so callers must
        // check for null.
        if (null == dataSet) {
            return null;
        }
        // 不关联发票的明细， 不查明细子表, 明细信息已经在上一个dataset里有了
        DataSet detailDataSet = dataSet.copy();
        // Only the first comma-separated name is used as the id column; for example id,entryid
        // reads id.
        String finalFilterId = filterIdName.split(",")[0];
        // 带子表的单据明细id
        List<Long> detailIds = new ArrayList<>(16);
        while (dataSet.hasNext()) {
            detailIds.add(dataSet.next().getLong(finalFilterId));
        }
        // Reassigned here, so both the no-sub-entry query and simVatInvoiceHandler receive the
        // bill list id name, not the incoming one.
        filterIdName = ruleService.getBillListIdName(amountName, entryName,"id");
        // 不查明细子表
        DataSet noSubEntryDetails = ruleService.queryNoDetailIds(entryName, differenceInvoice, isQtfpqsAndXxsr, isQtfpseAndXxse, taxRate, detailIds, noDetailFilters, filterIdName);
        if (null != noSubEntryDetails) {
            // Columns present in the detail set but missing from the no-sub-entry set are
            // collected and added as null fields so the two row layouts line up for union; for
            // example detail fields id, amount, taxrate against id, amount add taxrate as null.
            Field[] detailFields = detailDataSet.getRowMeta().getFields();
            Field[] noSubEntryFields = noSubEntryDetails.getRowMeta().getFields();
            List<String> list = new ArrayList<>(16);
            for (Field detailField : detailFields) {
                boolean exists = false;
                for (Field noSubEntryField : noSubEntryFields) {
                    if (detailField.getName().equals(noSubEntryField.getName())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    list.add(detailField.getName());
                }
            }
            noSubEntryDetails = noSubEntryDetails.addNullField(list.toArray(new String[0]));
            detailDataSet = detailDataSet.union(noSubEntryDetails);
        }

        // The result may be the unioned set unchanged or its jzjt-processed form.
        return simVatInvoiceHandler(entryId, entryName, ruleEntry, taxPayerType, filterIdName, dataSourceQueryParamDTO.getSetting(), detailDataSet);
    }

    /**
     * Returns detailCollection unchanged unless the entity is sim_vatinvoice, the rule entry is
     * tcvat_rule_income, the taxpayer type is in TEMPLATETYPE and entryId equals the fixed value;
     * a null ruleObj passes an empty jzjt.
     */
    public DataSet simVatInvoiceHandler(String entryId, String entryName, String ruleEntry, String taxPayerType, String filterIdName, DynamicObject ruleObj, DataSet detailCollection) {
        // 一般纳税人销项发票规则按配置的jzjt处理明细
        if (entryName.equals("sim_vatinvoice") && "tcvat_rule_income".equals(ruleEntry) && TEMPLATETYPE.contains(taxPayerType) && "1835580761286481920".equals(entryId)) {
            detailCollection = InvoiceTaskUtils.jzjtStrategy(detailCollection, filterIdName, "subinvoiceid", null != ruleObj ? ruleObj.getString("jzjt") : "");
        }
        return detailCollection;
    }
}
