/*
 * Carries the inputs of a draft form on top of the id and start and end dates held by BaseDto:
 * declaration ids, purpose, taxpayer and template type, a rate string, organization and
 * business-dimension ids, and an accrual plan id. Apart from two date-formatting getters it only
 * stores values, so nothing here checks them or fixes the order in which they are set.
 */
package kd.taxc.tcvat.common.dto.draft;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.dto.base.BaseDto;

/**
 * 草稿虚拟表单dto
 */
public class DraftDto extends BaseDto<Long, Date> {

    //申报表id
    private String sbbid;

    //草稿用途
    private String draftPurpose;

    //纳税人类型
    private String taxPayerType;

    //模板类型
    private String templateType;

    //征收率
    private String prelevyrate;

    //核算组织
    private Long accountorg;
    //业务维度
    private Long bizdimension;

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getPrelevyrate() {
        return prelevyrate;
    }

    public void setPrelevyrate(String prelevyrate) {
        this.prelevyrate = prelevyrate;
    }

    /**
     * Formats the start date inherited from BaseDto through DateUtils.format. The end-date variant
     * below does the same, so both strings come out in one format.
     */
    public String getStartDateToString() {
        return DateUtils.format(getStartDate());
    }

    public String getEndDateToString() {
        return DateUtils.format(getEndDate());
    }

    public Long getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(Long accountorg) {
        this.accountorg = accountorg;
    }

    public Long getBizdimension() {
        return bizdimension;
    }

    public void setBizdimension(Long bizdimension) {
        this.bizdimension = bizdimension;
    }

    /**
     * Declared here among the accessors rather than with the other fields. Like them, it starts
     * null until set.
     */
    private Long accrualplanId;
    public Long getAccrualplanId() {
        return accrualplanId;
    }

    public void setAccrualplanId(Long accrualplanId) {
        this.accrualplanId = accrualplanId;
    }

    public String getSbbid() {
        return sbbid;
    }

    public void setSbbid(String sbbid) {
        this.sbbid = sbbid;
    }

}
