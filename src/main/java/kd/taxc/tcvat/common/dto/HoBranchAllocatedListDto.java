/*
 * One detail row of the head office and branch allocation export: an organisation followed by four
 * business kinds, each with sales revenue, allocation ratio and allocated tax. Columns are fixed
 * by the ExcelProperty indexes, so kind k (0 general, 1 general immediate refund, 2 service, 3
 * service immediate refund) sits in columns 2+3k to 4+3k; for service immediate refund that is 11
 * to 13. The row is built once through the constructor and read through the getters only.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 总分机构税额分配明细行：分支机构的组织编码、纳税人名称，及四类业务的销售收入、分配比例、分配税额
 */
public class HoBranchAllocatedListDto implements Serializable {

    /**
     * Explicit serialization version; every field is a String, so the row serializes with no
     * custom handling.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 组织编码
     */
    @ExcelProperty(name = ExcelHeaderEnum.ORGANIZATION_CODE, columnIndex = 0)
    private String orgCode;
    /**
     * 纳税人名称
     */
    @ExcelProperty(name = ExcelHeaderEnum.TAXPAYER_NAME, columnIndex = 1)
    private String taxpayerName;
    /**
     * 一般货物及劳务-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_SALES_REVENUE, columnIndex = 2, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalSalesRevenue;
    /**
     * 一般货物及劳务-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_ALLOCATION_RATIO, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalAllocationRatio;
    /**
     * 一般货物及劳务-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_ALLOCATION_TAX, columnIndex = 4, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalAllocationTax;
    /**
     * 一般货物及劳务即征即退-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_SALES_REVENUE, columnIndex = 5, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalImmediateReturnSalesRevenue;
    /**
     * 一般货物及劳务即征即退-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_ALLOCATION_RATIO, columnIndex = 6, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalImmediateReturnAllocationRatio;
    /**
     * 一般货物及劳务即征即退-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_ALLOCATION_TAX, columnIndex = 7, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalImmediateReturnAllocationTax;
    /**
     * 应税服务-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_SALES_REVENUE, columnIndex = 8, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceSalesRevenue;
    /**
     * 应税服务-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_ALLOCATION_RATIO, columnIndex = 9, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceAllocationRatio;
    /**
     * 应税服务-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_ALLOCATION_TAX, columnIndex = 10, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceAllocationTax;
    /**
     * 应税服务即征即退-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_IMMEDIATE_RETURN_SALES_REVENUE, columnIndex = 11, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceImmediateReturnSalesRevenue;
    /**
     * 应税服务即征即退-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_IMMEDIATE_RETURN_ALLOCATION_RATIO, columnIndex = 12, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceImmediateReturnAllocationRatio;
    /**
     * 应税服务即征即退-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_IMMEDIATE_RETURN_ALLOCATION_TAX, columnIndex = 13, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceImmediateReturnAllocationTax;

    /**
     * Argument order equals column order 0 to 13. All fourteen are Strings, so a swap compiles and
     * puts values in the wrong columns. Ratios and amounts arrive as finished text.
     */
    public HoBranchAllocatedListDto(String orgCode,
                                    String taxpayerName,
                                    String generalSalesRevenue,
                                    String generalAllocationRatio,
                                    String generalAllocationTax,
                                    String generalImmediateReturnSalesRevenue,
                                    String generalImmediateReturnAllocationRatio,
                                    String generalImmediateReturnAllocationTax,
                                    String serviceSalesRevenue,
                                    String serviceAllocationRatio,
                                    String serviceAllocationTax,
                                    String serviceImmediateReturnSalesRevenue,
                                    String serviceImmediateReturnAllocationRatio,
                                    String serviceImmediateReturnAllocationTax) {
        // Identity columns 0 and 1 set no horizontalAlignment, so they take the annotation's
        // default, while all twelve amount columns are right aligned.
        this.orgCode = orgCode;
        this.taxpayerName = taxpayerName;
        // General goods and labour triple, columns 2 to 4, in the order revenue, ratio, tax.
        this.generalSalesRevenue = generalSalesRevenue;
        this.generalAllocationRatio = generalAllocationRatio;
        this.generalAllocationTax = generalAllocationTax;
        // General goods immediate refund triple, columns 5 to 7, in the same revenue, ratio, tax
        // order.
        this.generalImmediateReturnSalesRevenue = generalImmediateReturnSalesRevenue;
        this.generalImmediateReturnAllocationRatio = generalImmediateReturnAllocationRatio;
        this.generalImmediateReturnAllocationTax = generalImmediateReturnAllocationTax;
        // Service triple, columns 8 to 10.
        this.serviceSalesRevenue = serviceSalesRevenue;
        this.serviceAllocationRatio = serviceAllocationRatio;
        this.serviceAllocationTax = serviceAllocationTax;
        // Service immediate refund triple, columns 11 to 13; this is the last assignment, so each
        // column from 0 to 13 is filled from exactly one argument.
        this.serviceImmediateReturnSalesRevenue = serviceImmediateReturnSalesRevenue;
        this.serviceImmediateReturnAllocationRatio = serviceImmediateReturnAllocationRatio;
        this.serviceImmediateReturnAllocationTax = serviceImmediateReturnAllocationTax;
    }

    /**
     * Getters follow column order; with no setters, a row cannot change once it is built.
     */
    public String getOrgCode() {
        return orgCode;
    }

    public String getTaxpayerName() {
        return taxpayerName;
    }

    /**
     * Returned as text; adding amounts over several branches means parsing each one first, for
     * example with new BigDecimal(value), because + on two Strings joins them instead of adding.
     */
    public String getGeneralSalesRevenue() {
        return generalSalesRevenue;
    }

    /**
     * The ratio comes back exactly as it was passed in; nothing here scales, rounds or formats it.
     */
    public String getGeneralAllocationRatio() {
        return generalAllocationRatio;
    }

    public String getGeneralAllocationTax() {
        return generalAllocationTax;
    }

    public String getGeneralImmediateReturnSalesRevenue() {
        return generalImmediateReturnSalesRevenue;
    }

    public String getGeneralImmediateReturnAllocationRatio() {
        return generalImmediateReturnAllocationRatio;
    }

    public String getGeneralImmediateReturnAllocationTax() {
        return generalImmediateReturnAllocationTax;
    }

    public String getServiceSalesRevenue() {
        return serviceSalesRevenue;
    }

    public String getServiceAllocationRatio() {
        return serviceAllocationRatio;
    }

    public String getServiceAllocationTax() {
        return serviceAllocationTax;
    }

    public String getServiceImmediateReturnSalesRevenue() {
        return serviceImmediateReturnSalesRevenue;
    }

    public String getServiceImmediateReturnAllocationRatio() {
        return serviceImmediateReturnAllocationRatio;
    }

    /**
     * Last exported column, 13; a null passed for it comes back as null.
     */
    public String getServiceImmediateReturnAllocationTax() {
        return serviceImmediateReturnAllocationTax;
    }
}
