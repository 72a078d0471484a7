/*
 * Works out the jzjt input tax for a summary record, and the sales split ratio that can feed into
 * it. calcJzjtjxTax reads splitrate and jzjtlx from the summary. It returns the input tax
 * unchanged unless jzjtlx is "wfhf"; in that case it hands off to calc. calc chooses between a
 * jzjtamount/amountsum ratio and the supplied split rate, depending on the org's tcvat parameter
 * jzjtjxse_jsfs. The two period-amount methods sum taxamount into total and jzjt sales, drop
 * flagged nrjzjtjs "0" rows from the total only, and return jzjt/total as splitRate.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * 进项税额计算
 */
public class JzjtJxseEngineService {
    /**
     * 计算进项税额
     */
    public BigDecimal calcJzjtjxTax(DynamicObject summary, BigDecimal inputTax) {

        //分摊比例
        BigDecimal splitRate = summary.getBigDecimal("splitrate");
        // This overload writes the result back into jzjtjxtax on the summary, so the record is
        // updated as well as returned.
        String jzjtlx = summary.getString("jzjtlx");
        BigDecimal jzjtjxtax = calcJzjtjxTax(summary, inputTax, splitRate, jzjtlx);
        summary.set("jzjtjxtax", jzjtjxtax);
        return jzjtjxtax;
    }

    /**
     * 计算进项税额
     */
    public BigDecimal calcJzjtjxTax(DynamicObject summary, BigDecimal inputTax, BigDecimal splitRate, String jzjtlx) {
        // Any jzjtlx other than "wfhf", including null, leaves the input tax as it is.
        BigDecimal jzjtjxtax = inputTax;
        //按分摊比例计算
        if ("wfhf".equals(jzjtlx)) {
            //销售额合计为0时税额为0
            if (summary.getBigDecimal("amountsum").compareTo(BigDecimal.ZERO) == 0)
                jzjtjxtax = BigDecimal.ZERO;
            else {
                long orgid = 0L;
                // org may hold either a referenced object or a raw id; both forms resolve to the
                // long id used for the parameter lookup.
                if (summary.get("org") instanceof DynamicObject) {
                    orgid = ((DynamicObject) summary.get("org")).getLong("id");
                } else {
                    orgid = summary.getLong("org");
                }
                // amountsum is nonzero on this path, so the ratio division in calc cannot divide
                // by zero.
                jzjtjxtax = calc(orgid, inputTax, summary.getBigDecimal("jzjtamount"), summary.getBigDecimal("amountsum"), splitRate);
            }
        }
        return jzjtjxtax;
    }

