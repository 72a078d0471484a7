/*
 * Computes one fetched amount per tax-rule setting row from a configured data source, writes it
 * onto a detail object, and later turns such rows into tax-detail entities. The short calAmount
 * derives the month bounds from the tax period and hands off to the full calAmount. The full
 * calAmount builds filters and select columns from the setting, using keys that end in a suffix.
 * It then picks a query path by source entity: invoice tables, finance reports through getSbbIds,
 * GL balance or voucher strategies, or a plain query. It sums numeric values row by row, applies
 * direction, tax rate and exchange rate, and appends the object to the caller's list.
 * setDynamicObject copies setting metadata onto a row, buildTaxDetail derives tax amounts for the
 * accumulated rows, and getResultByRule runs a single rule query.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.mservice.api.ruleEngine.RuleFilterService;
import kd.taxc.bdtaxr.mservice.ruleEngine.RuleFilterServiceImpl;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLBalanceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLVoucherQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLBalanceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLVoucherStrategy;
import kd.taxc.tcvat.business.service.sql.SqlBuilder;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class NewRuleSettingUtils extends RuleSettingUtils{
    private static Log logger = LogFactory.getLog(NewRuleSettingUtils.class);
    /**
     * 数量统计时使用
     */
    public static BigDecimal reverse = new BigDecimal(-1);

    /**
     * Taxpayer types for which income rules on sim_vatinvoice pass the invoice data set through
     * InvoiceTaskUtils.jzjtStrategy.
     */
    public static Set<String> TEMPLATETYPE = Sets.newHashSet("zzsybnsr", "zzsybnsr_hz_zjg","zzsybnsr_ybhz", "zzsybnsr_yz_zjg");

    /**
     * Detail entities treated as other-invoice income. With suffix 1 or 11 on an invoice source,
     * each of their rows is registered through setInvoicedataMapAndErrorMap, and buildTaxDetail
     * may copy their tax instead of computing it.
     */
    public static Set<String> qtfpIncomeRuleList = Sets.newHashSet("tcvat_accdetail_income","tcvat_hz_accdetail_income");
    /**
     * Detail entities treated as invoice income. With suffix 12 or 2, tax is summed from the
     * taxamount1 alias, and these entities keep their amount in invoiceamount.
     */
    public static Set<String> zyfpIncomeRuleList = Sets.newHashSet("tcvat_income_invoice","tcvat_hz_income_invoice");


    /**
     * Month-based entry point: taxperiod must be in yyyy-MM form. The first and last day of that
     * month become the query bounds, and dateList holds the first seven characters (year and
     * month) of the model's start and end dates, so both must be at least that long.
     */
    public static void calAmount(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, DynamicObject setting,
                                 List<QFilter> filterList, DynamicObject rule, EngineModel model, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject object,
                                 List<DynamicObject> list, DataSourceQueryParamDTO detailParam, String taxperiod) {
        //本期起(月初第一天)
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        //本期止(月底最后一天)
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        calAmount(allInvoiceItemIdBeUsedMap, orgid, setting, filterList, rule, model, repeatInvoiceDataMap, object, list, DateUtils.format(firstDayOfMonth),
                DateUtils.format(lastDayOfMonth),taxperiod,Arrays.asList(model.getStartDate().substring(0,7), model.getEndDate().substring(0,7)),detailParam);
    }

    /**
     * @param setting 页面配置
     * @param object  每一行
     */
    @SuppressWarnings("unchecked")
    public static void calAmount(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, DynamicObject setting,
                                 List<QFilter> baseFilterList, DynamicObject rule, EngineModel model, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject object,
                                 List<DynamicObject> list, String startDate, String endDate, String taxperiod,List<String> dateList, DataSourceQueryParamDTO detailParam) {
        // Every setting key is read with settingSuffix appended, for example "amountfield" + "12"
        // reads amountfield12, so one setting row can carry several source configurations.
        // entryName is the source entity that is queried and entityType is the detail entity being
        // filled.
        String entryName = detailParam.getSettingTable();
        String entityType = detailParam.getSaveEntity();
        String taxRate = detailParam.getTaxRate();
        String rollout = detailParam.getRolloutEntity();
        String settingSuffix = detailParam.getSettingSuffix();
        // A missing exchange rate becomes zero, which later skips conversion because only a rate
        // above zero is applied.
        BigDecimal exrate = detailParam.getExrate() == null ? BigDecimal.ZERO : detailParam.getExrate();
        //臻云发票的延伸表
        boolean isZyfpqsSim = zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12", "2").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice");
        // Vehicle-invoice variant of the check above. Rows on both invoice tables under this check
        // add their taxamount1 to the tax total and are registered in the shared invoice maps.
        boolean isZyfpqsSimVeh = zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12", "2").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice_vehicles");
        //其它发票seller(0)的数据
        boolean isQtfpqsSim = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1", "11").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice");
        // Vehicle-invoice variant for other-invoice rules with suffix 1 or 11. Their rows are only
        // registered in the shared maps and contribute no per-row tax.
        boolean isQtfpqsSimVeh = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1", "11").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice_vehicles");
        //是否是明细主动分发
        boolean isZyfp = "tcvat_income_invoice".equals(entityType)||"tcvat_hz_income_invoice".equals(entityType);
        // Uses the id-to-number map cached in the model when present. Otherwise it loads the
        // system invoice types for this call only, and the loaded map is not put back into the
        // model.
        Map<String, String> invoiceTypeIdMap = (Map) model.getCustom().get("invoiceTypeIdMap");
        if (invoiceTypeIdMap == null) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype","id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            invoiceTypeIdMap =  Arrays.stream(dynamicObjects).collect(Collectors.toMap(o1->o1.getString("id"), o1->o1.getString("number")));
        }
        // 字段
        String amountField = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname");
        String fieldsubname = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldsubname");
        // 规则配置的条件
        String conditionjson = "invoiceentity".equals(setting.getDynamicObjectType().getName()) ? setting.getString("invoiceconditionjson") : setting.getString("conditionjson" + settingSuffix);
        taxRate = trimTaxRate(taxRate);
        // 纳税人类型
        String taxPayerType = (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr");
        DataSet accountingListDataSet = null;
        // Working copy of the caller's filters so the condition and status filters below are added
        // here; both lists are emptied at the end anyway.
        List<QFilter> filterList = new ArrayList<>();
        filterList.addAll(baseFilterList);
        QFilter conditionFilters = null;
        // GL balance and voucher sources skip condition parsing here; their strategies receive the
        // setting through their parameter DTOs.
        if (StringUtils.isNotBlank(conditionjson) && !"gl_voucher".equals(entryName) && !"gl_balance".equals(entryName)) {
            // Finance-report conditions are parsed against tdm_finance_lrb rather than
            // tdm_finance_main. conditionFilters stays null when there is no condition, and it is
            // also passed later to SqlBuilder and getReportDataForDataSet.
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, "tdm_finance_main".equalsIgnoreCase(entryName)?"tdm_finance_lrb":entryName);
            if (conditionFilters != null) {
                if ((entryName.equals("sim_vatinvoice")
                        || entryName.equals("sim_vatinvoice_vehicles")) && conditionjson.contains("taxrate")) {
                    //税率按百分比处理
                    conditionFilters = dealRate(conditionFilters);
                }
                logger.info("0 规则配置条件{}", conditionFilters);
                filterList.add(conditionFilters);
            }
        }

        if (entryName.equals("sim_vatinvoice")) {
            // Invoice rows are kept only when an item goods code is non-empty or the issue type is
            // 1.
            filterList.add(new QFilter("items.goodscode", "!=", QEmptyValue.value).or(new QFilter("issuetype", "=", "1")));
        }
        // 发票状态，有效
        if (entryName.equals("tdm_invoice_output")) {
            // Output invoices are limited to status 0 or 3.
            filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0","3")));
        }
        // selectField is the column read back from each row; selectFieldwithid is the query's
        // select list.
        String selectField = amountField;
        String selectFieldwithid;
        // 是否差旅报销单分录
        boolean isTripEntry = "er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname);
        // 判断是业务表头还是分录
        if (!entryName.equals(fieldsubname)) {
            selectField = fieldsubname + "." + amountField;
            if (isTripEntry) {
                selectFieldwithid = "tripentry." + fieldsubname + ".id" + " as id," + "tripentry." + fieldsubname + "." + amountField;
            } else {
                selectFieldwithid = fieldsubname + ".id" + " as id," + fieldsubname + "." + amountField;
            }
        } else {
            // A header column selects plainly, for example "id,amount", so selectField stays the
            // bare column name.
            selectFieldwithid = "id," + amountField;
        }
        //一般纳税人收入新增取税额逻辑
        boolean ybnsrIncomeNew =  entryName.equals("sim_vatinvoice") && qtfpIncomeRuleList.contains(entityType) && !Objects.equals(amountField,"tax");
        if(ybnsrIncomeNew){
            if (!entryName.equals(fieldsubname)) {
                selectFieldwithid += ","+fieldsubname+".tax";
            }
            else{
                selectFieldwithid += ",items.tax";
            }
        }
        //其它发票获取延伸表数据
        boolean xsbget = (isQtfpqsSim || isZyfpqsSim) ;
        // Adds the invoice and item columns under the aliases that setInvoicedataMapAndErrorMap
        // reads, such as org, invoicedate, itemid and taxamount1.
        if(xsbget){
            String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as itemsid ,items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1,items.goodsname as goodsname, items.goodscode as goodscode";
            selectFieldwithid += "," + selectFields;
            logger.info("1 税率配置条件{}", filterList);
        }
        boolean xsbgetVeh = (isQtfpqsSimVeh || isZyfpqsSimVeh) ;
        //机动车发票获取延伸表数据
        if(xsbgetVeh){
            // Vehicle invoices have no item entry, so the header id serves as both item id and
            // items id. The base invoice type is a fixed literal and the goods name is empty.
            String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemsid ,id as itemid , taxrate, invoiceamount as amount,totaltax as taxamount1,'' as goodsname, goodscode";
            selectFieldwithid += "," + selectFields;
            logger.info("2 税率配置条件{}", filterList);
        }
        //代扣代缴取税码
        if ("tdm_withholding_tax".equals(entryName) && !"taxcode".equals(amountField)) {
            selectFieldwithid += ",taxcode";
        }
        // 电子发票待签收
        if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName)) {
            QFilter signStatusFilter = new QFilter("signstatus", "=", "1");
            filterList.add(signStatusFilter);
        }
        logger.info("{} 数据源:{} 过滤条件:{}", RequestContext.get().getRequestId(), entryName, filterList);
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        BigDecimal detailTotalTaxAmount = BigDecimal.ZERO;
        // 转入方，累计转入金额 = 销项金额-累计签收金额 ，不走金金额筛选逻辑
        boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(fieldsubname, amountField);
        // Counts every row iterated, including rows later skipped as non-numeric. For withholding
        // sources it is replaced by the distinct tax-code count.
        int dataCount = 0;
        // Rollout shortcut without a row query: the available amount is total rollout tax minus
        // total signed tax at scale 2. For example, 1000.00 minus 300.00 gives 700.00, and
        // dataCount stays 0.
        if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName) && selectFieldwithid.contains("avaliabletaxamount")) {
            // 销项金额
            BigDecimal sumRolloutTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "rollouttaxamount", "tcvat_rollout_register", model, conditionFilters);
            // 累计签收金额
            BigDecimal sumSignedTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "currentsigntaxamount", entryName, model, conditionFilters);
            detailTotalAmount = BigDecimalUtil.subtractObject(sumRolloutTaxAmount, sumSignedTaxAmount, 2);
        } else {
            if ("tcvat_invoice_sign_bill".equals(entryName)) {
                // The model's custom taxorg value must be a numeric string, since it is parsed as
                // the organisation for the sign-bill report data.
                accountingListDataSet = getReportDataForDataSet(Long.parseLong((String) model.getCustom().get("taxorg")), model, conditionFilters);
            } else if ("sim_vatinvoice".equals(entryName)) {
                DataSet dataSet = QueryServiceHelper.queryDataSet("NewRuleSettingUtils.sim_vatinvoice", entryName,
                        selectFieldwithid, filterList.toArray(new QFilter[0]), null);
                String incomeRuleName = ((DynamicObject) setting.getParent()).getDynamicObjectType().getName();
                // Only income rules for the listed taxpayer types whose configured table has this
                // exact id replace the data set through jzjtStrategy. That call is keyed on id and
                // subinvoiceid and uses the rule's jzjt value.
                if ("tcvat_rule_income".equals(incomeRuleName) && TEMPLATETYPE.contains(taxPayerType)
                        && ObjectUtils.isNotEmpty(setting.getDynamicObject("table" + settingSuffix))
                        && "1835580761286481920".equals(setting.getDynamicObject("table" + settingSuffix).getString("id"))) {
                    dataSet = InvoiceTaskUtils.jzjtStrategy(dataSet, "id", "subinvoiceid", rule.getString("jzjt"));
                }
                accountingListDataSet = dataSet;
            } else if("tdm_finance_main".equals(entryName)){
                // 开始时间~结束时间
                String datatype = setting.getString("datatype" + settingSuffix);
                DynamicObject table = setting.getDynamicObject("table" + settingSuffix);
                Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
                String entryentityconf = setting.getString("entryentityconfjson" + settingSuffix);
                RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(entryentityconf, DateUtils.stringToDate(startDate), DateUtils.stringToDate(model.getEndDate()), filterList, fieldsubname, fieldMap,entryName);
                //支持累计清算，获取起止时间
                if ("zjqs".equals(datatype)) {//累计清算
                    RuleFilterService rulefilterservice = new RuleFilterServiceImpl();
                    rulefilterservice.setQueryDateByAdvanceConf(ruleTimeFilterDto);
                }
                //获取利润表的所有id
                List<String> sbbids = getSbbIds(Collections.singletonList(orgid), ruleTimeFilterDto.getStartdate(), ruleTimeFilterDto.getEnddate(), setting.getDynamicObject("table" + settingSuffix), entryName);
                QFilter filter = new QFilter("sbbid", "in", sbbids);
                // The condition is rebuilt against the fieldsubname entity and ANDed with the
                // report-id filter. This query uses only that combined filter, not filterList.
                if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
                    QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
                    if (q != null) {
                        //追加base 之外的过滤条件
                        filter = filter.and(q);
                    }
                }
                // The entity named by fieldsubname is queried directly, so its columns carry no
                // entry prefix and selectField drops back to the bare amount column.
                accountingListDataSet = QueryServiceHelper.queryDataSet("tdm_finance_main", fieldsubname, selectFieldwithid, new QFilter[]{filter}, null);
                selectField = amountField;
            } else if ("gl_balance".equals(entryName)) {
                GLBalanceStrategy glBalanceStrategy = new GLBalanceStrategy();
                // The GL balance strategy receives the unmodified base filters through its DTO.
                // The working filter list, the select list and the amount column name are passed
                // to queryInvoice.
                GLBalanceQueryParamDTO glBalanceQueryParamDTO = new GLBalanceQueryParamDTO(orgid, setting, settingSuffix, baseFilterList, taxPayerType, model.getCustom(), taxperiod);
                glBalanceQueryParamDTO.setTcvatEngineModel((TcvatEngineModel) model);
                String amountName = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname");
                glBalanceStrategy.setParam(glBalanceQueryParamDTO);
                accountingListDataSet = glBalanceStrategy.queryInvoice(filterList, selectFieldwithid, amountName, null, model.getCustom());

            } else if ("gl_voucher".equals(entryName)) {
                GLVoucherStrategy glVoucherStrategy = new GLVoucherStrategy();
                GLVoucherQueryParamDTO glVoucherQueryParamDTO = new GLVoucherQueryParamDTO(orgid, setting, settingSuffix, baseFilterList, taxPayerType, model.getCustom(), taxperiod);
                glVoucherQueryParamDTO.setTcvatEngineModel((TcvatEngineModel) model);
                glVoucherStrategy.setParam(glVoucherQueryParamDTO);
                accountingListDataSet = glVoucherStrategy.queryInvoice(filterList, selectFieldwithid, setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname"), null, model.getCustom());
            } else {
                // Default path: a plain query on the source entity. The begin/end flag is
                // recomputed with tdmBalanceNew for this path.
                accountingListDataSet = QueryServiceHelper.queryDataSet(entryName, entryName,
                        selectFieldwithid, filterList.toArray(new QFilter[0]), null);
                isBeginOrEnd = GetGLBalanceCommonUtil.tdmBalanceNew(fieldsubname, amountField);
            }
            // With no data set, both totals and dataCount stay zero and only the later amount
            // handling runs.
            if (accountingListDataSet != null) {
                Set<String> taxcodeSet = new HashSet<>(16);
                if (isTripEntry) {
                    // 差旅报销分录 重新组装字段名
                    selectField = selectField.startsWith("tripentry.") ? selectField : "tripentry." + selectField;
                }
                // The finally block closes the data set even when row processing throws.
                try{
                    while (accountingListDataSet.hasNext()) {
                        dataCount++;
                        Row dynamicObject = accountingListDataSet.next();
                        if ("tdm_withholding_tax".equals(entryName)) {
                            taxcodeSet.add(dynamicObject.getString("taxcode"));
                        }
                        //一般纳税人税费处理
                        if(ybnsrIncomeNew){
                            // Reads the tax column under the name it was selected with; a null tax
                            // adds zero.
                            BigDecimal tax = dynamicObject.getBigDecimal(entryName.equals(fieldsubname) ? "items.tax" : fieldsubname+".tax");
                            detailTotalTaxAmount =  detailTotalTaxAmount.add(tax == null ? BigDecimal.ZERO : tax);
                        }
                        // 其它发票seller(0)数据处理
                        if(isQtfpqsSim || isQtfpqsSimVeh){
                            // Writes into the caller-owned allInvoiceItemIdBeUsedMap and
                            // repeatInvoiceDataMap, so state accumulates across calls that share
                            // them.
                            InvoiceTaskUtils.setInvoicedataMapAndErrorMap(dynamicObject, allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, invoiceTypeIdMap);
                        }
                        //主动分发税费处理
                        if(isZyfpqsSim || isZyfpqsSimVeh){
                            BigDecimal taxamount1 = dynamicObject.getBigDecimal("taxamount1");
                            detailTotalTaxAmount =  detailTotalTaxAmount.add(taxamount1 == null ? BigDecimal.ZERO : taxamount1);
                            //主动分发数据处理
                            InvoiceTaskUtils.setInvoicedataMapAndErrorMap(dynamicObject, allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, invoiceTypeIdMap);
                        }
                        // For travel entries, only non-blank BigDecimal or Integer values are
                        // summed; any other value skips the row after it has already been counted.
                        if ("er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname)) {
                            selectField = selectField.startsWith("tripentry.") ? selectField : "tripentry." + selectField;
                            Object o = dynamicObject.get(selectField);
                            Boolean flag = Objects.nonNull(o) && StringUtil.isNoneBlank(o.toString()) && (o instanceof BigDecimal || o instanceof Integer);
                            if (!flag) {
                                //不执行下面逻辑
                                continue;
                            }

                        } else {
                            // For other sources, the value's text must be an optional minus,
                            // digits and an optional fraction. "12.50" and "-3" are summed, while
                            // "1e5", "1,000" or null are skipped.
                            if (null != dynamicObject.getString(selectField) && dynamicObject.getString(selectField).matches("-?\\d+(\\.\\d+)?")) {
                                // 只累计数值型金额
                            } else {
                                continue;
                            }
                        }
                        // Begin/end fields add the raw value. All others go through the inherited
                        // getAbsAmount with the setting's absolute flag for this suffix.
                        detailTotalAmount = detailTotalAmount.add(isBeginOrEnd ? dynamicObject.getBigDecimal(selectField) : getAbsAmount(setting.getBoolean("absolute" + settingSuffix), selectField, dynamicObject));
                    }
                } finally {
                    accountingListDataSet.close();
                }
                // With tax codes A, A, B and null over four rows, the count becomes 3, because the
                // set also keeps a single null.
                if ("tdm_withholding_tax".equals(entryName)) {
                    // 按税码去重计数
                    long taxcode = taxcodeSet.size();
                    dataCount = (int)taxcode;
                }
            }

        }
        // 期初期末类字段按配置取绝对值
        detailTotalAmount = isBeginOrEnd ? setting.getBoolean("absolute" + settingSuffix) ? detailTotalAmount.abs() : detailTotalAmount : detailTotalAmount;
        // 数量统计时取数据条数
        if (object.containsProperty("type") && StringUtils.equals("count", object.getString("type"))) {
            object.set("fetchamount", dataCount);
        } else {
            object.set("fetchamount", detailTotalAmount);
        }
        // 获取规则配置的纳税调整，折扣确认数据方向相关配置
        String datadirection = setting.getString("datadirection" + settingSuffix);
        String dataType = setting.getString("datatype" + settingSuffix);
        // The suffixed data direction and data type, together with the calculated tax rate, feed
        // the inherited getAmount, which produces the amount to store.
        taxRate = RuleSettingUtils.getCalculateTaxRate(setting, rule, object, taxRate, settingSuffix);
        BigDecimal amount = getAmount(taxRate, dataType, detailTotalAmount, datadirection);
        //判断中间表汇率字段是否存在并进行金额折算处理
        if(object.containsProperty("exrate")){
            object.set("exrate",exrate);
            if (BigDecimal.ZERO.compareTo(exrate) < 0) {
                amount = amount.multiply(exrate).setScale(10, BigDecimal.ROUND_HALF_UP);
            }
        }
        //因为物理表的金额字段不统一，特殊处理
        object.set(isZyfp ? "invoiceamount":"amount", amount);
        // For wait-deduction details, count rows put the row count in amount; otherwise
        // fetchamount is overwritten with the converted amount.
        if ("tcvat_wait_deduction_det".equals(entityType) || "tcvat_hz_wait_deduct_det".equals(entityType)) {
            // 数量类型存数据条数
            if(StringUtils.equals("count", object.getString("type"))){
                object.set("amount", dataCount);
            }
            else {
                object.set("fetchamount", amount);
            }
        }

        // 简易计税进项税额明细存原始取数金额
        if (DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL.equals(entityType) || DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL.equals(entityType)) {
            // 中间表金额用fetchamount
            object.set("fetchamount", detailTotalAmount);
        }
        // For deduction details, amount and fetchamount both hold the converted amount. Under the
        // "zjjs" data type both are replaced by the row count, negated under "reverse", so 5 rows
        // become -5.
        if (DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL.equals(entityType)
                || DraftConstant.YBHZ_DEDUCT_DETAIL.equals(entityType)
                || DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL.equals(entityType)
                || DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET.equals(entityType)) {
            object.set("amount", amount);
            // 中间表金额用fetchamount
            object.set("fetchamount", amount);
            // 数量型抵扣建数量
            if ("zjjs".equals(dataType)) {
                if ("reverse".equals(datadirection)) {
                    dataCount = new BigDecimal(dataCount).multiply(reverse).intValue();
                }
                object.set("amount", dataCount);
                object.set("fetchamount", dataCount);
            }
        }
        //获取该数据的分发税金
        if(ybnsrIncomeNew || isZyfpqsSim || isZyfpqsSimVeh){
            object.set("taxamount", detailTotalTaxAmount);
        }
        // The caller's list receives the same object instance that was filled above.
        list.add(object);
        // 清理过滤条件先
        filterList.clear();
        // The caller's base filters are emptied as well, so they must be rebuilt before the next
        // call.
        baseFilterList.clear();
    }


    /**
     * Stamps the serial number and the organisation on the row; the model's organisation id must
     * be a numeric string. Settings of type invoiceentity take bizname, filter condition and
     * condition json from their invoice-prefixed keys, while table, amount field, data type,
     * direction and absolute always use the suffixed keys.
     */
    public static void setDynamicObject(DynamicObject object, String taxaccountserialno, EngineModel model, DynamicObject setting, String suffix, String type) {
        object.set("taxaccountserialno", taxaccountserialno);
        object.set("org", Long.parseLong(model.getOrgId()));
        boolean isZyfp = "invoiceentity".equalsIgnoreCase(setting.getDynamicObjectType().getName());
        // bizname is written only when the target entity defines that property, so entities
        // without it do not fail on set.
        if (null != object.getDataEntityType().getProperties().get("bizname")) {
            object.set("bizname", isZyfp ?setting.get("invoicebizname"):  setting.get("bizname" + suffix));
        }
        DynamicObject table = setting.getDynamicObject("table" + suffix);
        // Table and amount field are stored as ids, so the setting must reference both for this
        // suffix.
        object.set("table", table.getLong("id"));
        object.set("amountfield", setting.getDynamicObject("amountfield" + suffix).getLong("id"));
        object.set("datatype", setting.get("datatype" + suffix));
        object.set("datadirection", setting.get("datadirection" + suffix));
        object.set("filtercondition",isZyfp ? setting.get("invoicefiltercondition") :  setting.get("filtercondition" + suffix));
        object.set("conditionjson", isZyfp ? setting.get("invoiceconditionjson") :  setting.get("conditionjson" + suffix));
        object.set("absolute", setting.getBoolean("absolute" + suffix));
        // type is written only when the target defines it, matching the "count" checks made in
        // calAmount.
        if (object.containsProperty("type")) {
            object.set("type", type);
        }
    }

    /**
     * 按照集合生成对应明细表数据
     *
     * @param accountingList
     * @param taxrateBig
     * @return
     */
    public static List<DynamicObject> buildTaxDetail(List<DynamicObject> accountingList, BigDecimal taxrateBig, String entityNumber,String type) {
        // Creates one new entity per input row, in input order. Each row gets rule metadata, its
        // fetched amount, the amount under the entity's own amount column and a tax amount;
        // taxrateBig is used as a multiplier, so 13% is expected as 0.13.
        ArrayList<DynamicObject> list = new ArrayList<>(accountingList.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject income : accountingList) {
            DynamicObject taxDetail = new DynamicObject(entityType);
            taxDetail.set("taxaccountserialno", income.get("taxaccountserialno"));
            taxDetail.set("org", income.get("org"));
            // 明细表的金额字段
            String amountField = "amount";
            // Consolidated entities copy start, end and sub-organisation, and the
            // single-organisation invoice entity copies the tax period. Every other entity copies
            // skssqq and skssqz.
            if ("tcvat_hz_accdetail_income".equals(entityNumber)) {
                taxDetail.set("startdate", income.get("startdate"));
                taxDetail.set("enddate", income.get("enddate"));
                taxDetail.set("suborg", income.get("suborg"));
            } else if ("tcvat_hz_income_invoice".equals(entityNumber)) {
                taxDetail.set("startdate", income.get("startdate"));
                taxDetail.set("enddate", income.get("enddate"));
                taxDetail.set("suborg", income.get("suborg"));
                amountField = "invoiceamount";
            } else if ("tcvat_income_invoice".equals(entityNumber)) {
                taxDetail.set("taxperiod", income.get("taxperiod"));
                amountField = "invoiceamount";
            } else {
                taxDetail.set("skssqq", income.get("skssqq"));
                taxDetail.set("skssqz", income.get("skssqz"));
            }
            taxDetail.set("table", income.get("table"));
            taxDetail.set("amountfield", income.get("amountfield"));
            taxDetail.set("datatype", income.get("datatype"));
            taxDetail.set("datadirection", income.get("datadirection"));
            taxDetail.set("filtercondition", income.get("filtercondition"));
            taxDetail.set("conditionjson", income.get("conditionjson"));
            taxDetail.set("absolute", income.get("absolute"));
            // A missing amount becomes zero so the multiplication below always has a value.
            BigDecimal amount = income.get(amountField) == null ? BigDecimal.ZERO : income.getBigDecimal(amountField);
            taxDetail.set("fetchamount", income.get("fetchamount"));
            taxDetail.set(amountField, amount);
            // Copy path: invoice entities with the ZYSE type or other-invoice entities with the
            // QTSE type, whose row points at one of the two listed table ids, take the tax summed
            // by calAmount rather than computing it.
            if (((zyfpIncomeRuleList.contains(entityNumber) && Objects.equals(type,RuleSettingConstant.GET_DATE_TYPE_ZYSE))
                    || (qtfpIncomeRuleList.contains(entityNumber) && Objects.equals(type,RuleSettingConstant.GET_DATE_TYPE_QTSE)))
                    && Arrays.asList("1163062995127970816","1835580761286481920").contains(String.valueOf(income.get("table")))
            ) {
                //判断主动分发的税额赋值还是拿取的税额赋值
                BigDecimal taxamount = income.getBigDecimal("taxamount");
                //判断中间表汇率字段是否存在并进行金额折算处理
                if(taxDetail.containsProperty("exrate") && income.containsProperty("exrate")){
                    // When both entities have exrate and the rate is above zero, the copied tax is
                    // converted and rounded to 2 places; otherwise it is kept as summed.
                    BigDecimal exrate = income.getBigDecimal("exrate");
                    if (BigDecimal.ZERO.compareTo(exrate) < 0) {
                        // 添加汇率,保留2位小数
                        taxamount = taxamount.multiply(exrate).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }
                taxDetail.set("taxamount", taxamount);
            } else if(qtfpIncomeRuleList.contains(entityNumber) && Objects.equals(type,RuleSettingConstant.GET_DATE_TYPE_WKPSE)){
                //未开票税额=金额*税率,保留4位小数
                BigDecimal taxamount = amount.multiply(taxrateBig).setScale(4, BigDecimal.ROUND_HALF_UP);
                // Uninvoiced tax for other-invoice entities keeps 4 places, so 33.33 × 0.06 stays
                // 1.9998.
                taxDetail.set("taxamount", taxamount);
            }
            else {
                // Every remaining case rounds half-up to 2 places, so 33.33 × 0.06 gives 2.00 and
                // 100 × 0.13 gives 13.00.
                BigDecimal taxamount = amount.multiply(taxrateBig).setScale(2, BigDecimal.ROUND_HALF_UP);
                taxDetail.set("taxamount", taxamount);
            }

            //判断中间表汇率字段是否存在并进行金额折算处理
            if(taxDetail.containsProperty("exrate") && income.containsProperty("exrate")){
                //设置汇率
                taxDetail.set("exrate", income.get("exrate"));
            }
            //判断账簿和业务维度字段是否存在进行赋值
            if(taxDetail.containsProperty("accountorg") && taxDetail.containsProperty("bizdimensiontype")){
                // Account organisation, business dimension and tax plan are copied only when the
                // target has both accountorg and bizdimensiontype; taxplan has no check of its
                // own.
                taxDetail.set("accountorg",income.getLong("accountorg"));
                taxDetail.set("bizdimension",income.getString("bizdimension"));
                taxDetail.set("taxplan",income.getLong("taxplan"));
            }
            taxDetail.set("type", type);
            // Every detail row built in one call gets the same rate and type.
            taxDetail.set("taxrate", taxrateBig);
            //判断数据来源字段是否存在进行赋值
            if(taxDetail.containsProperty("datastatus")){
                // The data status is copied only for entities that define it.
                taxDetail.set("datastatus", income.getString("datastatus"));
            }
            list.add(taxDetail);
        }
        return list;
    }

    /**
     * 获取取数源中利润表的id
     *
     * @param orgIds
     * @param startDate
     * @param endDate
     * @param table
     * @return
     */
    public static List<String> getSbbIds(List<Long> orgIds, Date startDate, Date endDate, DynamicObject table, String entryName) {
        // Reads the custom data-source entries of the given table. The first entry flagged
        // orgstate names the organisation field, and the first flagged datastate names the date
        // field. Both then filter ids of entryName by orgIds and by a window from
        // DateUtils.getDayFirst(startDate) to DateUtils.getDayLast(endDate).
        List<String> sbbIds = new ArrayList<>();

        QFilter tableid = new QFilter("id", "=", table.getLong("id"));
        QFilter[] filters = {tableid};
        DynamicObjectCollection collection =
                QueryServiceHelper.query("tctb_custom_datasource",
                        "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate," +
                                "entryentity.yearstate,entryentity.monthstate", filters);

        // Flags are compared as the text "true", so any other stored form does not mark an entry.
        DynamicObject orgstate = collection.stream()
                .filter(s -> "true".equals(s.getString("entryentity.orgstate")))
                .findFirst()
                .orElseGet(() -> new DynamicObject());

        DynamicObject datastate = collection.stream()
                .filter(s -> "true".equals(s.getString("entryentity.datastate")))
                .findFirst()
                .orElseGet(() -> new DynamicObject());

        QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), "in", orgIds);
        QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"), ">=", DateUtils.getDayFirst(startDate));
        QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), "<=", DateUtils.getDayLast(endDate));

        //查询利润表
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
        // When nothing matches, the initial empty list is returned rather than null.
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            sbbIds = dynamicObjects.stream().map(s -> s.getString("id")).collect(Collectors.toList());
        }

        return sbbIds;
    }

    /**
     * 按规则配置查询取数结果
     *
     * @param orgid
     * @param setting
     * @param fields
     * @return
     */
    public static DynamicObjectCollection getResultByRule(Long orgid, DynamicObject setting, QFilter filter, String fields) {
        // Runs one query on the entity named by the setting's table, using unsuffixed keys. The
        // given filter, the organisation and time filters that setFilter derives from the table's
        // field configuration, and any parsed condition are all ANDed.
        List<QFilter> filterList = new ArrayList<>();
        DynamicObject table = setting.getDynamicObject("table");
        String entryName = table.getString("name");
        filterList.add(filter);
        // 查询中间表配置的过滤字段和时间字段
        Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
        // Passes the organisation as text with no fourth argument, and setFilter appends its
        // filters to filterList.
        RuleSettingUtils.setFilter(fieldMap, filterList, String.valueOf(orgid), null);
        // 规则配置的条件
        String conditionjson = setting.getString("conditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            filterList.add(invoiceSettingFilter);
        }
        // Returns the requested fields from every matching row of that entity.
        return QueryServiceHelper.query(entryName, fields,
                filterList.toArray(new QFilter[0]));
    }

}
