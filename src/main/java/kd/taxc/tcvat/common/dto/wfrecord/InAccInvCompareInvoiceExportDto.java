/*
 * One invoice row of the input comparison export, with nine columns from the invoice code to the
 * tax not yet written off. The columns are the invoice part of InAccInvCompareEntryExportDto
 * without its final write-off column, shifted to start at 0. For example, invoicecode is column 8
 * there and column 0 here.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 导出：进项账票比对结果中本期已收票、本期未入账的发票一行（分录 entryentity2）。
 * 字段名即分录列名去掉分录后缀（TcvatWfRecordService.getExportData 按字段名加后缀取值），index 定列序。
 */
public class InAccInvCompareInvoiceExportDto extends BaseRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ExcelProperty(value = {"发票代码"}, index = 0)
    private String invoicecode;

    @ExcelProperty(value = {"发票号码"}, index = 1)
    private String invoiceno;

    @ExcelProperty(value = {"开票日期"}, index = 2)
    private String originaltime;

    @ExcelProperty(value = {"发票信息"}, index = 3)
    private String invoiceinfo;

    @ExcelProperty(value = {"认证状态"}, index = 4)
    private String authenticateflag;

    @ExcelProperty(value = {"销方名称"}, index = 5)
    private String salername;

    @ExcelProperty(value = {"金额"}, index = 6)
    private BigDecimal invoiceamount;

    @ExcelProperty(value = {"税额"}, index = 7)
    private BigDecimal taxamount;

    @ExcelProperty(value = {"未核销税额"}, index = 8)
    private BigDecimal nowriteoff;
}
