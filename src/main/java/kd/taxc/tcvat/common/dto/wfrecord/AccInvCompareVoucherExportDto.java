/*
 * One voucher row of the output comparison export, with eight columns from the voucher number to
 * the amount not written off. It has subbillno, the account code, which the write-off record row
 * lacks, and it has no accperiod or summary. The two voucher layouts are therefore not
 * interchangeable.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 导出：销项账票比对结果中本期未开票、本期确认收入的凭证一行（分录 entryentity3）。
 * 字段名即分录列名去掉分录后缀（TcvatWfRecordService.getExportData 按字段名加后缀取值），index 定列序。
 */
public class AccInvCompareVoucherExportDto extends BaseRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ExcelProperty(value = {"记账凭证编号"}, index = 0)
    private String kjpzh;

    @ExcelProperty(value = {"记账凭证行号"}, index = 1)
    private String pzhh;

    @ExcelProperty(value = {"记账凭证日期"}, index = 2)
    private String pzjzdate;

    @ExcelProperty(value = {"科目编码"}, index = 3)
    private String subbillno;

    @ExcelProperty(value = {"科目"}, index = 4)
    private String balance;

    @ExcelProperty(value = {"核销匹配"}, index = 5)
    private String verifymatch;

    @ExcelProperty(value = {"记账金额"}, index = 6)
    private BigDecimal je;

    @ExcelProperty(value = {"未核销金额"}, index = 7)
    private BigDecimal nowriteoff;
}
