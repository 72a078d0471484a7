/*
 * Collects per-dimension input-tax and sales amounts for one period and computes a
 * sales-proportion share of input tax. Most getFrom methods read summary rows grouped first by
 * period and then by dimension key. They sum one amount field per group into a new detail object
 * of detailEntryName, store it in a caller-supplied result map and record each group key in the
 * caller's dimensionMap. When a period has no rows, a blank detail is stored under the period key
 * and "0#0" is recorded instead. calcjjdjJxse either returns the input tax unchanged or scales it
 * by sale amount over total sales.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;

public class JjdjJxseEngineService {

    /**
     * Each dimension's amount depends on jzjt: "1" takes the summed jzjtrolloutamount, and "0"
     * takes the summed accountingamount minus that sum. Example: accountingamount 500 and
     * jzjtrolloutamount 120 give 120 for "1" and 380 for "0".
     */
    public void getFromRollout(Map<String, List<DynamicObject>> inputTaxAmountDetailMap, Map<String, Map<String, List<DynamicObject>>> rollOutSummarysGroupMap,
                               String date, Map<String, String> dimensionMap,
                               String detailEntryName, String jzjt) {
        BigDecimal inputTax = BigDecimal.ZERO;
        Map<String, List<DynamicObject>> rollOutSummarysMap = rollOutSummarysGroupMap.getOrDefault(date, new HashMap<>(0));
        // When the period has no rows, a blank detail goes under the period key itself and "0#0"
        // becomes the only dimension key; the loop below then does nothing.
        if (rollOutSummarysMap.size() == 0) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            inputTaxAmountDetailMap.put(date, Collections.singletonList(detailObject));
            dimensionMap.put("0#0", "");
        }
        for (Map.Entry<String, List<DynamicObject>> rollOutSummaryMap : rollOutSummarysMap.entrySet()) {
            dimensionMap.put(rollOutSummaryMap.getKey(), "");
            BigDecimal jzjtrolloutamount = rollOutSummaryMap.getValue().stream().map(r -> r.getBigDecimal("jzjtrolloutamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if ("1".equals(jzjt)) {
                inputTax = jzjtrolloutamount;
            }
            if ("0".equals(jzjt)) {

                BigDecimal rolloutTax = rollOutSummaryMap.getValue().stream().map(r -> r.getBigDecimal("accountingamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                inputTax = rolloutTax.subtract(jzjtrolloutamount);
            }
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            detailObject.set("amount", inputTax);
            // The org, dimension and plan ids are copied from the group's first row only, and
            // other rows' values are not checked.
            detailObject.set("accountorg", rollOutSummaryMap.getValue().get(0).getLong("accountorg"));
            detailObject.set("bizdimension", rollOutSummaryMap.getValue().get(0).getLong("bizdimension"));
            detailObject.set("taxplan", rollOutSummaryMap.getValue().get(0).getLong("taxplan"));
            // Each key maps to a one-element immutable list, replacing any entry the caller
            // already had under that key.
            inputTaxAmountDetailMap.put(rollOutSummaryMap.getKey(), Collections.singletonList(detailObject));
        }

    }


    /**
     * Follows the same pattern as getFromRollout, but each dimension's amount is simply the summed
     * jzjtjxtax.
     */
    public void getFromJzjt(Map<String, List<DynamicObject>> inputTaxAmountDetailMap,
                            Map<String, Map<String, List<DynamicObject>>> jzjtjxseSummarysGroupMap, String date, Map<String, String> dimensionMap,
                            String detailEntryName) {
        Map<String, List<DynamicObject>> jzjtjxseSummarysMap = jzjtjxseSummarysGroupMap.getOrDefault(date, new HashMap<>(0));
        if (jzjtjxseSummarysMap.size() == 0) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            inputTaxAmountDetailMap.put(date, Collections.singletonList(detailObject));
            dimensionMap.put("0#0", "");
        }
        for (Map.Entry<String, List<DynamicObject>> jzjtjxseSummaryMap : jzjtjxseSummarysMap.entrySet()) {
            dimensionMap.put(jzjtjxseSummaryMap.getKey(), "");
            BigDecimal inputTax = jzjtjxseSummaryMap.getValue().stream().map(r -> r.getBigDecimal("jzjtjxtax")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            detailObject.set("amount", inputTax);
            detailObject.set("accountorg", jzjtjxseSummaryMap.getValue().get(0).getLong("accountorg"));
            detailObject.set("bizdimension", jzjtjxseSummaryMap.getValue().get(0).getLong("bizdimension"));
            detailObject.set("taxplan", jzjtjxseSummaryMap.getValue().get(0).getLong("taxplan"));
            inputTaxAmountDetailMap.put(jzjtjxseSummaryMap.getKey(), Collections.singletonList(detailObject));
        }

    }


    /**
     * Follows the same pattern, summing taxamount for each dimension.
     */
    public void getFromDeduction(Map<String, List<DynamicObject>> inputTaxAmountDetailMap,
                                 Map<String, Map<String, List<DynamicObject>>> deductionSummarysGroupMap, String date, Map<String, String> dimensionMap, String detailEntryName) {
        Map<String, List<DynamicObject>> deductionSummarysMap = deductionSummarysGroupMap.getOrDefault(date, new HashMap<>(0));
        if (deductionSummarysMap.size() == 0) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            inputTaxAmountDetailMap.put(date, Collections.singletonList(detailObject));
            dimensionMap.put("0#0", "");
        }
        for (Map.Entry<String, List<DynamicObject>> deductionSummaryMap : deductionSummarysMap.entrySet()) {
            dimensionMap.put(deductionSummaryMap.getKey(), "");
            BigDecimal inputTax = deductionSummaryMap.getValue().stream().map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            detailObject.set("amount", inputTax);
            detailObject.set("accountorg", deductionSummaryMap.getValue().get(0).getLong("accountorg"));
            detailObject.set("bizdimension", deductionSummaryMap.getValue().get(0).getLong("bizdimension"));
            detailObject.set("taxplan", deductionSummaryMap.getValue().get(0).getLong("taxplan"));
            inputTaxAmountDetailMap.put(deductionSummaryMap.getKey(), Collections.singletonList(detailObject));

        }

    }


    /**
     * Each dimension's amount is the summed deduction taxamount minus the summed jzjtjxtax, taken
     * over the union of keys from both sources; for example, 1000 in deductions and 300 in jzjt
     * rows give 700.
     */
    public void getFromDeduction_jzjt(Map<String, List<DynamicObject>> inputTaxAmountDetailMap, Map<String, Map<String, List<DynamicObject>>> deductionSummarysGroupMap,
                                      Map<String, Map<String, List<DynamicObject>>> jzjtjxseSummarysGroupMap, String date, Map<String, String> dimensionMap, String detailEntryName) {
        Map<String, List<DynamicObject>> deductionSummarysMap = deductionSummarysGroupMap.getOrDefault(date, new HashMap<>(0));
        Map<String, List<DynamicObject>> jzjtjxseSummarysMap = jzjtjxseSummarysGroupMap.getOrDefault(date, new HashMap<>(0));
        for (Map.Entry<String, List<DynamicObject>> deductionSummaryMap : deductionSummarysMap.entrySet()) {
            dimensionMap.put(deductionSummaryMap.getKey(), "");
        }
        for (Map.Entry<String, List<DynamicObject>> jzjtjxseSummaryMap : jzjtjxseSummarysMap.entrySet()) {
            dimensionMap.put(jzjtjxseSummaryMap.getKey(), "");
        }
        // The empty check looks at the whole dimensionMap, so keys the caller added earlier also
        // suppress the placeholder.
        if (dimensionMap.size() == 0) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            inputTaxAmountDetailMap.put(date, Collections.singletonList(detailObject));
            dimensionMap.put("0#0", "");
        }
        // The loop covers every key in dimensionMap, including earlier caller keys and "0#0". A
        // key with no rows in either source yields a zero amount with no ids, so in the empty case
        // a zero "0#0" entry is written alongside the blank period entry.
        for (String key : dimensionMap.keySet()) {
            List<DynamicObject> deductionSummary = deductionSummarysMap.getOrDefault(key, new ArrayList<>());
            List<DynamicObject> zjtjxseSummary = jzjtjxseSummarysMap.getOrDefault(key, new ArrayList<>());
            BigDecimal taxamount = deductionSummary.stream().map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal inputTaxAmount = zjtjxseSummary.stream().map(r -> r.getBigDecimal("jzjtjxtax")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            detailObject.set("amount", taxamount.subtract(inputTaxAmount));
            // Ids come from the deduction group when it has rows, otherwise from the jzjt group.
            if (deductionSummary.size() > 0) {
                detailObject.set("accountorg", deductionSummary.get(0).getLong("accountorg"));
                detailObject.set("bizdimension", deductionSummary.get(0).getLong("bizdimension"));
                detailObject.set("taxplan", deductionSummary.get(0).getLong("taxplan"));
            } else if (zjtjxseSummary.size() > 0) {
                detailObject.set("accountorg", zjtjxseSummary.get(0).getLong("accountorg"));
                detailObject.set("bizdimension", zjtjxseSummary.get(0).getLong("bizdimension"));
                detailObject.set("taxplan", zjtjxseSummary.get(0).getLong("taxplan"));
            }
            inputTaxAmountDetailMap.put(key, Collections.singletonList(detailObject));
        }

    }


    /**
     * Unlike the other methods, this one does not walk the income groups by key. All rows passing
     * filter are summed into one detail stored under the fixed key "fromincome", and dimensionMap
     * gains only the "0#0" placeholder when the map is empty. With an empty map, both the blank
     * period entry and a zero "fromincome" entry are written.
     */
    public void getFromIncome(Predicate<DynamicObject> filter, Map<String, List<DynamicObject>> exportSaleAmountDetailMap,
                              Map<String, List<DynamicObject>> incomeSummarysGroupMap, String date, Map<String, String> dimensionMap,
                              String detailEntryName) {
        if (incomeSummarysGroupMap.size() == 0) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
            exportSaleAmountDetailMap.put(date, Collections.singletonList(detailObject));
            dimensionMap.put("0#0", "");
        }
        BigDecimal sumAmount = incomeSummarysGroupMap.values().stream().flatMap(Collection::stream)
                .filter(filter).map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(detailEntryName);
        detailObject.set("amount", sumAmount);
        exportSaleAmountDetailMap.put("fromincome", Collections.singletonList(detailObject));

    }

    /**
     * 计算加计抵减额
     */
    public BigDecimal calcjjdjJxse(String wfhf,Long orgid,BigDecimal inputTaxAmount,BigDecimal exportSaleAmount,BigDecimal currentPeriodSalesAmount){

        // A wfhf of "0" returns the input tax unchanged; any other value, including null, applies
        // the sales-proportion split, with exportSaleAmount as the numerator.
        BigDecimal res = "0".equals(wfhf) ? inputTaxAmount :calcjjdjJxse(orgid,inputTaxAmount,exportSaleAmount,currentPeriodSalesAmount);

        return res;
    }

    /**
     * Returns inputTaxAmount times saleAmount divided by totalSalesAmount, with the ratio rounded
     * half-up to the chosen scale and the result rounded to two decimals.
     */
    public BigDecimal calcjjdjJxse(Long orgid,BigDecimal inputTaxAmount,BigDecimal saleAmount,
                                   BigDecimal totalSalesAmount){
        BigDecimal res = BigDecimal.ZERO;
        // A zero total returns zero instead of dividing by zero.
        if(totalSalesAmount.compareTo(BigDecimal.ZERO) == 0){
            return res;
        }
        // A null or false parameter counts as off because of the Boolean.TRUE.equals check below.
        Boolean jzjtjxse_jsfs = (Boolean)SystemParamUtil.getAppParameter("tcvat","jzjtjxse_jsfs",orgid);
        //销售占比保留小数位数：参数开启时取10位，否则取配置值
        int jzjtJxseSplitRateScale = Boolean.TRUE.equals(jzjtjxse_jsfs) ? 10 : TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);
        // The ratio scale changes the result: input 1000, sale 300 and total 900 give a ratio of
        // 0.3333 and 333.30 at scale 4, but 0.3333333333 and 333.33 at scale 10.
        res = inputTaxAmount.multiply(saleAmount.divide(totalSalesAmount,jzjtJxseSplitRateScale, RoundingMode.HALF_UP)).setScale(2,
                RoundingMode.HALF_UP);


        return res;
    }
}
