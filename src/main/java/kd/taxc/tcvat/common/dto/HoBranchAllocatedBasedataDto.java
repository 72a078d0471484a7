/*
 * Carries a totals row of the head office and branch allocation export as four text amounts. Each
 * field's ExcelProperty gives its header, its column from 0 to 3 and right alignment, so the row
 * is laid out from the annotations rather than from field order. Values are set once in the
 * constructor and only read afterwards through the getters, since the class has no setters.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 总分机构分配税额合计行（一般货物及劳务、应税服务，各含即征即退）
 */
public class HoBranchAllocatedBasedataDto implements Serializable {

    /**
     * Explicit serialization version, so a serialized row stays readable after compatible field
     * changes; change it only to make older serialized forms fail.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 一般货物及劳务税额合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_TAX_TOTAL, columnIndex = 0, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalGoodsTaxTotal;
    /**
     * 一般货物及劳务即征即退税额合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_TOTAL, columnIndex = 1, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalGoodsImmediateReturnTotal;
    /**
     * 应税服务税额合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_TAX_TOTAL, columnIndex = 2, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceTaxTotal;
    /**
     * 应税服务即征即退税额合计
     */
    @ExcelProperty(name = ExcelHeaderEnum.SERVICE_IMMEDIATE_RETURN_TOTAL, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String serviceImmediateReturnTotal;

    /**
     * Argument order equals column order 0 to 3; all amounts arrive as finished text.
     */
    public HoBranchAllocatedBasedataDto(String generalGoodsTaxTotal,
                                        String generalGoodsImmediateReturnTotal,
                                        String serviceTaxTotal,
                                        String serviceImmediateReturnTotal) {
        // No null check or conversion: a null amount stays null and is returned as such by its
        // getter.
        this.generalGoodsTaxTotal = generalGoodsTaxTotal;
        this.generalGoodsImmediateReturnTotal = generalGoodsImmediateReturnTotal;
        this.serviceTaxTotal = serviceTaxTotal;
        this.serviceImmediateReturnTotal = serviceImmediateReturnTotal;
    }

    public String getGeneralGoodsTaxTotal() {
        return generalGoodsTaxTotal;
    }

    public String getGeneralGoodsImmediateReturnTotal() {
        return generalGoodsImmediateReturnTotal;
    }

    public String getServiceTaxTotal() {
        return serviceTaxTotal;
    }

    public String getServiceImmediateReturnTotal() {
        return serviceImmediateReturnTotal;
    }
}