    /**
     * When the parameter is Boolean TRUE, the result is inputTax times jzjtamount/amountsum (held
     * at 10 decimals), rounded half-up to 2. For example, 100 × (30/120 = 0.25) gives 25.00. Any
     * other value, null included, gives inputTax × splitRate: 100 × 0.3333 = 33.33. A direct
     * caller that passes a zero amountsum gets an ArithmeticException in the first branch.
     */
    public BigDecimal calc(Long orgid, BigDecimal inputTax, BigDecimal jzjtamount, BigDecimal amountsum, BigDecimal splitRate) {
        Object jzjtjxse_jsfs = SystemParamUtil.getAppParameter("tcvat", "jzjtjxse_jsfs", orgid);
        return Boolean.TRUE.equals(jzjtjxse_jsfs) ? inputTax.multiply(jzjtamount.divide(amountsum, 10, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP) :
                inputTax.multiply(splitRate).setScale(2, RoundingMode.HALF_UP);
    }

    public Map<String, BigDecimal> getIncomePeriodAmount(List<DynamicObject> incomeAccountCollection, boolean jzjttsclB, int splitRateScale, List<String> dates) {
        // 总销售额
        BigDecimal totalSellAmount = BigDecimal.ZERO;
        // 兼营政策销售额
        BigDecimal jzjtSellAmount = BigDecimal.ZERO;
        // 不参与政策销售额统计
        BigDecimal bnrSellAmount = BigDecimal.ZERO;

        BigDecimal splitRate = BigDecimal.ZERO;
        for (DynamicObject income : incomeAccountCollection) {
            // Only rows whose taxperiod begins with a "yyyy-MM" value listed in dates are counted;
            // a taxperiod shorter than seven characters makes substring throw.
            String taxperiod = income.getString("taxperiod").substring(0, 7);
            if (!dates.contains(taxperiod)) {
                continue;
            }

            BigDecimal taxamount = income.getBigDecimal("taxamount");
            String nrjzjtjs = income.getString("nrjzjtjs");

            // 是否统计政策销售额判断
            // 是政策销售额统计且不参与政策销售额统计，则总销售额排除这部分
            if (jzjttsclB && "0".equals(nrjzjtjs)) {
                // 不参与政策销售额统计
                bnrSellAmount = bnrSellAmount.add(taxamount);
            }
            // 计算总销售额
            totalSellAmount = totalSellAmount.add(taxamount);
            if ("1".equals(income.getString("jzjt"))) {
                // 计算兼营销售额
                jzjtSellAmount = jzjtSellAmount.add(taxamount);
            }
        }
        // Excluded rows reduce only the total, not the jzjt sum. With rows 100 (jzjt "1") and 50
        // (nrjzjtjs "0", flag true), the total is 150 − 50 = 100, jzjt is 100, and splitRate is 1.
        totalSellAmount = totalSellAmount.subtract(bnrSellAmount);
        Map<String, BigDecimal> resultMap = new HashMap<>();
        // A zero total leaves splitRate at ZERO instead of dividing.
        if (BigDecimal.ZERO.compareTo(totalSellAmount) != 0) {
            splitRate = jzjtSellAmount.divide(totalSellAmount, splitRateScale, RoundingMode.HALF_UP);
        }

        resultMap.put("jzjtSellAmount", jzjtSellAmount);
        resultMap.put("totalSellAmount", totalSellAmount);
        resultMap.put("splitRate", splitRate);
        return resultMap;
    }

    //按子组织判断是否统计政策销售额
    public Map<String, BigDecimal> getHzIncomePeriodAmount(List<DynamicObject> incomeAccountCollection, Map<Long, Object> jzjttsclBatch, int splitRateScale) {
        // 总销售额
        BigDecimal totalSellAmount = BigDecimal.ZERO;
        // 兼营政策销售额
        BigDecimal jzjtSellAmount = BigDecimal.ZERO;
        // 不参与政策销售额统计
        BigDecimal bnrSellAmount = BigDecimal.ZERO;

        BigDecimal splitRate = BigDecimal.ZERO;
        for (DynamicObject income : incomeAccountCollection) {
            Long incomeSuborg = income.getLong("suborg");
            BigDecimal taxamount = income.getBigDecimal("taxamount");
            String nrjzjtjs = income.getString("nrjzjtjs");

            //是否统计政策销售额
            Object jzjttscl = jzjttsclBatch.get(incomeSuborg);
            // A suborg with no entry counts as false. A non-Boolean value fails the cast. Unlike
            // getIncomePeriodAmount, rows are not filtered by period here.
            boolean jzjttsclB = jzjttscl == null ? false : (Boolean) jzjttscl;
            // 是否统计政策销售额判断
            // 是政策销售额统计且不参与政策销售额统计，则总销售额排除这部分
            if (jzjttsclB && "0".equals(nrjzjtjs)) {
                // 不参与政策销售额统计
                bnrSellAmount = bnrSellAmount.add(taxamount);
            }
            // 计算总销售额
            totalSellAmount = totalSellAmount.add(taxamount);
            if ("1".equals(income.getString("jzjt"))) {
                // 计算兼营销售额
                jzjtSellAmount = jzjtSellAmount.add(taxamount);
            }
        }
        totalSellAmount = totalSellAmount.subtract(bnrSellAmount);
        Map<String, BigDecimal> resultMap = new HashMap<>();
        if (BigDecimal.ZERO.compareTo(totalSellAmount) != 0) {
            splitRate = jzjtSellAmount.divide(totalSellAmount, splitRateScale, RoundingMode.HALF_UP);
        }

        resultMap.put("jzjtSellAmount", jzjtSellAmount);
        resultMap.put("totalSellAmount", totalSellAmount);
        resultMap.put("splitRate", splitRate);
        return resultMap;
    }
}
