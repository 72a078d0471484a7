/*
 * A row of three right-aligned text columns for the secondary organisation ratio block:
 * general-method tax payable in column 0, taxable sales in column 1 and the ratio in column 2.
 * Built once by the constructor and read through the getters only.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 税额分摊表的二级机构分配比例行
 */
public class SecondaryBranchAllocationRatioDto implements Serializable {

    /**
     * Explicit serialization version; all three fields are Strings.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 一般计税方法应纳税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_TAX_METHOD_TAX_AMOUNT, columnIndex = 0, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalTaxMethodTaxAmount;
    /**
     * 一般计税方法应税销售额
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_TAX_METHOD_SALES_REVENUE, columnIndex = 1, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalTaxMethodSalesRevenue;
    /**
     * 二级机构分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.SECONDARY_ORGANIZATION_ALLOCATION_RATIO, columnIndex = 2, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String secondaryAllocationRatio;

    /**
     * Argument order equals column order 0 to 2; the values arrive as finished text.
     */
    public SecondaryBranchAllocationRatioDto(String generalTaxMethodTaxAmount,
                                             String generalTaxMethodSalesRevenue,
                                             String secondaryAllocationRatio) {
        // Stored as given: nothing here ties the ratio to the two amounts, so the caller has to
        // keep the three consistent.
        this.generalTaxMethodTaxAmount = generalTaxMethodTaxAmount;
        this.generalTaxMethodSalesRevenue = generalTaxMethodSalesRevenue;
        this.secondaryAllocationRatio = secondaryAllocationRatio;
    }

    public String getGeneralTaxMethodTaxAmount() {
        return generalTaxMethodTaxAmount;
    }

    public String getGeneralTaxMethodSalesRevenue() {
        return generalTaxMethodSalesRevenue;
    }

    /**
     * The ratio text as passed in, unparsed.
     */
    public String getSecondaryAllocationRatio() {
        return secondaryAllocationRatio;
    }
}
