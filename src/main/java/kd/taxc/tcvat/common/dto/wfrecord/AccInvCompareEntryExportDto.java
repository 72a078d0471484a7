/*
 * Describes one row of the write-off record export for the output account-invoice comparison.
 * Voucher columns 0 to 8 are followed by invoice columns 9 to 19, and each field is annotated with
 * its header and column index for the bdtaxr ExcelProperty. The fields are private with no
 * constructor arguments, getters or setters, so they can only be written and read reflectively.
 * Renaming a field therefore breaks its match with the entry column.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 导出：销项账票比对结果的核销记录一行（本期/往期开票、本期/往期确认收入的分录 entryentity、entryentity1、entryentity2）。
 * 字段名即分录列名去掉分录后缀（TcvatWfRecordService.getExportData 按字段名加后缀取值），index 定列序。
 */
public class AccInvCompareEntryExportDto extends BaseRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ExcelProperty(value = {"记账凭证编号"}, index = 0)
    private String kjpzh;

    @ExcelProperty(value = {"记账凭证行号"}, index = 1)
    private String pzhh;

    @ExcelProperty(value = {"会计期间"}, index = 2)
    private String accperiod;

    @ExcelProperty(value = {"记账凭证日期"}, index = 3)
    private String pzjzdate;

    @ExcelProperty(value = {"摘要"}, index = 4)
    private String summary;

    @ExcelProperty(value = {"科目"}, index = 5)
    private String balance;

    @ExcelProperty(value = {"核销匹配"}, index = 6)
    private String verifymatch;

    /**
     * The voucher amount je (column 7) and its write-off nowriteoff (column 8) are kept as
     * BigDecimal. The invoice-side write-off of the same pairing is curwfdata in column 19.
     */
    @ExcelProperty(value = {"记账金额"}, index = 7)
    private BigDecimal je;

    @ExcelProperty(value = {"本次核销金额（凭证）"}, index = 8)
    private BigDecimal nowriteoff;

    @ExcelProperty(value = {"发票代码"}, index = 9)
    private String invoicecode;

    @ExcelProperty(value = {"发票号码"}, index = 10)
    private String invoiceno;

    @ExcelProperty(value = {"开票日期"}, index = 11)
    private String invoicedate;

    @ExcelProperty(value = {"发票种类"}, index = 12)
    private String invoicetype;

    @ExcelProperty(value = {"发票状态"}, index = 13)
    private String invoicestatus;

    @ExcelProperty(value = {"购方名称"}, index = 14)
    private String buyername;

    @ExcelProperty(value = {"商品名称"}, index = 15)
    private String goodsname;

    @ExcelProperty(value = {"发票金额"}, index = 16)
    private BigDecimal invoiceamount;

    @ExcelProperty(value = {"税率"}, index = 17)
    private BigDecimal taxrate;

    @ExcelProperty(value = {"发票税额"}, index = 18)
    private BigDecimal taxamount;

    @ExcelProperty(value = {"本次核销金额（发票）"}, index = 19)
    private BigDecimal curwfdata;
}
