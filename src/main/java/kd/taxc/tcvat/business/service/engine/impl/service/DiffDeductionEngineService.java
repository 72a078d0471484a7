/*
 * Computes differential-deduction VAT payable for one rate category and picks the income ledger
 * rows that belong to that category. doGetIncomeList filters rows by business-type merge-code
 * prefix and by tax-rate text or tax-method code, optionally keeping only rows whose jzjt flag is
 * set. calYnse and calJzjtYnse read one deduction summary record and apply (sales − deduction) ×
 * rate / (1 + rate) for the rate the enum implies. When the summary's deduction is zero, both
 * return the caller's income amount unchanged.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;

public class DiffDeductionEngineService {

    /**
     * Uses the summary's "notaxamount" as sales and "deductamount" as the deduction. For example,
     * TYPE13 with 1130 and 130 gives 1000 × 0.13 / 1.13 = 115.0442477876. A zero deduction returns
     * incomeAmount before the switch is reached, so this holds even for the categories that
     * otherwise yield zero.
     */
    public static BigDecimal calYnse(BigDecimal incomeAmount, DynamicObject deductSummary, DiffRuleTypeEnum diffType){
        if (deductSummary.getBigDecimal("deductamount").compareTo(BigDecimal.ZERO)==0){
            return incomeAmount;
        }
        //差额本期应纳税额=（当期含税销售额-当期扣除）*税率/（1+税率）
        switch (diffType){
            case TYPE13:
                // The division needs an explicit scale and rounding mode: dividing by 1.13 has no
                // terminating decimal, and BigDecimal.divide without a scale would throw
                // ArithmeticException. Results keep 10 decimal places, rounded half-up.
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.13)).divide(BigDecimal.valueOf(1.13), 10,RoundingMode.HALF_UP);
            case TYPE9:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.09)).divide(BigDecimal.valueOf(1.09), 10,RoundingMode.HALF_UP);
            // TYPE6_NOTCONTAINS and TYPE6 use the same 6% formula; they differ only in which rows
            // doGetIncomeList selects for them.
            case TYPE6_NOTCONTAINS: //不含金融商品转让
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06), 10,RoundingMode.HALF_UP);
            case TYPE6:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06), 10,RoundingMode.HALF_UP);
            case TYPE5:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.05)).divide(BigDecimal.valueOf(1.05), 10,RoundingMode.HALF_UP);

            case TYPE3:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.03)).divide(BigDecimal.valueOf(1.03), 10,RoundingMode.HALF_UP);

            // TYPE_MDTS, TYPE_MS and any other category produce no differential tax here.
            case TYPE_MDTS:
                return BigDecimal.ZERO;
            case TYPE_MS:
                return BigDecimal.ZERO;
            default:
                return BigDecimal.ZERO;
        }

    }

    /**
     * Mirrors calYnse on the jzjt fields: "jzjtsumamount" is used as sales and "jzjtdeductamount"
     * as the deduction. A zero jzjt deduction returns jzjtIncomeAmount unchanged.
     */
    public static BigDecimal calJzjtYnse(BigDecimal jzjtIncomeAmount, DynamicObject deductSummary, DiffRuleTypeEnum diffType){
        if (deductSummary.getBigDecimal("jzjtdeductamount").compareTo(BigDecimal.ZERO)==0){
            return jzjtIncomeAmount;
        }
        //差额本期应纳税额=（当期含税销售额-当期扣除）*税率/（1+税率）
        switch (diffType){
            case TYPE13:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.13)).divide(BigDecimal.valueOf(1.13), 10,RoundingMode.HALF_UP);
            case TYPE9:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.09)).divide(BigDecimal.valueOf(1.09), 10,RoundingMode.HALF_UP);
            case TYPE6_NOTCONTAINS: //不含金融商品转让
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06), 10,RoundingMode.HALF_UP);
            case TYPE6:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06), 10,RoundingMode.HALF_UP);
            case TYPE5:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.05)).divide(BigDecimal.valueOf(1.05), 10,RoundingMode.HALF_UP);

            case TYPE3:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.03)).divide(BigDecimal.valueOf(1.03), 10,RoundingMode.HALF_UP);

            case TYPE_MDTS:
                return BigDecimal.ZERO;
            case TYPE_MS:
                return BigDecimal.ZERO;
            default:
                return BigDecimal.ZERO;
        }

    }


    /**
     * Builds one predicate per category and then filters the array in its original order into a
     * new list. A category with no matching case leaves the predicate null, and the requireNonNull
     * call below then throws NullPointerException.
     */
    public static List<DynamicObject> doGetIncomeList(DynamicObject[] incomeAccountCollection, DiffRuleTypeEnum diffType, boolean needJzjt){
        Predicate<DynamicObject> predicate = null;

        switch (diffType){
            case TYPE13:
                // Tax rates are compared as exact strings, so "13.00%" would not match. A row with
                // merge code "30101" and rate "16%" is included, while merge code "20101" at "13%"
                // is not.
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4") || i.getString("businesstype.mergecode").startsWith("5")) &&( i.getString("taxrate").equals("13%") || i.getString("taxrate").equals("16%") || i.getString("taxrate").equals("17%"));
                break;
            case TYPE9:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4")|| i.getString("businesstype.mergecode").startsWith("5")) &&( i.getString("taxrate").equals("9%") || i.getString("taxrate").equals("10%") || i.getString("taxrate").equals("11%"));
                break;
            case TYPE6_NOTCONTAINS: //不含金融商品转让
                // There is no 3/4/5 prefix check here: every 6% row whose merge code does not
                // start with "30604" qualifies. TYPE6 below takes exactly the "30604" rows.
                predicate = i -> !i.getString("businesstype.mergecode").startsWith("30604") && i.getString("taxrate").equals("6%");
                break;
            case TYPE6:
                predicate = i -> i.getString("businesstype.mergecode").startsWith("30604") && i.getString("taxrate").equals("6%");
                break;
            case TYPE5:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4")|| i.getString("businesstype.mergecode").startsWith("5")) && i.getString("taxrate").equals("5%");
                break;
            case TYPE3:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4")|| i.getString("businesstype.mergecode").startsWith("5")) && i.getString("taxrate").equals("3%");
                break;

            case TYPE_MDTS:
                // TYPE_MDTS and TYPE_MS select rows by the "taxmethodtype" code rather than by tax
                // rate.
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4")|| i.getString("businesstype.mergecode").startsWith("5")) &&( i.getString("taxmethodtype").equals("20"));
                break;
            case TYPE_MS:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4")|| i.getString("businesstype.mergecode").startsWith("5")) &&( i.getString("taxmethodtype").equals("3") || i.getString("taxmethodtype").equals("19"));
                break;
            default:
        }
        // The jzjt check is chained with and(), so it is evaluated only for rows that already
        // satisfy the category predicate.
        if(predicate != null && needJzjt){
            predicate = predicate.and(i -> i.getBoolean("jzjt"));
        }
        // Rows without a businesstype are removed first, so the predicate's
        // "businesstype.mergecode" lookups run only on rows that have a business type.
        return Arrays.stream(incomeAccountCollection).filter(i -> null != i.getDynamicObject("businesstype")).filter(Objects.requireNonNull(predicate)).collect(Collectors.toList());
    }
}
