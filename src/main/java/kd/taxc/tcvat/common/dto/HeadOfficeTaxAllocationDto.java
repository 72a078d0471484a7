/*
 * Row bean for an eight-column spreadsheet of head-office tax allocation. A level column at index
 * 0 comes first, followed by organization code, taxpayer name, declaration method and four amount
 * columns, each bound by @ExcelProperty to an ExcelHeaderEnum header. All values are Strings,
 * filled through the constructor and read or replaced by plain accessors. Columns 4 to 7 are
 * right-aligned.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

public class HeadOfficeTaxAllocationDto implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps the class's serialization identity stable when members are
	 * added or changed.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 级次
	 */
	@ExcelProperty(name = ExcelHeaderEnum.LEVEL, columnIndex = 0)
	private String level;
	/**
	 * 组织代码
	 */
	@ExcelProperty(name = ExcelHeaderEnum.ORGANIZATION_CODE, columnIndex = 1)
	private String orgCode;
	/**
	 * 纳税人名称
	 */
	@ExcelProperty(name = ExcelHeaderEnum.TAXPAYER_NAME, columnIndex = 2)
	private String taxpayerName;
	/**
	 * 申报方式
	 */
	@ExcelProperty(name = ExcelHeaderEnum.DECLARATION_METHOD, columnIndex = 3)
	private String declareMode;
	/**
	 * 增值税一般计税销售额
	 */
	@ExcelProperty(name = ExcelHeaderEnum.GENERAL_TAX_SALES_REVENUE, columnIndex = 4, horizontalAlignment = HorizontalAlignment.RIGHT)
	private String generalTaxableSalesAmount;
	/**
	 * 一般计税分配额
	 */
	@ExcelProperty(name = ExcelHeaderEnum.GENERAL_TAX_ALLOCATION_AMOUNT, columnIndex = 5, horizontalAlignment = HorizontalAlignment.RIGHT)
	private String generalTaxAllocationAmount;
	/**
	 * 简易计税分配额
	 */
	@ExcelProperty(name = ExcelHeaderEnum.SIMPLE_TAX_AMOUNT, columnIndex = 6, horizontalAlignment = HorizontalAlignment.RIGHT)
	private String simpleTaxAmount;
	/**
	 * 总分配额
	 */
	@ExcelProperty(name = ExcelHeaderEnum.TOTAL_TAX_AMOUNT, columnIndex = 7, horizontalAlignment = HorizontalAlignment.RIGHT)
	private String totalTaxAmount;

	/**
	 * Arguments follow column order 0 to 7. orgCode is column 1 here, one place further right than
	 * in BranchTaxDetailDto, because level comes first.
	 */
	public HeadOfficeTaxAllocationDto(String level, String orgCode, String taxpayerName,
									  String declareMode,String generalTaxableSalesAmount,
									  String generalTaxAllocationAmount,
									  String simpleTaxAmount,
									  String totalTaxAmount) {
		// totalTaxAmount is stored as passed. Nothing here checks that it equals the general and
		// simple allocation amounts added together.
		this.level = level;
		this.orgCode = orgCode;
		this.taxpayerName = taxpayerName;
		this.declareMode = declareMode;
		this.generalTaxableSalesAmount = generalTaxableSalesAmount;
		this.generalTaxAllocationAmount = generalTaxAllocationAmount;
		this.simpleTaxAmount = simpleTaxAmount;
		this.totalTaxAmount = totalTaxAmount;
	}
	
	/**
	 * level is column 0 and is returned as given; no row ordering or indentation is derived from
	 * it.
	 */
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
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

	public String getGeneralTaxableSalesAmount() {
		return generalTaxableSalesAmount;
	}

	public void setGeneralTaxableSalesAmount(String generalTaxableSalesAmount) {
		this.generalTaxableSalesAmount = generalTaxableSalesAmount;
	}

	public String getGeneralTaxAllocationAmount() {
		return generalTaxAllocationAmount;
	}

	public void setGeneralTaxAllocationAmount(String generalTaxAllocationAmount) {
		this.generalTaxAllocationAmount = generalTaxAllocationAmount;
	}

	public String getSimpleTaxAmount() {
		return simpleTaxAmount;
	}

	public void setSimpleTaxAmount(String simpleTaxAmount) {
		this.simpleTaxAmount = simpleTaxAmount;
	}

	/**
	 * Returns the stored text; no sum of columns 5 and 6 is computed here.
	 */
	public String getTotalTaxAmount() {
		return totalTaxAmount;
	}

	public void setTotalTaxAmount(String totalTaxAmount) {
		this.totalTaxAmount = totalTaxAmount;
	}
	
}
