/*
 * Holds the totals row of the tax allocation overview sheet as four amounts that are already
 * formatted as text, one for each of columns 0 to 3. Each field is tagged through ExcelProperty
 * with its header, its column and a right alignment. A caller builds the row once with the
 * constructor, and the getters only read, so the values are fixed after construction.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 税额分配总览表的合计行
 */
public class VatTaxAssignAprBasedataDto implements Serializable {

    /**
     * An explicit version id means serialization compatibility depends on this value, not on one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 分配销售收入合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.ALLOCATION_SALES_REVENUE_TOTAL, columnIndex = 0, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String allocationSalesRevenueTotal;
    /**
     * 应补退税额合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.TAX_REFUND_TOTAL, columnIndex = 1, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String taxRefundTotal;
    /**
     * 进项实际抵扣税额合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.INPUT_TAX_DEDUCTION_TOTAL, columnIndex = 2, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String inputTaxDeductionTotal;
    /**
     * 减征税额合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.REDUCTION_TAX_TOTAL, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String reductionTaxTotal;

    /**
     * Argument order equals column order 0 to 3; all amounts arrive as finished text.
     */
    public VatTaxAssignAprBasedataDto(String allocationSalesRevenueTotal,
                                      String taxRefundTotal,
                                      String inputTaxDeductionTotal,
                                      String reductionTaxTotal) {
        // No check is made for null or empty text, so whatever is passed is exactly what the
        // getters return.
        this.allocationSalesRevenueTotal = allocationSalesRevenueTotal;
        this.taxRefundTotal = taxRefundTotal;
        this.inputTaxDeductionTotal = inputTaxDeductionTotal;
        this.reductionTaxTotal = reductionTaxTotal;
    }

    public String getAllocationSalesRevenueTotal() {
        return allocationSalesRevenueTotal;
    }

    public String getTaxRefundTotal() {
        return taxRefundTotal;
    }

    public String getInputTaxDeductionTotal() {
        return inputTaxDeductionTotal;
    }

    public String getReductionTaxTotal() {
        return reductionTaxTotal;
    }
}
