// Stand-in for the shared tax library's declaration report request (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.GradualSummaryVo;

/** What a declaration report is opened, calculated or saved with: ids, org, period, template, params. */
public class DeclareRequestModel implements Serializable {
    private Long id;
    private Long modelId;
    private Long orgId;
    private Long templateId;
    private String templateType;
    private String templateNumber;
    private String skssqq;
    private String skssqz;
    private String billNo;
    private String operation;
    private String customEvent;
    private Boolean refresh = Boolean.FALSE;
    private String uniKey;
    private Long taxationsys;
    private Map<String, String> businessMap = new HashMap<>();
    private Map<String, Object> extendParams = new HashMap<>();
    private Map<String, String> preData = new HashMap<>();
    private Map<String, String> reportItemsMappings = new HashMap<>();
    private GradualSummaryVo gradualSummaryVo = new GradualSummaryVo();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /** The template number; falls back to the template type when none was set. */
    public String getTemplateNumber() {
        return templateNumber != null ? templateNumber : templateType;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    /** The bill number; falls back to the "billno" extend parameter (the declaration id). */
    public String getBillNo() {
        if (billNo == null && extendParams != null && extendParams.get("billno") != null) {
            return String.valueOf(extendParams.get("billno"));
        }
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public String getUniKey() {
        return uniKey;
    }

    public void setUniKey(String uniKey) {
        this.uniKey = uniKey;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap == null ? new HashMap<>() : new HashMap<>(businessMap);
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams == null ? new HashMap<>() : extendParams;
    }

    public Map<String, String> getPreData() {
        return preData;
    }

    public void setPreData(Map<String, String> preData) {
        this.preData = preData;
    }

    public Map<String, String> getReportItemsMappings() {
        return reportItemsMappings;
    }

    public void setReportItemsMappings(Map<String, String> reportItemsMappings) {
        this.reportItemsMappings = reportItemsMappings;
    }

    public GradualSummaryVo getGradualSummaryVo() {
        return gradualSummaryVo;
    }

    public void setGradualSummaryVo(GradualSummaryVo gradualSummaryVo) {
        this.gradualSummaryVo = gradualSummaryVo;
    }
}
