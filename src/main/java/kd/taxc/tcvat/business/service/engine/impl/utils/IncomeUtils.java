/*
 * Builds and totals income-side VAT detail rows. It regroups tax-reduction rows into summary rows,
 * sums one amount field over lists of DynamicObject, and creates account detail rows from a rule
 * setting. It also returns aggregation functions that total a list, submit its rows to the engine
 * save thread pools and, when asked, derive and save tax rows. Both groupSummaryData overloads run
 * the same steps (filter, group, sum, drop zero totals) and differ only in the target entity and
 * the period fields they set. incomeDetailConsumerFunction picks one of the two summary methods,
 * and these reuse getInvoiceTotalAmount and getAccountingTaxAmount; diff_rates is filled once when
 * the class loads.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

public class IncomeUtils {


    /**
     * Maps category codes to rate labels; getDiffRates returns this same instance rather than a
     * copy, so any change a caller makes is seen by every later caller.
     */
    private static final Map<String, String> diff_rates = new HashMap<>();

    /**
     * Group keys are split back on this character, and since "|" is a regex metacharacter every
     * split call escapes it with a backslash; the key only splits into exactly three parts when
     * code and name do not contain it.
     */
    private static final String FIELD_SEPARATER = "|";

    static {
        diff_rates.put("VAT_CEKCLX_001", "13%");
        diff_rates.put("VAT_CEKCLX_002", "9%");
        diff_rates.put("VAT_CEKCLX_003", "6%");
        diff_rates.put("VAT_CEKCLX_004", "6%");
        diff_rates.put("VAT_CEKCLX_005", "5%");
        diff_rates.put("VAT_CEKCLX_006", "3%");
    }

    public static Map<String, String> getDiffRates() {
        return diff_rates;
    }

    /**
     * Keeps only rows whose taxreductiontype is "1" and groups them by reduction id, code and
     * name. Each group with a non-zero total becomes one new row of the entity mapped under
     * "tcvat_taxdeduce_sum". Groups are summed on taxamount, or on totalinvoiceamount when type is
     * "SmallScaleIncomeEngine". An empty input, or one with no type-1 rows, returns an empty list.
     */
    public static List<DynamicObject> groupSummaryData(String type, TcvatEngineModel model, List<DynamicObject> summaryOriginalList) {
        List<DynamicObject> summaryGroupList = new ArrayList<>();
        List<DynamicObject> summaryGroupDataList = new ArrayList<>();
        //组装分类汇总明细
        if (summaryOriginalList.size() > 0) {
            //取减免类型为1的数据重新分类汇总
            for (DynamicObject dynamicObject : summaryOriginalList) {
                // The literal goes first, so a row whose taxreductiontype is null is simply not
                // selected.
                if (StringUtils.equals("1", dynamicObject.getString("taxreductiontype"))) {
                    summaryGroupList.add(dynamicObject);
                }
            }
            if (summaryGroupList.size() > 0) {
                // Every summary row gets the serialno of the first selected row, not the serialno
                // of the rows in its own group.
                String serialno = summaryGroupList.get(0).getString("serialno");//取序号
                //分类汇总
                Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryGroupList.size());
                for (DynamicObject dynamicObject : summaryGroupList) {
                    String code = dynamicObject.getString("taxreductioncode");
                    String name = dynamicObject.getString("taxreductionname");
                    Long id = dynamicObject.getLong("taxreductionid");
                    String uniqueKey = id + FIELD_SEPARATER + code + FIELD_SEPARATER + name;
                    // Appends to the key's list when one exists, otherwise starts a new one; in
                    // the end the map holds one list per distinct id|code|name key.
                    if (null != currentDataMap.get(uniqueKey) && currentDataMap.get(uniqueKey).size() > 0) {
                        List<DynamicObject> temp = currentDataMap.get(uniqueKey);
                        temp.add(dynamicObject);
                        currentDataMap.put(uniqueKey, temp);
                    } else {
                        List<DynamicObject> temp = new ArrayList<>();
                        temp.add(dynamicObject);
                        currentDataMap.put(uniqueKey, temp);
                    }
                }

                // Row numbers start at 4 and advance only for rows that are kept, so skipped
                // zero-total groups leave no gaps: with three groups where the second sums to
                // zero, the rows get 4 and 5. The order follows HashMap iteration, not input
                // order.
                int index = 4;
                for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getIncome()
                            .getDetailMetaDataNameMap().get("tcvat_taxdeduce_sum"));
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    String key = entry.getKey();
                    // For example, the key "7|C01|N1" splits into ["7", "C01", "N1"], which fill
                    // the id, code and name fields below.
                    String[] strings = key.split("\\" + FIELD_SEPARATER);
                    BigDecimal currentTotalAmount = BigDecimal.ZERO;
                    for (DynamicObject dyo : entry.getValue()) {
                        String property = "taxamount";
                        if ("SmallScaleIncomeEngine".equals(type)) {
                            property = "totalinvoiceamount";
                        }
                        currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal(property));
                    }
                    // compareTo ignores scale, so a total such as 0.00 is also treated as zero and
                    // skipped, which equals would not do.
                    if (currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    summary.set("mzzzsxmxse", currentTotalAmount);// 免征增值税项目销售额
                    summary.set("creater", RequestContext.get().getUserId());
                    summary.set("createdate", new Date());
                    summary.set("modifier", RequestContext.get().getUserId());
                    summary.set("modifydate", new Date());
                    summary.set("ewbhxh", index);//二维表行序号
                    summary.set("taxreductionid", Long.parseLong(strings[0]));//减免性质类型ID
                    summary.set("taxreductioncode", strings[1]);//减免性质类型代码
                    summary.set("taxreductionname", strings[2]);//减免性质类型名称
                    // The unique key leaves out the id, so two groups with the same code and name
                    // but different ids get the same uniquekey.
                    summary.set("uniquekey", strings[1] + FIELD_SEPARATER + strings[2]);//唯一标识
                    summary.set("org", model.getOrgId());//组织
                    // The period is first taken from the model's custom map; for the two engine
                    // types below it is replaced by the first seven characters of the start date,
                    // which assumes the date string begins in yyyy-MM form.
                    summary.set("taxperiod", model.getCustom().get("taxperiod"));//所属期
                    if ("SmallScaleIncomeEngine".equals(type) || "IncomeEngine".equals(type)) {
                        summary.set("taxperiod", model.getStartDate().substring(0, 7));//所属期
                        summary.set("deadline", model.getCustom().get("deadLine"));//截止时间
                    }
                    // sbbid is set only when the target entity has that property, and it falls
                    // back to 0L when the custom map has no draftid.
                    if (summary.containsProperty("sbbid")) {
                        summary.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));//申报id
                    }
                    summaryGroupDataList.add(summary);
                    index++;
                }

            }
        }

        return summaryGroupDataList;
    }


    /**
     * Same filter, grouping, numbering and zero skip as the type-based overload. It always sums
     * taxamount, builds rows of the entity mapped under YBHZ_HZ_TAX_DEDUCTION_SUM, and stamps them
     * with start and end dates, taxpayer type and deadline in place of a tax period.
     */
    public static List<DynamicObject> groupSummaryData(Long orgid, TcvatEngineModel model, List<DynamicObject> summaryOriginalList) {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();

        List<DynamicObject> summaryGroupList = new ArrayList<>();
        List<DynamicObject> summaryGroupDataList = new ArrayList<>();
        //组装分类汇总明细
        if (summaryOriginalList.size() > 0) {
            //取减免类型为1的数据重新分类汇总
            for (DynamicObject dynamicObject : summaryOriginalList) {
                if (StringUtils.equals("1", dynamicObject.getString("taxreductiontype"))) {
                    summaryGroupList.add(dynamicObject);
                }
            }
            if (summaryGroupList.size() > 0) {
                String serialno = summaryGroupList.get(0).getString("serialno");//取序号
                //分类汇总
                Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryGroupList.size());
                for (DynamicObject dynamicObject : summaryGroupList) {
                    String code = dynamicObject.getString("taxreductioncode");
                    String name = dynamicObject.getString("taxreductionname");
                    Long id = dynamicObject.getLong("taxreductionid");
                    String uniqueKey = id + FIELD_SEPARATER + code + FIELD_SEPARATER + name;
                    if (null != currentDataMap.get(uniqueKey) && currentDataMap.get(uniqueKey).size() > 0) {
                        List<DynamicObject> temp = currentDataMap.get(uniqueKey);
                        temp.add(dynamicObject);
                        currentDataMap.put(uniqueKey, temp);
                    } else {
                        List<DynamicObject> temp = new ArrayList<>();
                        temp.add(dynamicObject);
                        currentDataMap.put(uniqueKey, temp);
                    }
                }
                // The deadline is read once, before the loop, and defaults to "aysb" when absent;
                // the cast means a non-String value here would raise ClassCastException.
                String deadline = (String) model.getCustom().getOrDefault("deadLine", "aysb");
                int index = 4;
                for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM));
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    String key = entry.getKey();
                    String[] strings = key.split("\\" + FIELD_SEPARATER);
                    BigDecimal currentTotalAmount = BigDecimal.ZERO;
                    for (DynamicObject dyo : entry.getValue()) {
                        currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal("taxamount"));
                    }
                    if (currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    summary.set("mzzzsxmxse", currentTotalAmount);// 免征增值税项目销售额
                    summary.set("creater", RequestContext.get().getUserId());
                    summary.set("createdate", new Date());
                    summary.set("modifier", RequestContext.get().getUserId());
                    summary.set("modifydate", new Date());
                    summary.set("ewbhxh", index);//二维表行序号
                    summary.set("taxreductionid", Long.parseLong(strings[0]));//减免性质类型ID
                    summary.set("taxreductioncode", strings[1]);//减免性质类型代码
                    summary.set("taxreductionname", strings[2]);//减免性质类型名称
                    summary.set("uniquekey", strings[1] + FIELD_SEPARATER + strings[2]);//唯一标识
                    summary.set("org", model.getOrgId());//组织
                    // Both bounds are parsed from the model's date strings, so they must be in the
                    // format DateUtils.stringToDate accepts.
                    summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));//开始日期
                    summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));//结束日期
                    summary.set("taxpayertype", model.getCustom().get("taxPayerType"));//纳税人类型
                    summary.set("deadline", deadline);//截止时间
                    summaryGroupDataList.add(summary);
                    index++;
                }
            }
        }

        return summaryGroupDataList;
    }

    /**
     * Sums the "amount" field of every row; an empty list gives BigDecimal.ZERO.
     */
    public static BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject invoice : accountingList) {
            totalAmount = totalAmount.add(invoice.getBigDecimal("amount"));
        }
        return totalAmount;
    }

    /**
     * Sums the "taxamount" field; incomeAmountDetailSumary uses it to total the tax rows that
     * buildTaxDetail produces.
     */
    public static BigDecimal getAccountingTaxAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject invoice : accountingList) {
            totalAmount = totalAmount.add(invoice.getBigDecimal("taxamount"));
        }
        return totalAmount;
    }


    /**
     * Generic form of the two sums above, with the field named by the caller; an empty list gives
     * zero.
     */
    public static BigDecimal getInvoiceTotalAmount(List<DynamicObject> invoiceList, String propertyName) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject invoice : invoiceList) {
            totalAmount = totalAmount.add(invoice.getBigDecimal(propertyName));
        }
        return totalAmount;
    }


    /**
     * Returns the first rule whose primary key equals incomeid, or null when the list is null,
     * empty or has no match. The match uses equals, so the key value and incomeid must be of the
     * same boxed type: a Long key never equals an Integer.
     */
    public static DynamicObject getIncomeRule(Long incomeid, List<DynamicObject> rules) {
        if (rules == null || rules.size() == 0) {
            return null;
        }
        for (DynamicObject rule : rules) {
            if (rule.getPkValue().equals(incomeid)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Builds one detail row of the named entity and copies the setting's fields into it. Each
     * field is read under its base name plus suffix, so with suffix "1" it reads "table1",
     * "amountfield1" and so on. For a setting of type "invoiceentity" the business name, filter
     * condition and condition JSON come from the invoice-prefixed fields instead.
     */
    public static DynamicObject createAccountDetailDynamicObject(String entity, Map<String, Object> amountMap, String taxaccountserialno, EngineModel model, String taxperiod, String skssqq, String skssqz, DynamicObject rule, DynamicObject setting, String suffix, String type) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("org", Long.parseLong(model.getOrgId()));

        boolean isZyfp = "invoiceentity".equalsIgnoreCase(setting.getDynamicObjectType().getName());

        // bizname and differenceinvoice are written only when the target entity has those
        // properties; differenceinvoice also needs the suffixed field on the setting.
        if (null != object.getDataEntityType().getProperties().get("bizname")) {
            object.set("bizname", isZyfp ? setting.get("invoicebizname") : setting.get("bizname" + suffix));
        }
        if (null != object.getDataEntityType().getProperties().get("differenceinvoice") && setting.containsProperty("differenceinvoice" + suffix)) {
            object.set("differenceinvoice", setting.get("differenceinvoice" + suffix));
        }
        // The table and amount-field references must be set on the setting, because their ids are
        // read without a null check.
        DynamicObject table = setting.getDynamicObject("table" + suffix);
        object.set("table", table.getLong("id"));
        object.set("amountfield", setting.getDynamicObject("amountfield" + suffix).getLong("id"));
        object.set("datatype", setting.get("datatype" + suffix));
        object.set("datadirection", setting.get("datadirection" + suffix));
        object.set("filtercondition", isZyfp ? setting.get("invoicefiltercondition") : setting.get("filtercondition" + suffix));
        object.set("conditionjson", isZyfp ? setting.get("invoiceconditionjson") : setting.get("conditionjson" + suffix));
        object.set("absolute", setting.getBoolean("absolute" + suffix));
        if (object.containsProperty("type")) {
            object.set("type", type);
        }
        // A missing accountorg becomes 0 and a missing bizdimension becomes an empty string, while
        // a missing taxplan is stored as null.
        object.set("accountorg", amountMap.get("accountorg") != null ? amountMap.get("accountorg") : Long.valueOf(0));
        object.set("bizdimension", amountMap.get("bizdimension") != null ? amountMap.get("bizdimension") : "");//业务维度
        object.set("taxplan", amountMap.get("taxplan"));//课税规划
        object.set("taxaccountserialno", taxaccountserialno);//账簿明细序号

        // With no period passed in, the model's start date is used and parsed with the "yyyy-MM"
        // pattern to find the month's first and last days.
        taxperiod = taxperiod == null ? model.getStartDate() : taxperiod;
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // The general-taxpayer invoice detail entity stores the period string itself; every other
        // entity stores the month's first and last days as the start and end of the tax period.
        if (DraftConstant.YBNSR_INCOME_INVOICE_DETAIL.equals(entity)) {
            object.set("taxperiod", taxperiod);//所属期
        } else {
            object.set("skssqq", firstDayOfMonth);//税款所属起期
            object.set("skssqz", lastDayOfMonth);//税款所属止期
        }
        // Rows default to DraftDynamicRowDTO.TEMPORARY status unless the model's custom map gives
        // a datastatus.
        if (object.containsProperty("datastatus")) {
            object.set("datastatus", model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY));
        }
        return object;
    }

    /**
     * "amount" maps to the amount summary. "taxamount" maps to the tax summary only when
     * taxAmountFetchFromRule is true. Any other case returns a function that yields a new, empty
     * object of the entity and saves nothing.
     */
    public static Function<List<DynamicObject>, DynamicObject> incomeDetailConsumerFunction(String type, String sumFieldPropertyName, String entityType, boolean taxAmountFetchFromRule, String TaxAmountDetailType, BigDecimal taxrateBig) {
        if ("amount".equals(type)) {
            return (list -> incomeAmountDetailSumary(list, sumFieldPropertyName, entityType, taxAmountFetchFromRule, TaxAmountDetailType, taxrateBig));
        } else if ("taxamount".equals(type) && taxAmountFetchFromRule) {
            return (list -> incomeTaxAmountDetailSumary(list, sumFieldPropertyName, entityType));
        }
        return (list -> BusinessDataServiceHelper.newDynamicObject(entityType));
    }


    /**
     * Sums the list on the named field, submits the list to the save thread pools, and stores the
     * sum on a new object of the entity. When the tax amount comes from the rule it stops there.
     * Otherwise it builds tax rows from the rate, stores their taxamount total on the result and
     * submits them as well. Neither submission's result is awaited.
     */
    public static DynamicObject incomeAmountDetailSumary(List<DynamicObject> list, String sumFieldPropertyName, String entityType, boolean taxAmountFetchFromRule, String TaxAmountDetailType, BigDecimal taxrateBig) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(entityType);
        BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(list, sumFieldPropertyName);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(list), ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_EX_TASK);
        result.set(sumFieldPropertyName, invoiceamount);
        if (taxAmountFetchFromRule) {
            return result;
        }
        List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(list, taxrateBig, entityType, TaxAmountDetailType);
        BigDecimal invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(invoiceTaxList), ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_EX_TASK);
        result.set("taxamount", invoiceTax);
        return result;
    }

    /**
     * An empty list returns a fresh object with nothing set. Otherwise the named field is summed
     * and copied into each row's taxamount before the rows are submitted for saving, and the sum
     * goes on the result under the named field, not under taxamount.
     */
    public static DynamicObject incomeTaxAmountDetailSumary(List<DynamicObject> list, String sumFieldPropertyName, String entityType) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(entityType);
        if (EmptyCheckUtils.isNotEmpty(list)) {
            BigDecimal invoiceTax = IncomeUtils.getInvoiceTotalAmount(list, sumFieldPropertyName);
            // The copy runs before the save task is submitted, so the rows are saved with their
            // tax in taxamount; for example, a row with 30 in the named field is saved with
            // taxamount 30.
            list.forEach(row -> row.set("taxamount", row.get(sumFieldPropertyName)));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(list), ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_EX_TASK);
            result.set(sumFieldPropertyName, invoiceTax);
        }
        return result;
    }


}
