/*
 * Holds the prelevy information row of the tax prelevy detail sheet, with every value as finished
 * text. The row has the rate calculation text, the head office's current VAT amount, the fixed
 * ratio and three head-office sales figures. The field declaration order and each columnIndex set
 * the column layout. The constructor takes its arguments in a different order, so callers must
 * follow the parameter names, not the column order. Choosing which columns to hide for a given
 * levy type happens outside this class.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 税额预征明细表的预征信息行
 *
 * Fields are declared, and so exported, in column order: 预征率计算, 当期应纳增值税额, 固定比例值, then
 * the three sales columns. A fixed-ratio levy (prelevyrate "1") hides columns 3 to 5, any other
 * levy hides column 2, the fixed ratio.
 */
public class WithholdingParamDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 预征率计算
     */
    @ExcelProperty(name = ExcelHeaderEnum.PRE_TAX_RATE_CALCULATION, columnIndex = 0)
    private String preLevyRateCalculation;
    /**
     * 总机构当期应纳增值税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.TOTAL_ORGANIZATION_CURRENT_PERIOD_VAT_AMOUNT, columnIndex = 1, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String currentPeriodVatAmount;
    /**
     * 固定比例值
     */
    @ExcelProperty(name = ExcelHeaderEnum.FIXED_RATIO_VALUE, columnIndex = 2, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String fixedRatioValue;
    /**
     * 总机构上期全部累计销售额
     */
    @ExcelProperty(name = ExcelHeaderEnum.TOTAL_ORGANIZATION_PREVIOUS_PERIOD_ALL_ACCUMULATED_SALES_REVENUE, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String previousPeriodAllAccumulatedSales;
    /**
     * 总机构当期销售额
     */
    @ExcelProperty(name = ExcelHeaderEnum.TOTAL_ORGANIZATION_CURRENT_PERIOD_SALES_REVENUE, columnIndex = 4, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String currentPeriodSales;
    /**
     * 总机构当期全部累计销售额
     */
    @ExcelProperty(name = ExcelHeaderEnum.TOTAL_ORGANIZATION_CURRENT_PERIOD_ALL_ACCUMULATED_SALES_REVENUE, columnIndex = 5, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String currentPeriodAllAccumulatedSales;

    /**
     * The arguments come in the caller's order, which is not the column order: the fixed ratio is
     * passed second but sits in column 2, the current VAT amount is passed third but sits in column 1.
     */
    public WithholdingParamDto(String preLevyRateCalculation,
                               String fixedRatioValue,
                               String currentPeriodVatAmount,
                               String previousPeriodAllAccumulatedSales,
                               String currentPeriodSales,
                               String currentPeriodAllAccumulatedSales) {
        // Assignment goes by name, so fixedRatioValue (the second argument) lands in column 2 and
        // currentPeriodVatAmount (the third argument) lands in column 1. A caller who passes the
        // values in column order would swap these two amounts without any compile error.
        this.preLevyRateCalculation = preLevyRateCalculation;
        this.fixedRatioValue = fixedRatioValue;
        this.currentPeriodVatAmount = currentPeriodVatAmount;
        // The last three arguments do match their columns 3 to 5, and these are the columns a
        // fixed-ratio levy hides.
        this.previousPeriodAllAccumulatedSales = previousPeriodAllAccumulatedSales;
        this.currentPeriodSales = currentPeriodSales;
        this.currentPeriodAllAccumulatedSales = currentPeriodAllAccumulatedSales;
    }

    public String getPreLevyRateCalculation() {
        return preLevyRateCalculation;
    }

    /**
     * Returns column 1, which is the value passed as the third constructor argument.
     */
    public String getCurrentPeriodVatAmount() {
        return currentPeriodVatAmount;
    }

    public String getFixedRatioValue() {
        return fixedRatioValue;
    }

    public String getPreviousPeriodAllAccumulatedSales() {
        return previousPeriodAllAccumulatedSales;
    }

    public String getCurrentPeriodSales() {
        return currentPeriodSales;
    }

    public String getCurrentPeriodAllAccumulatedSales() {
        return currentPeriodAllAccumulatedSales;
    }
}
