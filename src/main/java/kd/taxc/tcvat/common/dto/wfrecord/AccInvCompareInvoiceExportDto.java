/*
 * One invoice row of the output comparison export, with eleven columns from the invoice code to
 * the amount not yet written off. The field names repeat the invoice columns of
 * AccInvCompareEntryExportDto, but the indexes start at 0 here. The same field therefore sits in a
 * different column in each sheet, for example invoicecode is column 9 there and column 0 here.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 导出：销项账票比对结果中本期开票、本期未确认收入的发票一行（分录 entryentity4）。
 * 字段名即分录列名去掉分录后缀（TcvatWfRecordService.getExportData 按字段名加后缀取值），index 定列序。
 */
public class AccInvCompareInvoiceExportDto extends BaseRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ExcelProperty(value = {"发票代码"}, index = 0)
    private String invoicecode;

    @ExcelProperty(value = {"发票号码"}, index = 1)
    private String invoiceno;

    @ExcelProperty(value = {"开票日期"}, index = 2)
    private String invoicedate;

    @ExcelProperty(value = {"发票种类"}, index = 3)
    private String invoicetype;

    @ExcelProperty(value = {"发票状态"}, index = 4)
    private String invoicestatus;

    @ExcelProperty(value = {"购方名称"}, index = 5)
    private String buyername;

    @ExcelProperty(value = {"商品名称"}, index = 6)
    private String goodsname;

    @ExcelProperty(value = {"发票金额"}, index = 7)
    private BigDecimal invoiceamount;

    @ExcelProperty(value = {"税率"}, index = 8)
    private BigDecimal taxrate;

    @ExcelProperty(value = {"发票税额"}, index = 9)
    private BigDecimal taxamount;

    @ExcelProperty(value = {"未核销金额"}, index = 10)
    private BigDecimal nowriteoff;
}
