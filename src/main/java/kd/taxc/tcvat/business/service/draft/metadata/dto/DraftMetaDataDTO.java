/*
 * Holds the metadata for one VAT draft: the draft purpose and taxpayer type that select it, a
 * template type, and one DraftMetaDataInfo slot per data source, such as income, difference
 * taxation, deductions, reductions and roll-out. The static factories hand construction to
 * DraftMetaDataHandler for a given purpose and taxpayer type. Only those two values are fixed by
 * the constructor. The template type and every source slot can be changed through setters and stay
 * null until one is called.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import java.util.Map;

import kd.taxc.tcvat.business.service.draft.metadata.DraftMetaDataHandler;

public class DraftMetaDataDTO {

    /**
     * 表单-草稿编码
     */
    public static final String  SJJT = "sjjt";
    /**
     * NSSB also serves as the default purpose when the custom parameters leave it out.
     */
    public static final String  NSSB = "nssb";

    /**
     * 草稿用途 暂分为 nssb（纳税申报）sjjt（数据聚通）
     */
    private String draftPurpose;

    /**
     * 申报类型 及模板选择 zzsybnsr（增值税一般纳税人），zzsxgmnsr（增值税小规模纳税人）sjjt（数据聚通）
     */
    private String taxPayerType;

    /**
     * The constructor does not set this field, so getTemplateType returns null until
     * setTemplateType is called.
     */
    private String templateType;

    /**
     * 事前备案出口退（免）税业务情况
     */
    private DraftMetaDataInfo policyConfirm;
    /**
     * 数据来源-普通业务、差额征税、出口免退税等
     */
    private DraftMetaDataInfo income;
    /**
     * These source slots have no default value, so each getter returns null for a slot whose
     * setter was never called.
     */
    private DraftMetaDataInfo diff;
    private DraftMetaDataInfo diffDeduct;
    private DraftMetaDataInfo waitDeduction;
    private DraftMetaDataInfo taxReduction;
    private DraftMetaDataInfo declareTaxReduction;
    private DraftMetaDataInfo taxdeduce;
    private DraftMetaDataInfo rollOut;
    private DraftMetaDataInfo deduction;
    private DraftMetaDataInfo deductionSplit;
    private DraftMetaDataInfo addDeduction;
    private DraftMetaDataInfo jjdjJxse;
    private DraftMetaDataInfo perpre;
    private DraftMetaDataInfo jzjtjxse;


    /**
     * Only the two selector values are stored here; all other fields start as null.
     */
    public DraftMetaDataDTO(String draftPurpose, String taxPayerType) {
        this.draftPurpose = draftPurpose;
        this.taxPayerType = taxPayerType;
    }

    /**
     * 根据CustomParam获取 -- 缺省为纳税申报、增值税一般纳税人
     */
    public static DraftMetaDataDTO getMetaDataByCustomParam(Map<String, Object> customParam){
        // Missing keys fall back to "nssb" and "zzsybnsr". For example, a map holding only
        // taxpayertype "zzsxgmnsr" gives purpose "nssb" with type "zzsxgmnsr". A key that is
        // present with a null value yields null, because getOrDefault falls back only when the key
        // is absent. A non-String value makes the cast throw ClassCastException.
        String draftPurpose = (String) customParam.getOrDefault("draftpurpose", NSSB);
        String taxPayerType = (String) customParam.getOrDefault("taxpayertype", "zzsybnsr");
        return DraftMetaDataDTO.getMetaData(draftPurpose, taxPayerType);
    }

    /**
     * Each call creates a new handler and returns what it builds for this pair; this method keeps
     * no cache.
     */
    public static DraftMetaDataDTO getMetaData(String draftPurpose, String taxPayerType) {
        return new DraftMetaDataHandler().getDraftMetaData(draftPurpose, taxPayerType);
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setPolicyConfirm(DraftMetaDataInfo policyConfirm) {
        this.policyConfirm = policyConfirm;
    }

    public void setIncome(DraftMetaDataInfo income) {
        this.income = income;
    }

    public DraftMetaDataInfo getPolicyConfirm() {
        return policyConfirm;
    }

    public DraftMetaDataInfo getIncome() {
        return income;
    }

    public DraftMetaDataInfo getDiff() {
        return diff;
    }

    public void setDiff(DraftMetaDataInfo diff) {
        this.diff = diff;
    }

    public DraftMetaDataInfo getDiffDeduct() {
        return diffDeduct;
    }

    public void setDiffDeduct(DraftMetaDataInfo diffDeduct) {
        this.diffDeduct = diffDeduct;
    }

    public DraftMetaDataInfo getWaitDeduction() {
        return waitDeduction;
    }

    public void setWaitDeduction(DraftMetaDataInfo waitDeduction) {
        this.waitDeduction = waitDeduction;
    }

    public DraftMetaDataInfo getTaxReduction() {
        return taxReduction;
    }

    public void setTaxReduction(DraftMetaDataInfo taxReduction) {
        this.taxReduction = taxReduction;
    }

    public DraftMetaDataInfo getRollOut() {
        return rollOut;
    }

    public void setRollOut(DraftMetaDataInfo rollOut) {
        this.rollOut = rollOut;
    }

    public DraftMetaDataInfo getDeduction() {
        return deduction;
    }

    public void setDeduction(DraftMetaDataInfo deduction) {
        this.deduction = deduction;
    }

    public DraftMetaDataInfo getAddDeduction() {
        return addDeduction;
    }

    public void setAddDeduction(DraftMetaDataInfo addDeduction) {
        this.addDeduction = addDeduction;
    }

    public DraftMetaDataInfo getPerpre() {
        return perpre;
    }

    public void setPerpre(DraftMetaDataInfo perpre) {
        this.perpre = perpre;
    }

    public DraftMetaDataInfo getJzjtjxse() {
        return jzjtjxse;
    }

    public void setJzjtjxse(DraftMetaDataInfo jzjtjxse) {
        this.jzjtjxse = jzjtjxse;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public DraftMetaDataInfo getDeductionSplit() {
        return deductionSplit;
    }

    public void setDeductionSplit(DraftMetaDataInfo deductionSplit) {
        this.deductionSplit = deductionSplit;
    }

    public DraftMetaDataInfo getDeclareTaxReduction() {
        return declareTaxReduction;
    }

    public void setDeclareTaxReduction(DraftMetaDataInfo declareTaxReduction) {
        this.declareTaxReduction = declareTaxReduction;
    }

    public DraftMetaDataInfo getTaxdeduce() {
        return taxdeduce;
    }

    public void setTaxdeduce(DraftMetaDataInfo taxdeduce) {
        this.taxdeduce = taxdeduce;
    }

    public DraftMetaDataInfo getJjdjJxse() {
        return jjdjJxse;
    }

    public void setJjdjJxse(DraftMetaDataInfo jjdjJxse) {
        this.jjdjJxse = jjdjJxse;
    }
}
