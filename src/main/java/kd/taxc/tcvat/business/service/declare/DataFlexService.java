/*
 * Turns report cell text into amounts and sums a run of numbered rows. totalAmount builds each key
 * and reads it through getAmount, so a missing cell adds zero.
 */
package kd.taxc.tcvat.business.service.declare;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Reads amounts from declaration report cell values ("table#row#field" to text) for the data flex
 * (summary) page.
 */
public class DataFlexService {

    /** The cell text as an amount: empty, missing or non-numeric text gives zero; "1,234.50" gives 1234.50. */
    public static BigDecimal getAmount(String value) {
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        // Thousands separators and surrounding spaces are removed before parsing.
        String text = value.replace(",", "").trim();
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The sum of the cells prefix + row + suffix for rows 1 to rowCount, e.g. "tcvat_ybnsr_fb3#1#qmye". */
    public static BigDecimal totalAmount(java.util.Map<String, String> dataMap, int rowCount, String prefix, String suffix) {
        BigDecimal total = BigDecimal.ZERO;
        // Rows start at 1, and a rowCount of 0 or less gives zero. For example, rowCount 2 with
        // prefix "t#" and suffix "#f" adds cells t#1#f and t#2#f.
        for (int row = 1; row <= rowCount; row++) {
            total = total.add(getAmount(dataMap.get(prefix + row + suffix)));
        }
        return total;
    }
}
