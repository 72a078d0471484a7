/*
 * Mutable parameter holder handed to query strategies; each constructor fills a different subset
 * of fields and leaves the rest null, except exrate, which starts at zero. DefaultStraegy reads
 * fetchOrgid, taxperiod, draftPurpose and setting from it while running queryInvoice, and the GL
 * subclasses add an engine model on top. Lists and maps are stored by reference, not copied, so
 * later changes made by the caller show through here.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.InvoiceContext;

/**
 * @Description 数据源查询参数对象
 */
public class DataSourceQueryParamDTO {

    /**
     * 界面选择的配置表单
     */
    private String settingTable;
    /**
     * 配置表单属性标识
     */
    private String settingSuffix;
    /**
     * 保存单据
     */
    private String saveEntity;
    /**
     * 税率
     */
    private String taxRate;
    /**
     * 下转单据
     */
    private String rolloutEntity;

    /**
     * 汇率
     */
    private BigDecimal exrate = BigDecimal.ZERO;

    /**
     * Set only by the eight-argument constructor.
     */
    private String type;

    /**
     * Like type, filled only by the eight-argument constructor and has no setter.
     */
    private String taxaccountserialno;

    /**
     * Organisation whose data is fetched; DefaultStraegy passes it as the first argument to
     * dimensionFetchData. The five- and eight-argument constructors leave it null.
     */
    private Long fetchOrgid;

    /**
     * Rule setting object; DefaultStraegy reads its jzjt value in simVatInvoiceHandler and passes
     * an empty string instead when this is null.
     */
    private DynamicObject setting;

    /**
     * The constructors keep the caller's list itself, so additions made elsewhere to that list are
     * visible here.
     */
    private List<QFilter> filterList;

    private String taxPayerType;

    private Map<String,Object> customParams;

    /**
     * No constructor sets this; only setDataSourceContext fills it.
     */
    private InvoiceContext dataSourceContext;

    /**
     * 税款所属期
     */
    private String taxperiod;

    /**
     * 草稿用途
     */
    private String draftPurpose;

    /**
     * 取数金额属性名称
     */
    private String amountName;

    /**
     * 开始日期
     */
    private Date startDate;
    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * Rule-query form: fixes the fetch organisation, setting, filters, taxpayer type and custom
     * parameters plus a tax period; settingTable, saveEntity, taxRate, rolloutEntity, type and
     * both dates stay null.
     */
    public DataSourceQueryParamDTO(Long fetchOrgid, DynamicObject setting, String settingSuffix, List<QFilter> filterList, String taxPayerType,
                                   Map<String, Object> customParams, String taxperiod) {
        this.fetchOrgid = fetchOrgid;
        this.setting = setting;
        this.settingSuffix = settingSuffix;
        this.filterList = filterList;
        this.taxPayerType = taxPayerType;
        this.customParams = customParams;
        // DefaultStraegy parses taxperiod with the pattern yyyy-MM to derive the first and last
        // day of that month, so objects handed to it need this constructor or a call to
        // setTaxperiod.
        this.taxperiod = taxperiod;
    }

    /**
     * Same as the tax-period form, but bounds the range with explicit start and end dates;
     * taxperiod stays null.
     */
    public DataSourceQueryParamDTO(Long fetchOrgid, DynamicObject setting, String settingSuffix, List<QFilter> filterList, String taxPayerType,
                                   Map<String, Object> customParams, Date startDate, Date endDate) {
        this.fetchOrgid = fetchOrgid;
        this.setting = setting;
        this.settingSuffix = settingSuffix;
        this.filterList = filterList;
        this.taxPayerType = taxPayerType;
        this.customParams = customParams;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Configuration form naming the setting table, save and rollout entities and tax rate;
     * fetchOrgid and setting stay null and exrate keeps its zero default.
     */
    public DataSourceQueryParamDTO(String settingTable, String settingSuffix, String saveEntity, String taxRate, String rolloutEntity) {
        this.settingTable = settingTable;
        this.settingSuffix = settingSuffix;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.rolloutEntity = rolloutEntity;
    }

    public DataSourceQueryParamDTO(Long fetchOrgid, String settingTable, String settingSuffix, String saveEntity, String taxRate, String rolloutEntity,BigDecimal exrate) {
        this.settingTable = settingTable;
        this.settingSuffix = settingSuffix;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.rolloutEntity = rolloutEntity;
        // The rate is stored as given, so passing null replaces the zero default with null.
        this.exrate = exrate;
        this.fetchOrgid = fetchOrgid;
    }

    /**
     * Extends the configuration form with type and taxaccountserialno; fetchOrgid is not set here.
     */
    public DataSourceQueryParamDTO(String settingTable, String settingSuffix, String saveEntity, String taxRate, String rolloutEntity, BigDecimal exrate, String type, String taxaccountserialno) {
        this.settingTable = settingTable;
        this.settingSuffix = settingSuffix;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.rolloutEntity = rolloutEntity;
        this.exrate = exrate;
        this.type = type;
        this.taxaccountserialno = taxaccountserialno;
    }

    public BigDecimal getExrate() {
        return exrate;
    }

    public String getSettingTable() {
        return settingTable;
    }

    public String getSettingSuffix() {
        return settingSuffix;
    }

    public String getSaveEntity() {
        return saveEntity;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public String getRolloutEntity() {
        return rolloutEntity;
    }

    public String getTaxaccountserialno() {
        return taxaccountserialno;
    }

    public String getType() {
        return type;
    }

    public DynamicObject getSetting() {
        return setting;
    }

    public void setSetting(DynamicObject setting) {
        this.setting = setting;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<QFilter> filterList) {
        this.filterList = filterList;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public InvoiceContext getDataSourceContext() {
        return dataSourceContext;
    }

    public void setDataSourceContext(InvoiceContext dataSourceContext) {
        this.dataSourceContext = dataSourceContext;
    }

    public String getTaxperiod() {
        return taxperiod;
    }

    public void setTaxperiod(String taxperiod) {
        this.taxperiod = taxperiod;
    }

    public Long getFetchOrgid() {
        return fetchOrgid;
    }

    public void setFetchOrgid(Long fetchOrgid) {
        this.fetchOrgid = fetchOrgid;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    /**
     * DefaultStraegy compares this value, ignoring case, with sjjt and nssb to choose the two
     * flags it passes to dimensionFetchData.
     */
    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getAmountName() {
        return amountName;
    }

    public void setAmountName(String amountName) {
        this.amountName = amountName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
