// Stand-in for the shared tax library's declaration report form plugin base (kd.taxc.bdtaxr): working replacement written from its subclasses.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tcvat.declare.TaxFillConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;

/**
 * A declaration (return) form: org ("org"), period ("skssqq"/"skssqz") and the declaration of the
 * template type for them (tcvat_nsrxx: org, type, skssqq, skssqz, billno, billstatus A/B/C,
 * declarestatus, its cells in its tables by sbbid) shown in the container "tabcontent" to edit or
 * read. The page cache keeps "orgid", "oldorgid", "skssqq"/"skssqz", "declarepageid", "operation"
 * and "cache_sbbid". Operations: edit, save, cancel, recalc, submit/unsubmit/audit/unaudit.
 */
public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {
    private static final String DECLARE = "tcvat_nsrxx";
    private static final String CONTAINER = "tabcontent";
    private static final String DECLARE_FORM = "bdtaxr_declare_edit";

    /** The template (declaration) type. */
    public abstract String getTemplateType();

    /** The tax of the declaration. */
    public String getTaxType() {
        return "zzs";
    }

    /** Prepares the form for the org and period before the declaration opens. */
    public void init() {
    }

    /** Whether the org's settings allow a declaration for the period (a message explains a refusal). */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return true;
    }

    /** Gets the declaration page's values back (dataMap of the cells shown, the sheet shown). */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    /** Runs a workflow operation (submit, unsubmit, audit, unaudit) on the declaration; then it shows to read. */
    public void submit(String key) {
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        DynamicObject declareMain = getDeclareMain(orgid, skssqq, skssqz, getTemplateType());
        if (declareMain != null && DeclareUtils.submit(getView(), Collections.singletonList(declareMain.getString("id")), key, DECLARE, false)) {
            operationSbb("read");
            setBtnStatus(orgid, skssqq, skssqz, "read");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Takes the org (the one already in the form, else the opening parameter "orgid", else the
     * user's org; one failing the org check is not taken) and the period, and loads.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String orgId = org != null ? org.getString("id") : getPageCache().get("orgid");
        if (orgId == null && params.get("orgid") != null) {
            orgId = String.valueOf(params.get("orgid"));
        }
        if (orgId == null && RequestContext.get() != null && RequestContext.get().getOrgId() != 0) {
            orgId = String.valueOf(RequestContext.get().getOrgId());
        }
        String appId = getView().getFormShowParameter().getAppId();
        if (orgId == null || OrgCheckUtil.check(getView(), orgId, appId == null ? "tcvat" : appId, getTaxType())) {
            return;
        }
        getPageCache().put("orgid", orgId);
        getPageCache().put("oldorgid", orgId);
        getModel().beginInit();
        getModel().setValue("org", Long.parseLong(orgId));
        initStartAndEndDate(false);
        getModel().endInit();
        Date start = (Date) getModel().getValue("skssqq");
        Date end = (Date) getModel().getValue("skssqz");
        if (start == null && getPageCache().get("skssqq") != null) {
            start = DateUtils.stringToDate2(getPageCache().get("skssqq"));
        }
        if (end == null && getPageCache().get("skssqz") != null) {
            end = DateUtils.stringToDate2(getPageCache().get("skssqz"));
        }
        loadData(start, end, Boolean.TRUE);
    }

    /** A change of org is checked (an org failing the check is put back); a change of period reloads. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changes = e.getChangeSet();
        if ("org".equals(name)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                return;
            }
            String orgid = org.getString("id");
            String oldorgid = getPageCache().get("oldorgid");
            String appId = getView().getFormShowParameter().getAppId();
            boolean checkResult = OrgCheckUtil.check(getView(), orgid, appId == null ? "tcvat" : appId, getTaxType());
            orgCheckResultHandle(oldorgid, orgid, checkResult);
        } else if (("skssqq".equals(name) || "skssqz".equals(name)) && changes != null && changes.length > 0
                && changes[0].getNewValue() != null) {
            // a date set while beforeLoadData moves the period (flag "dateChanged") loads nothing itself
            if (getPageCache().get("dateChanged") != null || beforeLoadData((Date) changes[0].getNewValue())) {
                return;
            }
            extendLoadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.TRUE);
        }
    }

    /** Before a changed date loads: may move the period to the one holding the date; true stops the loading. */
    protected boolean beforeLoadData(Date newValue) {
        return false;
    }

    /** Loads the period after a date change. */
    protected void extendLoadData(Date startDate, Date endDate, Boolean needMsg) {
        loadData(startDate, endDate, needMsg);
    }

    /** After the org check: a failure (true) puts the old org back, a pass takes the new org and reloads. */
    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        if (checkResult) {
            getPageCache().put("orgid", oldorgid);
            getModel().setValue("org", oldorgid == null ? null : Long.valueOf(oldorgid));
            return;
        }
        getPageCache().put("orgid", orgid);
        getPageCache().put("oldorgid", orgid);
        initStartAndEndDate(true);
        loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE);
    }

    /** Sets the period through initPeriod. */
    protected void initStartAndEndDate(boolean orgChange) {
        initPeriod(getModel(), getPageCache(), getPageCache().get("orgid"), getView().getFormShowParameter().getCustomParams());
    }

    /** The period from the opening parameters "skssqq"/"skssqz", or else last month. */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date start = customParams.get("skssqq") == null ? null : DateUtils.stringToDate2(String.valueOf(customParams.get("skssqq")));
        Date end = customParams.get("skssqz") == null ? null : DateUtils.stringToDate2(String.valueOf(customParams.get("skssqz")));
        if (start == null || end == null) {
            start = DateUtils.getLastMinMonthDate();
            end = DateUtils.getLastMaxMonthDate();
        }
        model.setValue("skssqq", start);
        model.setValue("skssqz", end);
    }

    /** Whether the period is a whole month or quarter (a tip says why not when needMsg). */
    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        boolean valid = DateUtils.validDateRange("month", startDate, endDate) || DateUtils.validDateRange("season", startDate, endDate);
        if (!valid && Boolean.TRUE.equals(needMsg)) {
            getView().showTipNotification("所属税期需为整月或整季度。");
        }
        return valid;
    }

    /** Loads the declaration of the org for the period: checks, then opens it (new ones to edit). */
    protected void loadData(Date startDate, Date endDate, Boolean needMsg) {
        String orgid = getPageCache().get("orgid");
        if (orgid == null || startDate == null || endDate == null) {
            return;
        }
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        getPageCache().put("skssqq", skssqq);
        getPageCache().put("skssqz", skssqz);
        if (!isValidDates(startDate, endDate, needMsg) || !checkOrgTaxConfig(orgid, skssqq, skssqz)) {
            return;
        }
        init();
        DynamicObject declareMain = getDeclareMain(orgid, skssqq, skssqz, getTemplateType());
        showInnerPage(orgid, skssqq, skssqz, declareMain == null, declareMain == null ? "edit" : "read");
    }

    /**
     * Opens the declaration of the org and period in the container, to edit ("edit") or read;
     * refresh asks for its data to be fetched again.
     */
    public void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
        if (orgid == null || startDate == null || endDate == null) {
            return;
        }
        String templateType = getTemplateType();
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, templateType);
        getPageCache().put("cache_sbbid", declareMain == null ? null : declareMain.getString("id"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId(DECLARE_FORM);
        param.setParentPageId(getView().getPageId());
        param.setRootPageId(getView().getFormShowParameter().getRootPageId());
        param.setCustomParam("orgid", orgid);
        param.setCustomParam("skssqq", startDate);
        param.setCustomParam("skssqz", endDate);
        param.setCustomParam("templatetype", templateType);
        param.setCustomParam("type", templateType);
        param.setCustomParam("refresh", refresh);
        param.setCustomParam("operation", operationStatus);
        param.setCustomParam("sbbid", declareMain == null ? null : declareMain.getString("id"));
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTAINER);
        getPageCache().put("declarepageid", param.getPageId());
        getPageCache().put("operation", operationStatus);
        getView().showForm(param);
        setBtnStatus(orgid, startDate, endDate, operationStatus);
    }

    /** Toolbar for the declaration's state: save/cancel while editing, else edit/recalc/submit or the audit buttons. */
    protected void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, getTemplateType());
        String billstatus = declareMain == null ? "A" : declareMain.getString("billstatus");
        boolean edit = "edit".equals(operationStatus);
        boolean saved = "A".equals(billstatus) || billstatus == null;
        getView().setVisible(edit, "save", "cancel");
        getView().setVisible(!edit && saved, "edit");
        getView().setVisible(saved, "recalc");
        getView().setVisible(!edit && saved && declareMain != null, "submit");
        getView().setVisible("B".equals(billstatus), "unsubmit", "audit");
        getView().setVisible("C".equals(billstatus), "unaudit");
    }

    /** Switches the declaration page to edit or read. */
    public void operationSbb(String operationType) {
        getPageCache().put("operation", operationType);
        String pageId = getPageCache().get("declarepageid");
        IFormView page = pageId == null ? null : getView().getView(pageId);
        if (page != null) {
            page.getPageCache().put("operation", operationType);
            page.getFormShowParameter().setCustomParam("operation", operationType);
            getView().sendFormAction(page);
        }
    }

    /** The declaration (tcvat_nsrxx) of the org, template type and period, or null. */
    protected DynamicObject getDeclareMain(String orgid, String startDate, String endDate, String templateType) {
        if (orgid == null || startDate == null || endDate == null || templateType == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(DECLARE, "id,billno,billstatus,declarestatus,zerodeclare,datatype,type,org,skssqq,skssqz",
                new QFilter[]{new QFilter("org", "=", Long.parseLong(orgid)), new QFilter("type", "=", templateType),
                        new QFilter("skssqq", "=", DateUtils.stringToDate2(startDate)),
                        new QFilter("skssqz", "=", DateUtils.stringToDate2(endDate))});
    }

    /**
     * The declaration of the org, template type and period: "flag" whether there is one, and its
     * "id", "billstatus", "declarestatus" and "datatype" (how it was made: "1" generated by the system).
     */
    protected Map<String, Object> chooseDeclareFormByDataType(String orgid, String templateType, String startDate, String endDate) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject declare = getDeclareMain(orgid, startDate, endDate, templateType);
        result.put("flag", declare != null);
        if (declare != null) {
            result.put("id", declare.getString("id"));
            result.put("billstatus", declare.getString("billstatus"));
            result.put("declarestatus", declare.getString("declarestatus"));
            result.put("datatype", declare.getString("datatype") == null ? "1" : declare.getString("datatype"));
        }
        return result;
    }

    /** The draft of the declaration's template ("draft_" + template type) for the org, period and purpose, or null. */
    protected DynamicObject queryDraft(String orgid, String skssqq, String skssqz, String draftpurpose) {
        return StatusUtils.queryOne("draft_" + getTemplateType(), orgid, skssqq, skssqz, draftpurpose);
    }

    /** Fetches the declaration again: the stored one is dropped (if still saved only) and opened anew to edit. */
    protected void reGetData() {
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        DynamicObject declareMain = getDeclareMain(orgid, skssqq, skssqz, getTemplateType());
        if (declareMain != null && !"A".equals(declareMain.getString("billstatus"))) {
            getView().showTipNotification("申报表已提交或审核，不能重新取数。");
            return;
        }
        if (declareMain != null) {
            TemplateUtils.deleteReport(getTemplateType(), declareMain.getString("id"));
        }
        showInnerPage(orgid, skssqq, skssqz, true, "edit");
    }

    /** The opening data of a zero declaration: every main-table amount 0, marked as zero declaration. */
    public void createZeroDeclareParams(String orgid, String startDate, String endDate, String appid, Map<String, Object> customParams,
            DeclareRequestModel requestModel) {
        Map<String, String> zeros = new HashMap<>("zzsxgmnsr".equals(getTemplateType()) ? TaxFillConstant.ZZS_XGMNSR_MAP : TaxFillConstant.ZZS_YBNSR_MAP);
        if (requestModel.getPreData() == null) {
            requestModel.setPreData(zeros);
        } else {
            for (Map.Entry<String, String> cell : zeros.entrySet()) {
                requestModel.getPreData().putIfAbsent(cell.getKey(), cell.getValue());
            }
        }
        customParams.put("zerodeclare", Boolean.TRUE);
        customParams.put("appid", appid);
        requestModel.getExtendParams().put("zerodeclare", Boolean.TRUE);
    }

    /**
     * Saves the declaration page's cells ("declareData" in its page cache: {"data": {cell: value}}):
     * creates the declaration when needed, writes each "table#row#field" to the table row of the
     * declaration with that line number, then reports a finished "save".
     */
    public void save() {
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        String templateType = getTemplateType();
        DynamicObject declareMain = getDeclareMain(orgid, skssqq, skssqz, templateType);
        DynamicObject declare;
        if (declareMain == null) {
            declare = BusinessDataServiceHelper.newDynamicObject(DECLARE);
            declare.set("org", Long.parseLong(orgid));
            declare.set("type", templateType);
            declare.set("skssqq", DateUtils.stringToDate2(skssqq));
            declare.set("skssqz", DateUtils.stringToDate2(skssqz));
            declare.set("billno", DeclareServiceHelper.generateSBBNo(DECLARE));
            declare.set("billstatus", "A");
            declare.set("declarestatus", "editing");
            declare.set("datatype", "1");
        } else {
            declare = BusinessDataServiceHelper.loadSingle(declareMain.get("id"), DECLARE);
        }
        declare.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{declare});
        String sbbid = declare.getString("id");
        getPageCache().put("cache_sbbid", sbbid);
        Map<String, com.alibaba.fastjson.JSONArray> dynamicRows = dynamicRows();
        saveCells(sbbid, pageData(), dynamicRows.keySet());
        saveDynamicRows(sbbid, dynamicRows);
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(sbbid);
        taskInfo.setTaskEnd(true);
        declareTaskFinish(getView(), "save", taskInfo);
        operationSbb("read");
        setBtnStatus(orgid, skssqq, skssqz, "read");
    }

    /** The engine model of the one-key generation of the org's declaration of the template type for the period. */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        return new EngineModel(orgId, skssqq, skssqz, templateType, pageCache);
    }

    /**
     * One-key generation: the engines of the model's declare type run in order (each first deletes
     * its earlier output), each on a model built when its turn comes (so it sees the draft an earlier
     * engine made), then the declaration opens anew to edit.
     */
    private void oneKeyGenerate() {
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        if (orgid == null || skssqq == null || skssqz == null) {
            return;
        }
        EngineModel model = buildEngineModel(orgid, skssqq, skssqz, getTemplateType(), getPageCache());
        EngineHandler handler = EngineHandlerFactory.createHandler(model.getDeclareType());
        for (IEngine engine : handler.getEngineList()) {
            model = buildEngineModel(orgid, skssqq, skssqz, getTemplateType(), getPageCache());
            engine.deleteData(model);
            engine.runEngine(model);
        }
        showInnerPage(orgid, skssqq, skssqz, true, "edit");
        getView().showSuccessNotification("一键生成完成。");
    }

    /** After a declaration task (e.g. "save") ended. */
    public void declareTaskFinish(IFormView view, String operateKey, TaskInfo taskInfo) {
        if ("save".equals(operateKey)) {
            view.showSuccessNotification("保存成功。");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case "save":
                save();
                break;
            case "edit":
                operationSbb("edit");
                setBtnStatus(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), "edit");
                break;
            case "cancel":
                operationSbb("read");
                setBtnStatus(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), "read");
                break;
            case "recalc":
                reGetData();
                break;
            case "onekeygenerate":
                oneKeyGenerate();
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                submit(key);
                break;
            default:
                break;
        }
    }

    /** The "recalc" button asks first whether to fetch the declaration again (confirm "recalc"). */
    @Override
    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent e) {
        super.beforeClick(e);
        if (e.getSource() instanceof kd.bos.form.control.Button && "recalc".equals(((kd.bos.form.control.Button) e.getSource()).getKey())) {
            getView().showConfirm("重新取数将覆盖当前申报表数据，是否继续？", kd.bos.form.MessageBoxOptions.YesNo,
                    new kd.bos.form.ConfirmCallBackListener("recalc", this));
        }
    }

    /** Yes to "recalc" fetches the declaration again. */
    @Override
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
            reGetData();
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // the declaration page calls back with the sheet it shows as the call-back's name
        clientCallBackMethod(pageData(), e.getName());
    }

    /** What the declaration page shown keeps as "declareData" in its page cache; an empty object when nothing. */
    private JSONObject declareData() {
        String pageId = getPageCache().get("declarepageid");
        IFormView page = pageId == null ? null : getView().getView(pageId);
        String json = page == null ? null : page.getPageCache().get("declareData");
        return json == null || json.isEmpty() ? new JSONObject() : JSON.parseObject(json);
    }

    private Map<String, String> pageData() {
        Map<String, String> data = new HashMap<>();
        JSONObject cells = declareData().getJSONObject("data");
        if (cells != null) {
            for (Map.Entry<String, Object> cell : cells.entrySet()) {
                data.put(cell.getKey(), cell.getValue() == null ? null : String.valueOf(cell.getValue()));
            }
        }
        return data;
    }

    /**
     * The page's dynamic rows ("declareData": {"dynRowList": [{"dynRowKey": entity, "rowList": [{field: value}]}]}),
     * by their entity; their cells show in "data" as "entity" + row number + "#line#field".
     */
    private Map<String, com.alibaba.fastjson.JSONArray> dynamicRows() {
        Map<String, com.alibaba.fastjson.JSONArray> rows = new java.util.LinkedHashMap<>();
        com.alibaba.fastjson.JSONArray list = declareData().getJSONArray("dynRowList");
        if (list != null) {
            for (Object item : list) {
                JSONObject dyn = (JSONObject) JSON.toJSON(item);
                if (dyn.getString("dynRowKey") != null && dyn.getJSONArray("rowList") != null) {
                    rows.put(dyn.getString("dynRowKey"), dyn.getJSONArray("rowList"));
                }
            }
        }
        return rows;
    }

    /**
     * Replaces the declaration's rows (sbbid) of each dynamic row entity by the page's rows; the page shows a stored
     * declaration's rows in their order, so row N keeps the stored values of row N that were not edited.
     */
    private static void saveDynamicRows(String sbbid, Map<String, com.alibaba.fastjson.JSONArray> dynamicRows) {
        for (Map.Entry<String, com.alibaba.fastjson.JSONArray> dyn : dynamicRows.entrySet()) {
            DynamicObject[] stored = BusinessDataServiceHelper.load(dyn.getKey(), "id",
                    new QFilter[]{new QFilter("sbbid", "=", sbbid)}, "id");
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(dyn.getKey(), new QFilter[]{new QFilter("sbbid", "=", sbbid)});
            java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
            for (Object item : dyn.getValue()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(dyn.getKey());
                if (rows.size() < stored.length) {
                    for (Map.Entry<String, Object> field : stored[rows.size()].values().entrySet()) {
                        if (!"id".equals(field.getKey())) {
                            row.set(field.getKey(), field.getValue());
                        }
                    }
                }
                for (Map.Entry<String, Object> field : ((JSONObject) JSON.toJSON(item)).entrySet()) {
                    if (!"id".equals(field.getKey())) {
                        Object value = field.getValue();
                        row.set(field.getKey(), value instanceof String && ((String) value).matches("-?\\d+\\.\\d+")
                                ? new java.math.BigDecimal((String) value) : value);
                    }
                }
                row.set("sbbid", sbbid);
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    static void saveCells(String sbbid, Map<String, String> cells, java.util.Set<String> dynamicKeys) {
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] parts = cell.getKey().split("#");
            if (parts.length != 3 || dynamicKeys.contains(parts[0].replaceAll("\\d+$", ""))) {
                // a dynamic row's cell is saved with its row
                continue;
            }
            String table = parts[0];
            QFilter[] filters = {new QFilter("sbbid", "=", sbbid), new QFilter("ewblxh", "=", parts[1])};
            DynamicObject row = DECLARE.equals(table) ? BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), DECLARE)
                    : BusinessDataServiceHelper.loadSingle(table, filters);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(table);
                row.set("sbbid", sbbid);
                row.set("ewblxh", parts[1]);
            }
            row.set(parts[2], cell.getValue());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
