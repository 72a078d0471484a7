/*
 * Builds query filters for VAT engine rules and turns the rows they select into one converted
 * amount per rule setting. The filter builders append QFilter objects to a list the caller owns.
 * They add an org condition (a direct id, the org relation map, or the tax org), date, year or
 * month conditions, and per-entity defaults such as project, prepay type or a set of input invoice
 * keys. calAmount then copies those base filters and adds condition-JSON and entity filters. It
 * picks a data source, sums the amount field, and converts the total by direction, tax rate and
 * data type through getCalculateTaxRate and getAmount. The methods share values from
 * model.getCustom(), such as OrgRelationMap, taxorg, projectid and isAccountingOrg, and calAmount
 * empties both filter lists when it finishes.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.helper.ExrateConvertHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLBalanceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLVoucherQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLBalanceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLVoucherStrategy;
import kd.taxc.tcvat.business.service.identification.InputInvoiceSignRptQueryService;
import kd.taxc.tcvat.business.service.sql.SqlBuilder;

import org.apache.commons.lang.StringUtils;

public class RuleSettingUtils {

    /**
     * This is the only instance state, which is why the calAmount methods are instance methods;
     * the shorter overload uses it to turn the model's start and end dates into tax periods.
     */
    private PeriodService periodService = new PeriodService();

    /**
     * getAmount multiplies by this to flip the sign whenever the data direction is anything other
     * than "positive".
     */
    private static BigDecimal reverse = new BigDecimal(-1);

    /**
     * getAmount divides a percentage rate by this, so "13%" becomes 0.13.
     */
    public static BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private static String[] FIELDS = new String[]{"id", "org", "splitsign", "invoicecode", "invoiceno", "authenticateflag", "taxperiod", "salername", "salertaxno", "totalamount", "invoiceamount", "taxamount", "remark", "devidestate", "projectid"};

    /**
     * Maps the number of a rule's prepay product to the prepay project types the prepay declare
     * bill may match; a number that is not a key, or a null number, yields null, which is passed
     * unchanged as the "in" value.
     */
    private static Map<String, List<String>> prepayTypeMap = new HashMap<String, List<String>>() {{
        put("VAT_PREPAY_01", Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002"));
        put("VAT_PREPAY_02", Arrays.asList("VAT_YJXMLX_003", "VAT_YJXMLX_004"));
        put("VAT_PREPAY_03", Collections.singletonList("VAT_YJXMLX_005"));
    }};

    /**
     * 底稿
     */
    public static void setDynamicObject(DynamicObject object, String taxaccountserialno,
                                        EngineModel model, DynamicObject setting, List<QFilter> filterList) {
        // Copies a rule setting into the draft object; table and amountfield are stored by id, so
        // both must be set on the setting or getLong is called on null.
        object.set("taxaccountserialno", taxaccountserialno);
        // The model carries the org id as a string, so a non-numeric value throws
        // NumberFormatException here.
        object.set("org", Long.parseLong(model.getOrgId()));
        DynamicObject table = setting.getDynamicObject("table");
        object.set("table", table.getLong("id"));
        object.set("amountfield", setting.getDynamicObject("amountfield").getLong("id"));
        object.set("datatype", setting.get("datatype"));
        object.set("datadirection", setting.get("datadirection"));
        object.set("filtercondition", setting.get("filtercondition"));

        // The setting is an entry row, so its parent is the rule; prepay rules do not get
        // conditionjson copied onto the draft object.
        DynamicObject rule = (DynamicObject) setting.getParent();
        if (!"tcvat_rule_prepay".equals(rule.getDataEntityType().getName())) {
            object.set("conditionjson", setting.get("conditionjson"));
        }
        object.set("absolute", setting.getBoolean("absolute"));
    }

    /**
     * fieldMap maps roles (orgstate, datastate, yearstate, monthstate) to field names of the
     * queried entity, and a missing role adds no filter; this variant always filters by org
     * relation and then by year and month of a string period.
     */
    public static void setFilter(Map<String, String> fieldMap,
                                 String entryName,
                                 EngineModel model,
                                 List<QFilter> filterList,
                                 String taxperiod, Long orgid) {

        String org = fieldMap.get("orgstate");
        // 有纳税组织的单据过滤
        if (null != org) {
            // Unchecked cast from the shared custom map; the relation map is passed on as found,
            // including when the key is absent.
            Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
            String entityKey = entryName;
            String orgFieldName = org;
            // A dotted name such as "entry.org" splits into entity key "entry" and field "org"; a
            // plain name keeps entryName as the entity key, and any parts after the second dot are
            // ignored.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            QFilter qfilter = EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgid, entryName, entityKey, orgFieldName);
            filterList.add(qfilter);
        }

        // Year and month filters read fixed character positions, so taxperiod must be at least
        // seven characters whenever yearstate or monthstate is mapped.
        setTimeFilter(fieldMap, model, filterList, taxperiod);
    }

    /**
     * Single-org variant: compares the org field directly with the given id, then matches the date
     * field exactly against the given period.
     */
    public static void setFilter(Map<String, String> fieldMap,
                                 List<QFilter> filterList,
                                 String orgId,
                                 Date taxperiod) {

        String org = fieldMap.get("orgstate");
        // 单户采集使用主体查询 单户采集普通 有纳税组织的单据过滤 还有财务主体上的单据过滤
        if (null != org) {
            // orgId must be a numeric string, otherwise parsing throws.
            QFilter orgFilter = new QFilter(org, "=", Long.parseLong(orgId));
            filterList.add(orgFilter);
        }
        setTaxperiodFilter(fieldMap, filterList, taxperiod);
    }

    /**
     * Adds the org and default filters, then the year and month of one period string.
     */
    public static void setFilter(DynamicObject rule,
                                 Map<String, String> fieldMap,
                                 EngineModel model,
                                 List<QFilter> filterList,
                                 String taxperiod, String entryName) {
        setFilter(rule, fieldMap, model, filterList, entryName);
        setTimeFilter(fieldMap, model, filterList, taxperiod);
    }

    /**
     * Chooses one of three org conditions and then always applies the entity defaults, even when
     * no orgstate field is mapped.
     */
    private static void setFilter(DynamicObject rule,
                                  Map<String, String> fieldMap,
                                  EngineModel model,
                                  List<QFilter> filterList,
                                  String entryName) {
        String org = fieldMap.get("orgstate");
        if (null != org) {
            // Only an exact Boolean.TRUE stored under isAccountingOrg selects the accounting-org
            // branch; a missing key counts as false.
            Object isAccountingOrg = model.getCustom().getOrDefault("isAccountingOrg", Boolean.FALSE);
            Long orgid = Long.valueOf(model.getOrgId());

            // For these two entities the tax org from the custom map takes precedence over the
            // accounting-org flag; it must be stored as a numeric string.
            if ("sim_vatinvoice_output_sig".equals(entryName) || "tcvat_invoice_sign_bill".equals(entryName)) {
                QFilter orgFilter = new QFilter(org, "=", Long.parseLong((String) model.getCustom().get("taxorg")));
                filterList.add(orgFilter);
            } else if (Objects.equals(isAccountingOrg, Boolean.TRUE)) {
                // 核算主体
                filterList.add(new QFilter(org, "=", orgid));
            } else {
                // Neither special entity nor accounting org: the org condition comes from the
                // relation map, with the same dotted-field split as the public overload.
                Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
                String entityKey = entryName;
                String orgFieldName = org;
                if (org.contains(".")) {
                    String[] split = org.split("\\.");
                    entityKey = split[0];
                    orgFieldName = split[1];
                }
                QFilter qfilter = EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgid, entryName, entityKey, orgFieldName);
                filterList.add(qfilter);
            }
        }
        // Runs after the org filter, so setInputInvoiceSignFilter can find an "org" filter already
        // in the list and reuse it.
        setDefaultFilter(rule, entryName, model, filterList);
    }


    /**
     * Same as the single-period overload, but the month condition accepts every period in the
     * list.
     */
    public static void setFilter(DynamicObject rule,
                                 Map<String, String> fieldMap,
                                 EngineModel model,
                                 List<QFilter> filterList,
                                 List<String> taxperiodList, String entryName) {
        setFilter(rule, fieldMap, model, filterList, entryName);
        setTimeFilter(fieldMap, model, filterList, taxperiodList);
    }

    /**
     * No filter is added without a mapped datastate field; the transfer-out bill stores one date
     * per month, so it gets an equality test on the month's first day, and all other entities get
     * an inclusive first-to-last-day range.
     */
    public static void setDateFilter(Map<String, String> fieldMap, String entryName,
                                     Date firstDayOfMonth, Date lastDayOfMonth, List<QFilter> filterList) {
        String dataField = fieldMap.get("datastate");
        if (null != dataField) {
            if (StringUtils.equals("til_in_transfer_out_bill", entryName)) {
                // Formatting to seconds and parsing back drops any sub-second part of
                // firstDayOfMonth before the equality comparison.
                QFilter periodFilter = new QFilter(dataField, "=", DateUtils.stringToDate(DateUtils.format(firstDayOfMonth, "yyyy-MM-dd HH:mm:ss")));
                filterList.add(periodFilter);
            } else {
                QFilter startFilter = new QFilter(dataField, ">=", firstDayOfMonth);
                QFilter endFilter = new QFilter(dataField, "<=", lastDayOfMonth);
                filterList.add(startFilter);
                filterList.add(endFilter);
            }
        }
    }

    /**
     * The project id from the custom map must be a numeric string; the two output entities name
     * their project field differently ("projectname" and "project").
     */
    public static void setDefaultFilter(DynamicObject rule, String entryName, EngineModel model, List<QFilter> filterList) {
        if ("tcvat_output_sign".equals(entryName)) {
            filterList.add(new QFilter("projectname", "=",
                    Long.valueOf((String) model.getCustom().get("projectid"))));
        } else if ("sim_vatinvoice_output_sig".equals(entryName)) {
            filterList.add(new QFilter("project", "=", Long.valueOf((String) model.getCustom().get("projectid"))));
        } else if ("tcvat_input_invoice_sign".equals(entryName) && needSetInputInvoiceSignFilter(rule, model)) {
            setInputInvoiceSignFilter(filterList, model);
        }
        // Called for every entity; it adds nothing unless the entity is the prepay declare bill.
        setPartialPrepayDefaultFilter(rule, entryName, filterList);
    }

    /**
     * A non-null rule decides alone by its type name, and a rule of any other type returns false
     * without looking at draftEntry; only with no rule does the draftEntry custom value decide.
     */
    private static boolean needSetInputInvoiceSignFilter(DynamicObject rule, EngineModel model) {
        if (rule != null) {
            return Arrays.asList("tcvat_rule_deduct", "tcvat_rule_rollout", "tcvat_rule_apportion")
                    .contains(rule.getDynamicObjectType().getName());
        }
        if (model.getCustomValue("draftEntry") != null) {
            return Arrays.asList("tcvat_roll_out_summary", "tcvat_deduction_summary",
                    "tcvat_hz_roll_out_sum", "tcvat_hz_deduction_sum",
                    "tcvat_hz_rollout_sum_sjjt", "tcvat_hz_deduction_sum_jt",
                    "tcvat_roll_out_sum_sjjt", "tcvat_deduction_sum_sjjt")
                    .contains((String) model.getCustomValue("draftEntry"));
        }
        // Neither a rule nor a draftEntry value: no input-invoice filter.
        return false;
    }

    /**
     * Needs both the prepay declare bill and a rule; a rule without a perpreproduct property gives
     * a null prepay type, and a rule with the property must have it set, or getString is called on
     * null.
     */
    public static void setPartialPrepayDefaultFilter(DynamicObject rule, String entryName, List<QFilter> filterList) {
        if ("tcvat_prepay_declare_bill".equals(entryName) && null != rule) {
            String prepaytype = null;
            if (rule.containsProperty("perpreproduct")) {
                prepaytype = rule.getDynamicObject("perpreproduct").getString("number");
            }
            addPartialPerpayDefaultFilter(filterList, prepaytype);
        }
    }


    /**
     * Collects input invoices from four rim_invoice queries and limits the sign entity to their
     * code-plus-number keys. The tax_org condition reuses the operator and value of the last "org"
     * filter already in the list; only when there is none does it fall back to the model's org id.
     */
    public static void setInputInvoiceSignFilter(List<QFilter> filterList, EngineModel model) {
        QFilter orgFilter = null;
        for (QFilter filter : filterList) {
            if ("org".equals(filter.getProperty())) {
                orgFilter = new QFilter("tax_org", filter.getCP(), filter.getValue());
            }
        }
        if (orgFilter == null) {
            orgFilter = new QFilter("tax_org", "=", Long.parseLong(model.getOrgId()));
        }
        // The range runs from the model's start date to the last day of the end date's month, so
        // the whole end month is covered.
        QFilter taxPeriodFilter = new QFilter("tax_period", ">=", DateUtils.stringToDate2(model.getStartDate()))
                .and(new QFilter("tax_period", "<=", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(model.getEndDate()))));
        // 普票
        QFilter invoicetype = new QFilter("invoice_type.number", "in", new String[]{"4", "2", "27", "12", "15"});
        QFilter authenticateFilter = new QFilter("authenticate_flag", "in", new String[]{"2", "3"});
        QFilter invoiceStatusFilter = new QFilter("invoice_status", "=", "0");
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "=", "1");
        QFilter deleteFilter = new QFilter("delete", "=", "1");
        //明细，进项发票非接口,做完
        DynamicObjectCollection rimInvoice1 = QueryServiceHelper.query("rim_invoice",
                "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter, taxPeriodFilter, invoicetype, deleteFilter, authenticateFilter, invoiceStatusFilter, deductionPurposeFilter});
        // The first group requires authenticate flag, invoice status and deduction purpose.
        List<DynamicObject> invoiceList = new ArrayList<>(rimInvoice1);

        //明细，进项发票非接口,不做签收检查
        invoicetype = new QFilter("invoice_type.number", "in", new String[]{"1", "26"});
        // The second and third groups require transport deduction instead of the authenticate and
        // purpose checks.
        QFilter transportDeduction = new QFilter("transport_deduction", "=", "1");
        // The second group keeps the invoice status check but drops the authenticate check.
        DynamicObjectCollection rimInvoice2 = QueryServiceHelper.query("rim_invoice",
                "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter, taxPeriodFilter, invoicetype, deleteFilter, invoiceStatusFilter, transportDeduction});
        invoiceList.addAll(rimInvoice2);

        //明细，进项发票接口,不做签收检查
        invoicetype = new QFilter("invoice_type.number", "in", new String[]{"10", "16", "20", "9"});
        // The third group uses only org, period, type, delete flag and transport deduction.
        DynamicObjectCollection rimInvoice3 = QueryServiceHelper.query("rim_invoice",
                "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter, taxPeriodFilter, invoicetype, deleteFilter, transportDeduction});
        invoiceList.addAll(rimInvoice3);
        //明细，进项发票接口,做完
        invoicetype = new QFilter("invoice_type.number", "=", "21");
        // Treats manage_status as unset when it is null, a single space, empty or "0".
        QFilter manageStatus = QFilter.isNull("manage_status")
                .or(new QFilter("manage_status", "=", " "))
                .or(new QFilter("manage_status", "=", ""))
                .or(new QFilter("manage_status", "=", "0"));
        // The fourth group combines authenticate flag, deduction purpose and unset manage status.
        DynamicObjectCollection rimInvoice4 = QueryServiceHelper.query("rim_invoice",
                "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter, taxPeriodFilter, invoicetype, authenticateFilter, deductionPurposeFilter, manageStatus, deleteFilter});
        invoiceList.addAll(rimInvoice4);
        // The key is invoice code followed directly by invoice number, e.g. code "A1" and number
        // "B2" give "A1B2". The set merges invoices returned by more than one query.
        Set<String> invoicepkidSet = new HashSet<>(invoiceList.size());
        for (DynamicObject i : invoiceList) {
            String key = i.getString("invoice_code") + i.getString("invoice_no");
            invoicepkidSet.add(key);
        }
        // The sign entity's invoicepkid must use the same code-plus-number form for these keys to
        // match.
        filterList.add(new QFilter("invoicepkid", "in", invoicepkidSet));
    }

    /**
     * Filters prepay projects by the types mapped for the prepay product number.
     */
    public static void addPartialPerpayDefaultFilter(List<QFilter> filterList, String prepaytype) {
        filterList.add(new QFilter("prepayproject.prepaytype", "in", prepayTypeMap.get(prepaytype)));
    }

    /**
     * Adds an exact date match, and only when both a datastate field and a non-null period are
     * present.
     */
    public static void setTaxperiodFilter(Map<String, String> fieldMap, List<QFilter> filterList, Date taxperiod) {
        String dateField = fieldMap.get("datastate");
        if (null != dateField) {
            if (taxperiod != null) {
                QFilter periodFilter = new QFilter(dateField, "=", taxperiod);
                filterList.add(periodFilter);
            }

        }
    }

    /**
     * Reads the period by position: the first four characters are the year, and characters five
     * and six (indices 5–7) are the month; the model argument is not read.
     */
    public static void setTimeFilter(Map<String, String> fieldMap, EngineModel model, List<QFilter> filterList, String taxperiod) {
        String yearField = fieldMap.get("yearstate");
        if (null != yearField) {
            String year = taxperiod.substring(0, 4);
            QFilter yearFilter = new QFilter(yearField, "=", year);
            filterList.add(yearFilter);
        }
        String monthField = fieldMap.get("monthstate");
        if (null != monthField) {
            String month = taxperiod.substring(5, 7);
            QFilter q1 = new QFilter(monthField, "=", month);
            int value = Integer.parseInt(month);
            QFilter q2 = new QFilter(monthField, "=", String.valueOf(value));
            // Months below ten may be stored with or without a leading zero, so month "03" matches
            // "03" or "3"; from ten upward both spellings are the same and one equality is enough.
            if (value < 10) {
                filterList.add(q1.or(q2));
            } else {
                filterList.add(q1);
            }
        }
    }

    /**
     * A null or empty list adds no year or month filter at all; the year comes only from the first
     * period.
     */
    private static void setTimeFilter(Map<String, String> fieldMap, EngineModel model, List<QFilter> filterList, List<String> taxperiodList) {
        if (taxperiodList == null || taxperiodList.size() == 0) {
            return;
        }
        String yearField = fieldMap.get("yearstate");
        if (null != yearField) {
            String year = taxperiodList.get(0).substring(0, 4);
            QFilter yearFilter = new QFilter(yearField, "=", year);
            filterList.add(yearFilter);
        }
        String monthField = fieldMap.get("monthstate");
        if (null != monthField) {
            // Each period adds its padded and unpadded month, so month "11" appears twice in the
            // in-list; month "03" adds "03" and "3".
            List<String> monthList = new ArrayList<>(16);
            for (String taxperiod : taxperiodList) {
                String month = taxperiod.substring(5, 7);
                monthList.add(month);
                int value = Integer.parseInt(month);
                monthList.add(String.valueOf(value));
            }
            filterList.add(new QFilter(monthField, "in", monthList));
        }
    }

    /**
     * Keeps the text up to and including the first '%', so "13%x" becomes "13%"; null, empty, no
     * '%' or a leading '%' returns the input unchanged.
     */
    public static String trimTaxRate(String taxrate) {
        if (StringUtil.isEmpty(taxrate)) {
            return taxrate;
        }
        int i = taxrate.indexOf('%');
        if (i > 0) {
            return taxrate.substring(0, i + 1);
        }
        return taxrate;
    }


    /**
     * Uses the model's start and end dates and the tax periods derived from them as the date
     * arguments.
     */
    public void calAmount(Long orgid, DynamicObject setting, String entryName, List<QFilter> filterList,
                          String entityType, DynamicObject rule, EngineModel model, DynamicObject object,
                          String taxRate, List<DynamicObject> list, String rollout, String taxperiod) {
        calAmount(orgid, setting, entryName, filterList, entityType, rule, model, object, taxRate, list, rollout,
                model.getStartDate(), model.getEndDate(), taxperiod, Arrays.asList(periodService.getTaxPeriod(model.getStartDate()),
                        periodService.getTaxPeriod(model.getEndDate())));
    }


    /**
     * Sums one setting's amount field over the filtered rows and writes both the raw and the
     * converted amount to object, which is then appended to list. The caller's baseFilterList is
     * cleared at the end, so filters must be rebuilt for each call.
     */
    public void calAmount(Long orgid, DynamicObject setting, String entryName, List<QFilter> baseFilterList,
                          String entityType, DynamicObject rule, EngineModel model, DynamicObject object,
                          String taxRate, List<DynamicObject> list, String rollout, String startDate, String endDate,
                          String taxperiod, List<String> dateList) {

        // 取值字段
        String amountField = setting.getDynamicObject("amountfield").getString("fieldname");
        // 取值表
        String fieldsubname = setting.getDynamicObject("amountfield").getString("fieldsubname");
        // 读取条件
        String conditionjson = setting.getString("conditionjson");

        // Defaults the taxpayer type to "zzsybnsr" when it is missing; only the GL strategies
        // receive it.
        String taxPayerType = (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr");
        // 去除税率中百分号之后的内容
        taxRate = trimTaxRate(taxRate);
        // Condition and entity filters go on a copy, because the GL strategies receive the base
        // list and the extended list separately.
        List<QFilter> filterList = new ArrayList<>();
        filterList.addAll(baseFilterList);
        QFilter conditionFilters = null;
        // Condition JSON is not turned into a filter here for GL voucher and GL balance entities.
        if (StringUtils.isNotBlank(conditionjson) && !"gl_voucher".equals(entryName) && !"gl_balance".equals(entryName)) {
            // 解析构建过滤条件
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            if (conditionFilters != null) {
                // Invoice tax rates may be stored with different decimal spellings, so numeric
                // rate values in the condition are widened by dealRate.
                if ((entryName.equals("sim_vatinvoice") || entryName.equals("sim_vatinvoice_vehicles")) && conditionjson.contains("taxrate")) {
                    conditionFilters = dealRate(conditionFilters);
                }
                filterList.add(conditionFilters);
            }
        }

        // Counts only sim invoices whose item goods code is not empty.
        if (entryName.equals("sim_vatinvoice")) {
            filterList.add(new QFilter("items.goodscode", "!=", QEmptyValue.value));
        }
        if (entryName.equals("tdm_invoice_output")) {
            filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "3")));
        }

        // When the amount field lives on a sub-entity, rows are read by "sub.field" and the
        // sub-entity id is aliased as id; e.g. sub "items" and field "amount" give "items.id as
        // id,items.amount". Otherwise the select is "id,amount".
        String selectField = amountField;
        String selectFieldwithid;
        if (!entryName.equals(fieldsubname)) {
            selectField = fieldsubname + "." + amountField;
            selectFieldwithid = fieldsubname + ".id as id," + fieldsubname + "." + amountField;
        } else {
            selectFieldwithid = "id," + amountField;
        }
        // Roll-out rules over the input invoice sign entity count only rows with sign status "1".
        if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName)) {
            QFilter signStatusFilter = new QFilter("signstatus", "=", "1");//签收
            filterList.add(signStatusFilter);
        }
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        // True means the field is an opening or closing balance: raw values are summed and
        // absolute is applied once to the total. False means occurrence values, where absolute is
        // applied to each row.
        boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(fieldsubname, amountField);
        // For the available tax amount under a roll-out rule, no rows are read: the total is the
        // roll-out register sum minus the signed sum, at scale 2; conditionFilters may be null
        // here.
        if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName) && selectFieldwithid.contains("avaliabletaxamount")) {
            BigDecimal sumRolloutTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "rollouttaxamount", "tcvat_rollout_register", model,
                    conditionFilters);
            BigDecimal sumSignedTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "currentsigntaxamount", entryName, model,
                    conditionFilters);
            // 转出登记 sum（转出税额） - 进项签收 sum（签收进项税额）
            detailTotalAmount = BigDecimalUtil.subtractObject(sumRolloutTaxAmount, sumSignedTaxAmount, 2);
        } else {
            DataSet accountingList;
            // The invoice sign bill reads from the sign report, queried for the tax org and
            // narrowed by the condition filter.
            if ("tcvat_invoice_sign_bill".equals(entryName)) {
                accountingList = getReportDataForDataSet(Long.parseLong((String) model.getCustom().get("taxorg")),
                        model, conditionFilters);
            } else if ("gl_balance".equals(entryName)) {
                // 总账余额处理逻辑
                GLBalanceStrategy glBalanceStrategy = new GLBalanceStrategy();
                // The model must be a TcvatEngineModel or the cast throws ClassCastException; the
                // strategy gets the unextended base filters through the DTO and the extended list
                // in queryInvoice.
                GLBalanceQueryParamDTO glBalanceQueryParamDTO = new GLBalanceQueryParamDTO(orgid, setting,
                        "", baseFilterList, taxPayerType, model.getCustom(), taxperiod);
                glBalanceQueryParamDTO.setTcvatEngineModel((TcvatEngineModel) model);
                String amountName = setting.getDynamicObject("amountfield").getString("fieldname");
                glBalanceStrategy.setParam(glBalanceQueryParamDTO);
                accountingList = glBalanceStrategy.queryInvoice(filterList, selectFieldwithid, amountName, null, model.getCustom());
            } else if ("gl_voucher".equals(entryName)) {
                // 凭证明细余额处理逻辑
                GLVoucherStrategy glVoucherStrategy = new GLVoucherStrategy();
                GLVoucherQueryParamDTO glVoucherQueryParamDTO = new GLVoucherQueryParamDTO(orgid, setting, "",
                        baseFilterList, taxPayerType, model.getCustom(), taxperiod);
                glVoucherQueryParamDTO.setTcvatEngineModel((TcvatEngineModel) model);
                glVoucherStrategy.setParam(glVoucherQueryParamDTO);
                accountingList = glVoucherStrategy.queryInvoice(filterList, selectFieldwithid,
                        setting.getDynamicObject("amountfield").getString("fieldname"), null, model.getCustom());
            } else {
                // The generic path queries the entity directly and re-evaluates isBeginOrEnd, this
                // time from the form formula.
                accountingList = QueryServiceHelper.queryDataSet(entryName, entryName, selectFieldwithid, filterList.toArray(new QFilter[0]), null);
                // 表单类的单子根据公式中上期期初来判断
                isBeginOrEnd = GetGLBalanceCommonUtil.tdmBalanceNew(fieldsubname, amountField);
            }
            // A null data set leaves the total at zero; the set is closed after all rows are
            // summed.
            if (accountingList != null) {
                while (accountingList.hasNext()) {
                    Row dynamicObject = accountingList.next();
                    //isBeginOrEnd true 取期初期末值 false 取发生值
                    detailTotalAmount = detailTotalAmount.add(isBeginOrEnd ? dynamicObject.getBigDecimal(selectField) :
                            getAbsAmount(setting, entryName, selectField, dynamicObject));
                }
                accountingList.close();
            }
        }
        // 处理取值abs
        detailTotalAmount = isBeginOrEnd ? setting.getBoolean("absolute") ?
                detailTotalAmount.abs() : detailTotalAmount : detailTotalAmount;
        // 取数金额
        object.set("fetchamount", detailTotalAmount);
        // 取值方向
        String datadirection = setting.getString("datadirection");
        // 读取税率
        taxRate = getCalculateTaxRate(setting, rule, object, taxRate, "");
        // 按数据类型和税率换算金额
        BigDecimal amount = getAmount(taxRate, setting.getString("datatype"), detailTotalAmount, datadirection);
        // fetchamount keeps the unconverted total, while amount carries the direction and rate
        // conversion.
        object.set("amount", amount);
        list.add(object);
        // Clearing both lists empties the caller's base filter list as well.
        filterList.clear();
        baseFilterList.clear();
    }

    /**
     * Rewrites tax-rate conditions in place so one numeric rate matches every stored decimal
     * spelling, then recurses into nested filters. A string with "=" becomes "in" and "!=" or "<>"
     * becomes "not in"; any other operator on a string is kept with the original value. List and
     * array values are expanded but keep their operator. Returns the same filter object.
     */
    public static QFilter dealRate(QFilter conditionFilters) {
        String property = conditionFilters.getProperty();
        Object value = conditionFilters.getValue();
        String cp = conditionFilters.getCP();
        if ("items.taxrate".equals(property) || "taxrate".equals(property)) {
            if (value instanceof String) {
                // 数字形式的税率字符串
                if (((String) value).matches("^-?\\d+(\\.\\d+)?$")) {
                    List<String> rateScaleList = getRateScaleList(Collections.singletonList((String) value));
                    if (Objects.equals(cp, "=")) {
                        conditionFilters.__setValue(rateScaleList);
                        conditionFilters.__setCP("in");
                    } else if (Objects.equals(cp, "!=") || Objects.equals(cp, "<>")) {
                        conditionFilters.__setValue(rateScaleList);
                        conditionFilters.__setCP("not in");
                    }
                }


            } else if (value instanceof List) {
                List<String> list = (List) value;
                conditionFilters.__setValue(getRateScaleList(list));
            } else if (value instanceof String[]) {
                String[] newValue = (String[]) value;
                // An empty array is left unchanged.
                if (newValue != null && newValue.length > 0) {
                    ArrayList<String> list = new ArrayList<>(8);
                    for (int i = 0; i < newValue.length; i++) {
                        list.add(newValue[i]);
                    }
                    conditionFilters.__setValue(getRateScaleList(list));
                }
            }
        }
        // Nested filters are rewritten too, so rate conditions combined with and/or are handled at
        // any depth.
        List<QFilter.QFilterNest> nests = conditionFilters.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            dealRate(nest.getFilter());
        }
        return conditionFilters;
    }

    /**
     * Trailing zeros are stripped, then every scale from the stripped one up to 3 is written out:
     * "0.130" gives "0.13" and "0.130", and "13" gives "13" through "13.000". Rates needing more
     * than three decimals add nothing, and null or non-numeric entries are skipped. setScale only
     * raises the scale here, so no rounding mode is needed.
     */
    public static List<String> getRateScaleList(List<String> rates) {
        List<String> result = new ArrayList<>(10);
        for (String rateStr : rates) {
            if (null != rateStr && rateStr.matches("^-?\\d+(\\.\\d+)?$")) {
                BigDecimal rate = BigDecimalUtil.toBigDecimal(rateStr);
                // 去除尾部的0
                rate = rate.stripTrailingZeros();
                // 依次生成到3位小数的各种写法
                for (int i = rate.scale(); i <= 3; i++) {
                    result.add(rate.setScale(i).toString());
                }
            }
        }
        return result;
    }

    public static DataSet getReportDataForDataSet(Long orgid, EngineModel model, QFilter conditionFilters) {
        // The report covers the custom projectid and the model's start-to-end dates; the condition
        // filter is applied to it in its string form through DataSet.where.
        DataSet ds = InputInvoiceSignRptQueryService.query(orgid,
                Long.parseLong((String) model.getCustom().get("projectid")),
                DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
        if (null != ds && Objects.nonNull(conditionFilters)) {
            return ds.where(conditionFilters.toString());
        }
        return ds;
    }

    /**
     * Any direction other than "positive", null included, negates the total. taxRate is a
     * percentage with every '%' removed, so "13" or "13%" both mean 0.13; a blank rate applies
     * only the direction, and a non-numeric rate throws NumberFormatException. With rate 0.13:
     * jsflqs 113 → 100, cysldsqs 13 → 100, sehshsj 13 → 113, bhsjhshsj 100 → 113, prejsflqs 100 →
     * 113, precysldsqs 13 → 13 + 100 = 113.
     */
    public static BigDecimal getAmount(String taxRate, String dataType, BigDecimal detailTotalamount,
                                       String datadirection) {
        BigDecimal amount;
        if ("positive".equals(datadirection)) {
            amount = detailTotalamount;
        } else {
            amount = detailTotalamount.multiply(reverse);
        }
        if (StringUtils.isNotBlank(taxRate)) {
            BigDecimal rate = new BigDecimal(taxRate.replaceAll("%", "")).divide(ONE_HUNDRED);
            if ("jsflqs".equals(dataType)) {//价税分离前收
                amount = amount.divide(BigDecimal.ONE.add(rate), 10, RoundingMode.HALF_UP);
            } else if ("cysldsqs".equals(dataType)) {//差异收率倒算前收
                // The rate-division types return zero for a zero rate instead of dividing by zero.
                if (rate.compareTo(BigDecimal.ZERO) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    amount = amount.divide(rate, 10, RoundingMode.HALF_UP);
                }
            }
            if ("sehshsj".equals(dataType)) {//税额还原含税金额
                if (rate.compareTo(BigDecimal.ZERO) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    amount = amount.divide(rate, 10, RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(rate));
                }
            }
            if ("bhsjhshsj".equals(dataType)) {//不含税金额还原含税金额
                // 4 is the legacy BigDecimal.ROUND_HALF_UP constant, so the result has ten
                // decimals rounded half up.
                amount = amount.multiply(BigDecimal.ONE.add(rate)).setScale(10, 4);
            }
            if ("prejsflqs".equals(dataType)) {//价税分离前收
                amount = amount.multiply(BigDecimal.ONE.add(rate));
            } else if ("precysldsqs".equals(dataType)) {//差异收率倒算前收
                if (rate.compareTo(BigDecimal.ZERO) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    // Here the quotient alone is rounded to two decimals before it is added to the
                    // original amount.
                    amount = amount.add(amount.divide(rate, 2, RoundingMode.HALF_UP));
                }
            }
            // With rate 0.13, 113 gives 113 × 0.13 / 1.13 = 13.00.
            if (DataType.HSJHSSE.getCode().equals(dataType)) {//含税金额换算税额=含税金额X单笔税额/（1+单笔税额）
                BigDecimal numerator = amount.multiply(rate);
                BigDecimal denominator = rate.add(new BigDecimal(1));
                amount = numerator.divide(denominator, 2, RoundingMode.HALF_UP);
            }
            if (DataType.BHSJHSSE.getCode().equals(dataType)) {//不含税金额换算税额=不含税金额X单笔税额
                // With rate 0.13, 100 gives 13.00.
                amount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            }
        }
        return amount;
    }

    /**
     * Only a stored true for "absolute" takes the absolute value; the other overloads do the same
     * from a passed flag for DynamicObject rows and Row rows.
     */
    public static BigDecimal getAbsAmount(DynamicObject setting, String entryName, String selectField,
                                          Row dynamicObject) {
        BigDecimal amount;
        if (Boolean.TRUE.equals(setting.getBoolean("absolute"))) {
            amount = dynamicObject.getBigDecimal(selectField).abs();
        } else {
            amount = dynamicObject.getBigDecimal(selectField);
        }
        return amount;
    }

    public static BigDecimal getAbsAmount(Boolean absolute, String selectField,
                                          DynamicObject dynamicObject) {
        BigDecimal amount;
        if (Boolean.TRUE.equals(absolute)) {
            amount = dynamicObject.getBigDecimal(selectField).abs();
        } else {
            amount = dynamicObject.getBigDecimal(selectField);
        }
        return amount;
    }

    public static BigDecimal getAbsAmount(Boolean absolute, String selectField,
                                          Row dynamicObject) {
        BigDecimal amount;
        if (Boolean.TRUE.equals(absolute)) {
            amount = dynamicObject.getBigDecimal(selectField).abs();
        } else {
            amount = dynamicObject.getBigDecimal(selectField);
        }
        return amount;
    }

    /**
     * Returns the rate as a percentage string with two decimals, e.g. a stored "0.13" becomes
     * "13.00". The advanced-config rate is read first, a vatrate property overrides it, and refund
     * rules override both. settingSuffix chooses which suffixed set of properties is read. Along
     * the way the raw fractional rate may be written to object's taxrate.
     */
    public static String getCalculateTaxRate(DynamicObject setting, DynamicObject rule, DynamicObject object,
                                             String calculateTaxRate, String settingSuffix) {
        // 分录上存在高级配置税率时使用该税率
        String advanceConfigKey = "entryentity" + settingSuffix + "confjson";
        // A property is read only if the setting's entity type declares it, so settings without it
        // keep the passed-in rate.
        if (null != setting.getDataEntityType().getProperties().get(advanceConfigKey)) {
            String ruleTaxRate = setting.getString(advanceConfigKey);
            if (rule.getDataEntityType().getName().startsWith("tcvat_rule_income") && "entryentity".equals(setting.getDataEntityType().getName())) {
                object.set("taxrate", ruleTaxRate);
            } else if (rule.getDataEntityType().getName().startsWith("tcvat_rule_refund") && "zjqs".equals(setting.get("datatype"))) {
                // A refund rule whose unsuffixed datatype is "zjqs" returns "0" at once and skips
                // the vatrate and refund steps.
                return "0";
            }
            // setScale(2) without a rounding mode throws ArithmeticException for fractions with
            // more than four decimals; a blank rate is returned as it is.
            calculateTaxRate = StringUtils.isNotBlank(ruleTaxRate) ? new BigDecimal(ruleTaxRate).multiply(new BigDecimal("100"))
                    .setScale(2).toString()
                    : ruleTaxRate;
        }
        String vatrate = "vatrate" + settingSuffix;

        if (null != setting.getDataEntityType().getProperties().get(vatrate)) {
            // A missing value counts as "0", which yields "0.00"; BigDecimal values use
            // toPlainString, so no exponent form reaches new BigDecimal.
            Object obj = setting.get(vatrate) == null ? "0" : setting.get(vatrate);
            String ruleTaxRate = obj instanceof String ? (String) obj : (obj instanceof BigDecimal ? ((BigDecimal) obj).toPlainString() : obj.toString());
            // Only income or deduction rules on these three entry types write the rate back to the
            // draft object.
            if ((rule.getDataEntityType().getName().startsWith("tcvat_rule_income") ||
                    rule.getDataEntityType().getName().startsWith("tcvat_rule_deduction")) &&
                    ("entryentity".equals(setting.getDataEntityType().getName()) ||
                            "entryentity3".equals(setting.getDataEntityType().getName()) ||
                            "entryentity11".equals(setting.getDataEntityType().getName()))) {
                // 出参
                object.set("taxrate", ruleTaxRate);
            }
            calculateTaxRate = StringUtils.isNotBlank(ruleTaxRate) ? new BigDecimal(ruleTaxRate).multiply(new BigDecimal("100"))
                    .setScale(2).toString()
                    : ruleTaxRate;
        }
        // 退税相关的比例处理
        if (rule.getDataEntityType().getName().startsWith("tcvat_rule_refund")) {
            // Refund rules always replace the rate: "0" for a suffixed "zjqs" data type, otherwise
            // the suffixed confjson value × 100 at two decimals.
            calculateTaxRate = "zjqs".equals(setting.get("datatype" + settingSuffix)) ? "0" :
                    BigDecimalUtil.toBigDecimal(setting.getString("entryentityconfjson" + settingSuffix)).multiply(new BigDecimal(100)).setScale(2).toString();
        }
        return calculateTaxRate;
    }


    public static Map<String, BigDecimal> getExrateMap(String suffix, List<DynamicObject> settings,
                                                       Date firstDayOfMonth, Date lastDayOfMonth) {

        // Settings without the suffixed exratejson property are skipped, and duplicate values
        // merge into one key, so each distinct exchange-rate setting is computed once for the
        // month range.
        Map<String, BigDecimal> exrateMap = settings.stream()
                .filter(a -> a.containsProperty("exratejson" + suffix))
                .map(a -> a.getString("exratejson" + suffix))
                .collect(Collectors.toMap(k -> k, v -> BigDecimal.ZERO, (m, n) -> m));
        for (Map.Entry<String, BigDecimal> entry : exrateMap.entrySet()) {
            BigDecimal exrate = ExrateConvertHelper.calcExrate(entry.getKey(), firstDayOfMonth, lastDayOfMonth);
            entry.setValue(exrate);
        }
        return exrateMap;
    }

}
