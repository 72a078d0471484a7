// Stand-in for the shared tax library's multi-table declaration report form plugin base (kd.taxc.bdtaxr): working replacement written from its subclasses.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

/**
 * A form holding one multi-table report (model getModelNumber) of an org ("org") and period
 * ("skssqq"/"skssqz"): the report is shown in the form "bdtaxr_declare_multi" (in the container
 * "tabcontent", or as a dialog) opened with its request ("declareRequestData"). The report's main
 * row is in getSubmitMainTable (org, templatetype, skssqq, skssqz, billno, billstatus).
 */
public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {
    private static final String REPORT_FORM = "bdtaxr_declare_multi";
    private static final String CONTAINER = "tabcontent";

    /** The report model number. */
    protected abstract String getModelNumber();

    public abstract String getTemplateType();

    public String getTaxType() {
        return null;
    }

    /** Whether the org comes from the user's current org (else from getCustomOrg). */
    protected boolean isDefaultOrg() {
        return true;
    }

    /** The org of the report taken from the opening parameters ("orgid"), or null. */
    protected Long getCustomOrg(Map<String, Object> customParams) {
        Object org = customParams.get("orgid");
        return org == null ? null : Long.valueOf(String.valueOf(org));
    }

    /** The opening parameters as the report uses them. */
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    /** The period: the opening parameters "skssqq"/"skssqz", or else last month. */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Object s = customParams == null ? null : customParams.get("skssqq");
        Object e = customParams == null ? null : customParams.get("skssqz");
        Date start = s == null ? null : DateUtils.stringToDate2(String.valueOf(s));
        Date end = e == null ? null : DateUtils.stringToDate2(String.valueOf(e));
        if (start == null || end == null) {
            start = DateUtils.getLastMinMonthDate();
            end = DateUtils.getLastMaxMonthDate();
        }
        model.setValue("skssqq", start);
        model.setValue("skssqz", end);
        pageCache.put("skssqq", DateUtils.format(start));
        pageCache.put("skssqz", DateUtils.format(end));
    }

    /** The tax limits (period lengths) allowed. */
    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    /** A check of the form's own arguments before the report opens. */
    protected boolean checkArgsBeforeOpenInnerPage() {
        return getPageCache().get("orgid") != null;
    }

    /** Whether the org's settings allow the report for the period. */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return true;
    }

    /** Prepares the form before the report opens. */
    public void init() {
    }

    /** Gets the report page's values back. */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    /** Business parameters of the report request. */
    protected Map<String, String> getBizParams() {
        return new HashMap<>();
    }

    /** Last changes to the report request before it opens. */
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    /** The key making a report unique: org_start_end_template. */
    protected String getUniKey() {
        return String.format("%s_%s_%s_%s", getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"),
                getTemplateType());
    }

    /** More conditions identifying the report's main row, or null. */
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    /** The table of the report's main rows. */
    public String getSubmitMainTable() {
        MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        return table == null ? MultiTableEnum.TSCOO1.getDeclareMainTable() : table.getDeclareMainTable();
    }

    /** Whether the report opens as a dialog (else in the container). */
    protected boolean viewDialog() {
        return false;
    }

    /** Sets the form's own controls for the report's bill status. */
    protected void setExtendsControlsByBillstatus(String billstatus) {
    }

    /** After the report was saved: the form follows the saved bill status. */
    protected void doAfterSuccessSave() {
        DynamicObject main = queryMain();
        if (main != null) {
            getPageCache().put("cache_sbbid", main.getString("id"));
            setExtendsControlsByBillstatus(main.getString("billstatus"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Long orgId = isDefaultOrg() ? (RequestContext.get() == null ? null : RequestContext.get().getOrgId()) : getCustomOrg(params);
        if (orgId == null || orgId == 0L) {
            return;
        }
        getModel().beginInit();
        getModel().setValue("org", orgId);
        getPageCache().put("orgid", String.valueOf(orgId));
        Map<String, Object> custom = paraCustomParams(params);
        initPeriod(getModel(), getPageCache(), String.valueOf(orgId), custom);
        getModel().endInit();
        loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.TRUE, Boolean.TRUE);
    }

    /** Opens the report of the org for the period (to edit while saved only, or to read). */
    protected void loadData(Date startDate, Date endDate, Boolean needMsg, Boolean refresh) {
        String orgid = getPageCache().get("orgid");
        if (orgid == null || startDate == null || endDate == null) {
            return;
        }
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        getPageCache().put("skssqq", skssqq);
        getPageCache().put("skssqz", skssqz);
        if (!checkArgsBeforeOpenInnerPage() || !checkOrgTaxConfig(orgid, skssqq, skssqz)) {
            return;
        }
        init();
        DynamicObject main = queryMain();
        String billstatus = main == null ? "A" : main.getString("billstatus");
        String operation = operationOf(billstatus);
        getPageCache().put("cache_sbbid", main == null ? null : main.getString("id"));
        if (main == null) {
            // a report not stored yet: the form holds no stored report's id
            getModel().setValue("id", null);
        }
        setExtendsControlsByBillstatus(billstatus);

        DeclareRequestModel request = new DeclareRequestModel();
        request.setModelId(MultiTableEnum.getModelIdByNumber(getModelNumber()));
        request.setId(main == null ? TaxDeclarePluginService.generateSBBId(getSubmitMainTable()) : main.getLong("id"));
        request.setOrgId(Long.parseLong(orgid));
        request.setTemplateType(getTemplateType());
        request.setSkssqq(skssqq);
        request.setSkssqz(skssqz);
        request.setUniKey(getUniKey());
        request.setTaxationsys(TaxationSysEnum.CHAIN_MAINLAND.getId());
        request.setOperation(operation);
        request.setRefresh(Boolean.TRUE.equals(refresh) && main == null);
        request.getBusinessMap().putAll(getBizParams());
        request.getBusinessMap().put("orgid", orgid);
        request = setRequestModel(request);

        FormShowParameter param = new FormShowParameter();
        param.setFormId(REPORT_FORM);
        param.setParentPageId(getView().getPageId());
        param.setCustomParam("declareRequestData", SerializationUtils.toJsonString(request));
        if (viewDialog()) {
            param.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey(CONTAINER);
        }
        getPageCache().put("declarepageid", param.getPageId());
        getView().showForm(param);
        setBtnStatus(orgid, skssqq, skssqz, operation);
    }

    /** Toolbar for the report's state: edit/save while saved only, the audit buttons after. */
    protected void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        DynamicObject main = queryMain();
        String billstatus = main == null ? "A" : main.getString("billstatus");
        boolean saved = "A".equals(billstatus) || billstatus == null;
        getView().setVisible(saved, "save", "recalc");
        getView().setVisible(saved && main != null, "submit");
        getView().setVisible("B".equals(billstatus), "unsubmit", "audit");
        getView().setVisible("C".equals(billstatus), "unaudit");
    }

    /** "save" saves the report shown in its page first; a failure shows its message and stops the save. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            BaseResult<?> result = saveReport();
            if (!BaseResult.OK.equals(result.getCode())) {
                getView().showErrorNotification(result.getMessage());
                args.setCancel(true);
            }
        }
    }

    /**
     * Saves the report shown in its page, when opened to edit: a report not stored yet gets its main row
     * (getSubmitMainTable: org, template, period, the form's bill number, the request's tax system, status A) under its request's id,
     * then the page's plugin saves the page's cells into it.
     */
    private BaseResult<?> saveReport() {
        String pageId = getPageCache().get("declarepageid");
        IFormView page = pageId == null ? null : getView().getView(pageId);
        if (page == null) {
            return BaseResult.ok();
        }
        DeclareRequestModel request = SerializationUtils.fromJsonString(
                (String) page.getFormShowParameter().getCustomParam("declareRequestData"), DeclareRequestModel.class);
        if (!"edit".equals(request.getOperation())) {
            return BaseResult.ok();
        }
        request.setBillNo((String) getModel().getValue("billno"));
        if (!QueryServiceHelper.exists(getSubmitMainTable(), new QFilter[]{new QFilter("id", "=", request.getId())})) {
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject(getSubmitMainTable());
            main.set("id", request.getId());
            main.set("org", request.getOrgId());
            main.set("templatetype", request.getTemplateType());
            main.set("skssqq", DateUtils.stringToDate2(request.getSkssqq()));
            main.set("skssqz", DateUtils.stringToDate2(request.getSkssqz()));
            main.set("billno", request.getBillNo());
            main.set("taxsystem", request.getTaxationsys());
            main.set("billstatus", "A");
            SaveServiceHelper.save(new DynamicObject[]{main});
        }
        for (IFormPlugin plugin : page.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof MultiDeclarePlugin) {
                return ((MultiDeclarePlugin) plugin).saveClick(page.getPageCache(), request);
            }
        }
        return BaseResult.ok();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        boolean success = args.getOperationResult() == null || args.getOperationResult().isSuccess();
        if (!success || key == null) {
            return;
        }
        if ("save".equals(key)) {
            doAfterSuccessSave();
        }
        if ("save".equals(key) || "submit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "unaudit".equals(key)) {
            DynamicObject main = queryMain();
            if (main != null && !"save".equals(key)) {
                // the report's main row takes the workflow operation (its bill status changes)
                if (!DeclareUtils.submit(getView(), Collections.singletonList(main.getPkValue()), key, getSubmitMainTable(), true)) {
                    return;
                }
                main = queryMain();
            }
            String billstatus = main == null ? "A" : main.getString("billstatus");
            // a report shown to edit or to read that a new status turns the other way opens again
            String pageId = getPageCache().get("declarepageid");
            IFormView page = pageId == null ? null : getView().getView(pageId);
            if (page != null && !"save".equals(key) && !operationOf(billstatus).equals(SerializationUtils.fromJsonString(
                    (String) page.getFormShowParameter().getCustomParam("declareRequestData"), DeclareRequestModel.class).getOperation())) {
                loadData(DateUtils.stringToDate2(getPageCache().get("skssqq")), DateUtils.stringToDate2(getPageCache().get("skssqz")), Boolean.FALSE, Boolean.FALSE);
                return;
            }
            setExtendsControlsByBillstatus(billstatus);
            setBtnStatus(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"),
                    operationOf(billstatus));
        }
    }

    /** The report's main row for the org, template and period (plus getDeclareMainQueryParams), or null. */
    private DynamicObject queryMain() {
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        if (orgid == null || skssqq == null || skssqz == null) {
            return null;
        }
        return YbnsrServiceHelper.queryMultiDeclareMain(getSubmitMainTable(), Long.parseLong(orgid), getTemplateType(), skssqq, skssqz,
                getDeclareMainQueryParams());
    }

    /** How a report of this bill status shows: "edit" while saved (A, or not stored), else "read". */
    private static String operationOf(String billstatus) {
        return "A".equals(billstatus) || billstatus == null ? "edit" : "read";
    }
}
