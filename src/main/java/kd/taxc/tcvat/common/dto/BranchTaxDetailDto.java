/*
 * Row bean for an eight-column spreadsheet of branch tax figures. Each String field is bound by
 * @ExcelProperty to an ExcelHeaderEnum header and to a column index from 0 to 7. A caller fills
 * every field at once through the constructor; the getters and setters then read or replace single
 * cells. Columns 3 to 7 are right-aligned, and columns 0 to 2 keep the annotation's default
 * alignment. Amounts and rates are kept as text, so no parsing, rounding or totaling happens here.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 分支机构税费信息（仅总机构可见）
 */
public class BranchTaxDetailDto implements Serializable {
    /**
     * A fixed serialVersionUID keeps the class's serialization identity stable when members are
     * added or changed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 组织代码
     */
    @ExcelProperty(name = ExcelHeaderEnum.ORGANIZATION_CODE, columnIndex = 0)
    private String orgCode;
    /**
     * 纳税人名称
     */
    @ExcelProperty(name = ExcelHeaderEnum.TAXPAYER_NAME, columnIndex = 1)
    private String taxpayerName;
    /**
     * 申报方式
     */
    @ExcelProperty(name = ExcelHeaderEnum.DECLARATION_METHOD, columnIndex = 2)
    private String declareMode;
    /**
     * 产生申报表
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERATE_DECLARATION_TABLE, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generateDeclareTable;
    /**
     * 本期应税销售收入（本期）
     */
    @ExcelProperty(name = ExcelHeaderEnum.CURRENT_PERIOD_SALES_REVENUE, columnIndex = 4, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String currentSalesAmount;
    /**
     * 本期应税销售收入（累计）
     */
    @ExcelProperty(name = ExcelHeaderEnum.ALL_ACCUMULATED_SALES_REVENUE, columnIndex = 5, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String cumulativeSalesAmount;
    /**
     * 预提税率
     */
    @ExcelProperty(name = ExcelHeaderEnum.PRE_TAX_RATE, columnIndex = 6, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String pretaxRatio;
    /**
     * 预提税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.PRE_TAX_AMOUNT, columnIndex = 7, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String pretaxAmount;

    /**
     * Parameters follow column order 0 to 7. All of them are String, so swapping two arguments
     * still compiles but writes values into the wrong columns; for example, passing pretaxAmount
     * before pretaxRatio puts the amount under the rate header.
     */
    public BranchTaxDetailDto(String orgCode,
            String taxpayerName,
            String declareMode,
            String generateDeclareTable,
            String currentSalesAmount,
            String cumulativeSalesAmount,
            String pretaxRatio,
            String pretaxAmount
    ) {
        // Values are stored exactly as given, null included, with no check or trimming.
        this.orgCode = orgCode;
        this.taxpayerName = taxpayerName;
        this.declareMode = declareMode;
        this.generateDeclareTable = generateDeclareTable;
        this.currentSalesAmount = currentSalesAmount;
        this.cumulativeSalesAmount = cumulativeSalesAmount;
        this.pretaxRatio = pretaxRatio;
        this.pretaxAmount = pretaxAmount;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getTaxpayerName() {
        return taxpayerName;
    }

    public void setTaxpayerName(String taxpayerName) {
        this.taxpayerName = taxpayerName;
    }

    public String getDeclareMode() {
        return declareMode;
    }

    public void setDeclareMode(String declareMode) {
        this.declareMode = declareMode;
    }

    public String getGenerateDeclareTable() {
        return generateDeclareTable;
    }

    public void setGenerateDeclareTable(String generateDeclareTable) {
        this.generateDeclareTable = generateDeclareTable;
    }

    public String getCurrentSalesAmount() {
        return currentSalesAmount;
    }

    public void setCurrentSalesAmount(String currentSalesAmount) {
        this.currentSalesAmount = currentSalesAmount;
    }

    public String getCumulativeSalesAmount() {
        return cumulativeSalesAmount;
    }

    public void setCumulativeSalesAmount(String cumulativeSalesAmount) {
        this.cumulativeSalesAmount = cumulativeSalesAmount;
    }

    /**
     * Returns the rate text for column 6 as stored; no percent formatting is applied here.
     */
    public String getPretaxRatio() {
        return pretaxRatio;
    }

    public void setPretaxRatio(String pretaxRatio) {
        this.pretaxRatio = pretaxRatio;
    }

    public String getPretaxAmount() {
        return pretaxAmount;
    }

    public void setPretaxAmount(String pretaxAmount) {
        this.pretaxAmount = pretaxAmount;
    }
}
