/*
 * One write-off record row of the input account-invoice comparison export, with voucher columns 0
 * to 7 and invoice columns 8 to 16. Its voucher fields are named vouchercode, voucherrow and
 * voucherdate, and its invoice date is originaltime. The output-side rows use kjpzh, pzhh,
 * pzjzdate and invoicedate instead, so field names cannot be shared between the two sides.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 导出：进项账票比对结果中本期已收票、本期已入账的核销记录一行（分录 entryentity）。
 * 字段名即分录列名去掉分录后缀（TcvatWfRecordService.getExportData 按字段名加后缀取值），index 定列序。
 */
public class InAccInvCompareEntryExportDto extends BaseRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ExcelProperty(value = {"记账凭证编号"}, index = 0)
    private String vouchercode;

    @ExcelProperty(value = {"记账凭证行号"}, index = 1)
    private String voucherrow;

    @ExcelProperty(value = {"会计期间"}, index = 2)
    private String accperiod;

    @ExcelProperty(value = {"记账凭证日期"}, index = 3)
    private String voucherdate;

    @ExcelProperty(value = {"科目编码"}, index = 4)
    private String subbillno;

    @ExcelProperty(value = {"科目"}, index = 5)
    private String balance;

    @ExcelProperty(value = {"记账额"}, index = 6)
    private BigDecimal je;

    /**
     * Here nowriteoff is the voucher's write-off tax for this pass. In the invoice and voucher
     * rows of this package, the same name holds the amount not yet written off, so only the header
     * tells them apart.
     */
    @ExcelProperty(value = {"本次核销税额（凭证）"}, index = 7)
    private BigDecimal nowriteoff;

    @ExcelProperty(value = {"发票代码"}, index = 8)
    private String invoicecode;

    @ExcelProperty(value = {"发票号码"}, index = 9)
    private String invoiceno;

    @ExcelProperty(value = {"开票日期"}, index = 10)
    private String originaltime;

    @ExcelProperty(value = {"发票信息"}, index = 11)
    private String invoiceinfo;

    @ExcelProperty(value = {"认证状态"}, index = 12)
    private String authenticateflag;

    @ExcelProperty(value = {"销方名称"}, index = 13)
    private String salername;

    @ExcelProperty(value = {"金额"}, index = 14)
    private BigDecimal invoiceamount;

    @ExcelProperty(value = {"税额"}, index = 15)
    private BigDecimal taxamount;

    @ExcelProperty(value = {"本次核销税额（发票）"}, index = 16)
    private BigDecimal curwfdata;
}
