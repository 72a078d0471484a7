/*
 * Carries one detail row of the tax allocation overview sheet. Three text columns identify the
 * row: category, collection method and the immediate refund flag. Six right-aligned amount columns
 * follow, all already formatted as text. The constructor fixes every value and the getters only
 * read, so an instance cannot change once built. The column positions come from the columnIndex of
 * each ExcelProperty, and these must stay in step with the constructor's argument order.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 税额分配总览表的明细行（按类别、征收方式、即征即退）
 */
public class VatTaxAssignAprListDto implements Serializable {

    /**
     * An explicit version id means serialization compatibility depends on this value, not on one
     * computed from the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 类别
     */
    @ExcelProperty(name = ExcelHeaderEnum.CATEGORY, columnIndex = 0)
    private String category;
    /**
     * 征收方式
     */
    @ExcelProperty(name = ExcelHeaderEnum.COLLECTION_METHOD, columnIndex = 1)
    private String collectionMethod;
    /**
     * 即征即退
     */
    @ExcelProperty(name = ExcelHeaderEnum.IMMEDIATE_RETURN, columnIndex = 2)
    private String immediateReturn;
    /**
     * 销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.SALES_REVENUE, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String salesRevenue;
    /**
     * 销项税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.OUTPUT_TAX_AMOUNT, columnIndex = 4, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String outputTaxAmount;
    /**
     * 进项实际抵扣税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.INPUT_TAX_DEDUCTION_AMOUNT, columnIndex = 5, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String inputTaxDeductionAmount;
    /**
     * 应纳税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.TAX_AMOUNT, columnIndex = 6, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String taxAmount;
    /**
     * 减征税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.REDUCTION_TAX_AMOUNT, columnIndex = 7, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String reductionTaxAmount;
    /**
     * 应补退税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.TAX_REFUND_AMOUNT, columnIndex = 8, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String taxRefundAmount;

    /**
     * Argument order equals column order 0 to 8. Columns 4 to 8 (销项税额 to 应补退税额) are the
     * ones the caller may hide.
     */
    public VatTaxAssignAprListDto(String category,
                                  String collectionMethod,
                                  String immediateReturn,
                                  String salesRevenue,
                                  String outputTaxAmount,
                                  String inputTaxDeductionAmount,
                                  String taxAmount,
                                  String reductionTaxAmount,
                                  String taxRefundAmount) {
        // Each argument goes to the field of the matching column. All nine are Strings, so
        // swapping two arguments still compiles and silently moves a value into another column.
        // For example, passing taxAmount fifth puts it under 销项税额 in column 4.
        this.category = category;
        this.collectionMethod = collectionMethod;
        this.immediateReturn = immediateReturn;
        // Every field from salesRevenue (column 3) onward is annotated with right alignment, while
        // the first three text columns keep the annotation's default.
        this.salesRevenue = salesRevenue;
        this.outputTaxAmount = outputTaxAmount;
        this.inputTaxDeductionAmount = inputTaxDeductionAmount;
        this.taxAmount = taxAmount;
        this.reductionTaxAmount = reductionTaxAmount;
        this.taxRefundAmount = taxRefundAmount;
    }

    public String getCategory() {
        return category;
    }

    public String getCollectionMethod() {
        return collectionMethod;
    }

    public String getImmediateReturn() {
        return immediateReturn;
    }

    public String getSalesRevenue() {
        return salesRevenue;
    }

    /**
     * Hiding columns 4 to 8 happens outside this class, so this value is still held and returned
     * even when its column is not shown.
     */
    public String getOutputTaxAmount() {
        return outputTaxAmount;
    }

    public String getInputTaxDeductionAmount() {
        return inputTaxDeductionAmount;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public String getReductionTaxAmount() {
        return reductionTaxAmount;
    }

    public String getTaxRefundAmount() {
        return taxRefundAmount;
    }
}
