/*
 * One row of the secondary organisation allocation sheet, and a node in a tree of such rows.
 * Columns 0 to 2 identify the organisation and its level; the four business kinds follow as
 * revenue, ratio and tax triples, kind k in columns 3+3k to 5+3k, so service (k = 2) fills 9 to
 * 11. id and parentId link a row to its parent by organisation id, and the childData list, marked
 * @Child, holds the rows placed under it. Column values are fixed at construction; only the child
 * list changes afterwards.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.taxc.tcvat.common.annotation.Child;
import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 二级机构税额分摊（一般货物和应税服务）的一行；下级机构行挂在childData下，导出时成组折叠
 */
public class SencondaryBranchAllocationDto implements Serializable {

    /**
     * Explicit serialization version; serializing a row also serializes its whole child list,
     * since ArrayList and this class are both Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 层级
     */
    @ExcelProperty(name = ExcelHeaderEnum.HIERARCHY, columnIndex = 0)
    private String hierarchy;
    /**
     * 组织编码
     */
    @ExcelProperty(name = ExcelHeaderEnum.ORGANIZATION_CODE, columnIndex = 1)
    private String orgCode;
    /**
     * 纳税人名称
     */
    @ExcelProperty(name = ExcelHeaderEnum.TAXPAYER_NAME, columnIndex = 2)
    private String taxpayerName;
    /**
     * 一般货物及劳务-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_SALES_REVENUE, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalSalesRevenue;
    /**
     * 一般货物及劳务-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_ALLOCATION_RATIO, columnIndex = 4, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalAllocationRatio;
    /**
     * 一般货物及劳务-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_ALLOCATION_TAX, columnIndex = 5, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalAllocationTax;
    /**
     * 一般货物及劳务即征即退-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_SALES_REVENUE, columnIndex = 6, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalImmediateReturnSalesRevenue;
    /**
     * 一般货物及劳务即征即退-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_ALLOCATION_RATIO, columnIndex = 7, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalImmediateReturnAllocationRatio;
    /**
     * 一般货物及劳务即征即退-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_ALLOCATION_TAX, columnIndex = 8, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalImmediateReturnAllocationTax;
    /**
     * 应税服务-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_SALES_REVENUE, columnIndex = 9, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceSalesRevenue;
    /**
     * 应税服务-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_ALLOCATION_RATIO, columnIndex = 10, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceAllocationRatio;
    /**
     * 应税服务-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_ALLOCATION_TAX, columnIndex = 11, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceAllocationTax;
    /**
     * 应税服务即征即退-销售收入
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_IMMEDIATE_RETURN_SALES_REVENUE, columnIndex = 12, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceImmediateReturnSalesRevenue;
    /**
     * 应税服务即征即退-分配比例
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_IMMEDIATE_RETURN_ALLOCATION_RATIO, columnIndex = 13, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceImmediateReturnAllocationRatio;
    /**
     * 应税服务即征即退-分配税额
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_IMMEDIATE_RETURN_ALLOCATION_TAX, columnIndex = 14, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceImmediateReturnAllocationTax;
    /**
     * 本行的机构id（下级行的parentId指向它）；not exported
     */
    private Long id;
    /**
     * 上级机构id，0表示无上级；not exported
     */
    private Long parentId;
    /**
     * 下级机构行，written right below this row and grouped; never null
     */
    @Child
    private List<SencondaryBranchAllocationDto> childData = new ArrayList<>(8);

    /**
     * The first fifteen arguments follow column order 0 to 14 and arrive as finished text; id and
     * parentId only build the tree and are not exported.
     */
    public SencondaryBranchAllocationDto(String hierarchy,
                                         String orgCode,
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
                                         String serviceImmediateReturnAllocationTax,
                                         Long id,
                                         Long parentId) {
        // Hierarchy, code and name carry no alignment, unlike the twelve right-aligned amount
        // columns after them.
        this.hierarchy = hierarchy;
        this.orgCode = orgCode;
        this.taxpayerName = taxpayerName;
        // General goods and labour, columns 3 to 5.
        this.generalSalesRevenue = generalSalesRevenue;
        this.generalAllocationRatio = generalAllocationRatio;
        this.generalAllocationTax = generalAllocationTax;
        // General goods immediate refund, columns 6 to 8.
        this.generalImmediateReturnSalesRevenue = generalImmediateReturnSalesRevenue;
        this.generalImmediateReturnAllocationRatio = generalImmediateReturnAllocationRatio;
        this.generalImmediateReturnAllocationTax = generalImmediateReturnAllocationTax;
        // Service, columns 9 to 11.
        this.serviceSalesRevenue = serviceSalesRevenue;
        this.serviceAllocationRatio = serviceAllocationRatio;
        this.serviceAllocationTax = serviceAllocationTax;
        // Service immediate refund, columns 12 to 14; every amount sits one column further right
        // than in HoBranchAllocatedListDto, which has no hierarchy column.
        this.serviceImmediateReturnSalesRevenue = serviceImmediateReturnSalesRevenue;
        this.serviceImmediateReturnAllocationRatio = serviceImmediateReturnAllocationRatio;
        this.serviceImmediateReturnAllocationTax = serviceImmediateReturnAllocationTax;
        // Tree keys with no check made, so either may be null.
        this.id = id;
        this.parentId = parentId;
    }

    /**
     * Getters follow column order; only childData can change after construction.
     */
    public String getHierarchy() {
        return hierarchy;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public String getTaxpayerName() {
        return taxpayerName;
    }

    /**
     * Amounts and ratios come back as text, exactly as passed; adding them over child rows to
     * compare with a parent's total means parsing each one first.
     */
    public String getGeneralSalesRevenue() {
        return generalSalesRevenue;
    }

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

    public String getServiceImmediateReturnAllocationTax() {
        // Last exported column, 14; id, parentId and childData have no ExcelProperty and so never
        // appear as columns.
        return serviceImmediateReturnAllocationTax;
    }

    /**
     * A Long, so comparing a child's parentId with a parent's id must use equals: == compares
     * references and fails for values outside the cached range of -128 to 127.
     */
    public Long getId() {
        return id;
    }

    /**
     * May be null, since the constructor accepts any Long.
     */
    public Long getParentId() {
        return parentId;
    }

    /**
     * The live list, not a copy: rows added to it become children of this row, and it is the very
     * list object the setter stored.
     */
    public List<SencondaryBranchAllocationDto> getChildData() {
        return childData;
    }

    /**
     * A null list is stored as an empty one, because the export reads the children of every row.
     */
    public void setChildData(List<SencondaryBranchAllocationDto> childData) {
        // A list passed in is kept as is, not copied, so later changes made through the caller's
        // reference show up here; the null replacement starts at capacity 0 and still grows if
        // children are added.
        this.childData = childData == null ? new ArrayList<>(0) : childData;
    }
}
