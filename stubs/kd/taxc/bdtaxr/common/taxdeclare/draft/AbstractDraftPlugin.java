// Stand-in for the shared tax library's draft wizard form plugin base (kd.taxc.bdtaxr): working replacement written from its subclasses.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.task.impl.SecondDraftReportTaskService;

/**
 * A draft wizard form: org ("org"), period ("skssqq", "skssqz"), draft number ("draftnumber"), and one
 * page per step (the declare page map, "1".."n") shown in the container "tabcontent". The page cache
 * keeps "orgid", "skssqq"/"skssqz" (yyyy-MM-dd), "draftpurpose", "focuspage", "status" (steps done),
 * "draftId", "declarepageid" (the step page shown), "zlbpageid" (the last step's page) and the org's summary
 * plan ("declaretype", "hzfs").
 * Buttons/operations: "next", "forward", "recalc" (reset, asks first), "refetch" (fetch again, asks
 * first), "save", "edit", "cancel". Engine runs and second-step tasks run as jobs; their end comes
 * back through taskEndCallBack / declareTaskFinish.
 */
public abstract class AbstractDraftPlugin extends AbstractFormPlugin {
    private static final String TASK_CALLBACK = "draft_task_callback";
    private static final String CONTAINER = "tabcontent";

    private Map<String, DeclarePageType> declarePageMap = new LinkedHashMap<>();

    public Map<String, DeclarePageType> getDeclarePageMap() {
        return declarePageMap;
    }

    public void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
        this.declarePageMap = declarePageMap == null ? new LinkedHashMap<>() : declarePageMap;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("next", "forward", "step1", "step2", "step3");
    }

    /** Takes org, period and purpose from the opening parameters (or defaults) and opens step 1. */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = params.get("draftpurpose") == null ? "nssb" : String.valueOf(params.get("draftpurpose"));
        getPageCache().put("draftpurpose", draftpurpose);
        Object orgParam = params.get("orgid");
        String orgId = orgParam != null ? String.valueOf(orgParam)
                : (RequestContext.get() == null || RequestContext.get().getOrgId() == 0 ? null : String.valueOf(RequestContext.get().getOrgId()));
        String prefix = "sjjt".equals(draftpurpose) ? "VATACCURE" : "VATDRAFT";
        getModel().beginInit();
        getModel().setValue("draftnumber", getDraftNumber(draftpurpose, newReadNumber(), prefix));
        getPageCache().put("newdraftnumber", (String) getModel().getValue("draftnumber"));
        if (orgId == null) {
            getModel().endInit();
            return;
        }
        getPageCache().put("orgid", orgId);
        getModel().setValue("org", Long.parseLong(orgId));
        initStartAndEndDate(false);
        getModel().endInit();
        Date start = (Date) getModel().getValue("skssqq");
        Date end = (Date) getModel().getValue("skssqz");
        if (start == null || end == null) {
            return;
        }
        getPageCache().put("skssqq", DateUtils.format(start));
        getPageCache().put("skssqz", DateUtils.format(end));
        if (!doCustomInAfterCreateNewData(orgId, DateUtils.format(start), DateUtils.format(end))) {
            return;
        }
        loadData(start, end);
    }

    /** A hook before the first page opens; false stops the opening. */
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        return true;
    }

    /** The draft number from a read number ("X" + time + counter) and the purpose's prefix. */
    protected String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix) {
        return readNumber.replace("X", draftNumberPrefix);
    }

    /**
     * Sets the period from the opening parameters "skssqq"/"skssqz", or else to last month (the
     * org change does not matter here).
     */
    protected void initStartAndEndDate(boolean orgChange) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Date start = params.get("skssqq") == null ? null : DateUtils.stringToDate2(String.valueOf(params.get("skssqq")));
        Date end = params.get("skssqz") == null ? null : DateUtils.stringToDate2(String.valueOf(params.get("skssqz")));
        if (start == null || end == null) {
            start = DateUtils.getLastMinMonthDate();
            end = DateUtils.getLastMaxMonthDate();
        }
        getModel().setValue("skssqq", start);
        getModel().setValue("skssqz", end);
    }

    /** Keeps the period and opens step 1. */
    protected void loadData(Date startDate, Date endDate) {
        getPageCache().put("skssqq", DateUtils.format(startDate));
        getPageCache().put("skssqz", DateUtils.format(endDate));
        showInnerTbPage("1", getPageCache().get("orgid"));
    }

    /** The template type of the draft (for the org and period). */
    public abstract String getTemplateType();

    /** The opening parameters of a step page. */
    public abstract Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status,
            String focuspage);

    /** A check before moving to focusPage; false stops the move. */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        return true;
    }

    /** A check before a step page opens; false stops it. */
    protected boolean beforeShowInnerTbPage(String focuspage, String orgId) {
        return true;
    }

    /** Work to run before moving to the next step; setting the DTO's asyn to "1" means a task shows the page when it ends. */
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
    }

    /** The draft record of a step page (e.g. the policy confirmation of step 1), or null. */
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        return null;
    }

    /**
     * Opens step focuspage in the container: its page gets the step parameters (createCustomParams
     * plus org, period, purpose, template, status, draft id, read-only flag). Returns false when a
     * check stops it.
     */
    protected boolean showInnerTbPage(String focuspage, String orgId) {
        DeclarePageType pageType = declarePageMap.get(focuspage);
        if (pageType == null || orgId == null || !beforeShowInnerTbPage(focuspage, orgId)) {
            return false;
        }
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        String draftpurpose = getPageCache().get("draftpurpose");
        cacheDeclarePlan(orgId, startdate, enddate);
        String templateType = getTemplateType();
        DynamicObject draft = StatusUtils.queryOne(templateType, orgId, startdate, enddate, draftpurpose);
        // the steps done and the draft id kept are those of one org and period: another starts afresh
        String period = orgId + "|" + startdate + "|" + enddate;
        if (!period.equals(getPageCache().get("statusperiod"))) {
            getPageCache().put("statusperiod", period);
            getPageCache().remove("status");
            getPageCache().remove("draftId");
            getPageCache().remove("sbbid");
        }
        String status = maxStatus(draft == null ? null : draft.getString("draftstatus"), getPageCache().get("status"));
        getPageCache().put("status", status);
        if (draft != null) {
            getPageCache().put("draftId", draft.getString("id"));
            getPageCache().put("sbbid", draft.getString("id"));
        }
        // the page shows the number of the period's stored draft, or the new number it was opened with
        getModel().beginInit();
        getModel().setValue("draftnumber", draft != null ? draft.getString("billno") : getPageCache().get("newdraftnumber"));
        getModel().endInit();
        String rootPageId = getView().getPageId();
        boolean readonly = isSubmitOrAudit(rootPageId, orgId, startdate, enddate, draftpurpose);

        // a step page may be a bill (e.g. the policy confirmation), opened on its record when there is one
        kd.bos.bill.BillShowParameter param = new kd.bos.bill.BillShowParameter();
        param.setFormId(pageType.getEntity());
        param.setParentPageId(getView().getPageId());
        param.setRootPageId(getView().getFormShowParameter().getRootPageId());
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> own = createCustomParams(orgId, startdate, enddate, status, focuspage);
        if (own != null) {
            customParams.putAll(own);
        }
        customParams.put("orgid", orgId);
        customParams.put("skssqq", startdate);
        customParams.put("skssqz", enddate);
        customParams.put("draftpurpose", draftpurpose);
        customParams.putIfAbsent("templatetype", templateType);
        customParams.put("status", status);
        customParams.put("focuspage", focuspage);
        customParams.put("rootPageId", rootPageId);
        customParams.put("readonly", readonly);
        customParams.put("draftId", getPageCache().get("draftId"));
        customParams.putIfAbsent("draftnumber", getModel().getValue("draftnumber"));
        DynamicObject record = queryDynamicObject(focuspage, templateType, orgId, startdate, enddate);
        if (record != null) {
            customParams.put("pkid", record.getPkValue());
            param.setPkId(record.getPkValue());
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTAINER);
        getPageCache().put("declarepageid", param.getPageId());
        getPageCache().put("focuspage", focuspage);
        if (focuspage.equals(String.valueOf(declarePageMap.size()))) {
            getPageCache().put("zlbpageid", param.getPageId());
        }
        getView().showForm(param);
        lightenForStatus(focuspage, status);
        setButtonVisible(focuspage);
        return true;
    }

    /**
     * Keeps the org's declaration type in its summary filing plan of the period ("declaretype": "2" the
     * filing head, "3" a branch) and the plan's summary way ("hzfs"), which the step pages read; neither without a plan.
     */
    private void cacheDeclarePlan(String orgId, String startdate, String enddate) {
        DynamicObject plan = startdate == null || enddate == null ? null
                : OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
        getPageCache().put("hzfs", plan == null ? null : plan.getString("summaryway"));
        getPageCache().remove("declaretype");
        for (DynamicObject row : plan == null ? new DynamicObjectCollection() : plan.getDynamicObjectCollection("orgrow")) {
            if (orgId.equals(row.getDynamicObject("orgid").getString("id"))) {
                getPageCache().put("declaretype", row.getString("declaration"));
            }
        }
    }

    /** Shows the step bar at focuspage with status steps done. */
    protected void lightenForStatus(String focuspage, String status) {
        DraftStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView());
    }

    /** Toolbar of a step: "forward" from step 2 on, "next" before the last step. */
    protected void setButtonVisible(String focuspage) {
        boolean last = focuspage.equals(String.valueOf(declarePageMap.size()));
        getView().setVisible(!"1".equals(focuspage), "forward");
        getView().setVisible(!last, "next");
        getView().setVisible(false, "exportsheet");
    }

    /**
     * The whole draft record (of the purpose's draft table) of the template, org, period and
     * purpose, or null; "generatebusinessdoc" is false when the record has none.
     */
    protected DynamicObject queryDraftBillObject(String templateType, String orgId, String startdate, String enddate, String draftpurpose) {
        DynamicObject found = StatusUtils.queryOne(templateType, orgId, startdate, enddate, draftpurpose);
        if (found == null) {
            return null;
        }
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(found.get("id"), kd.taxc.bdtaxr.common.draft.DraftService.getDraftTable(draftpurpose));
        if (draft != null && draft.get("generatebusinessdoc") == null) {
            draft.set("generatebusinessdoc", Boolean.FALSE);
        }
        return draft;
    }

    /** Whether the org's draft of the period is submitted ("B") or audited ("C"); kept as "cache_billstatus". */
    protected boolean isSubmitOrAudit(String rootPageId, String orgId, String startdate, String enddate, String draftpurpose) {
        DynamicObject draft = StatusUtils.queryOne(getTemplateType(), orgId, startdate, enddate, draftpurpose);
        String billstatus = draft == null ? "A" : draft.getString("billstatus");
        IFormView root = getView().getView(rootPageId);
        (root == null ? getView() : root).getPageCache().put("cache_billstatus", billstatus == null ? "A" : billstatus);
        return "B".equals(billstatus) || "C".equals(billstatus);
    }

    /** Whether the period is given and is a whole period of one of the tax limits (month, season). */
    protected boolean isValidDates(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            getView().showTipNotification("请先选择所属税期。");
            return false;
        }
        Date start = DateUtils.trunc(startDate);
        Date end = DateUtils.trunc(endDate);
        if (start.after(end)) {
            getView().showTipNotification("所属税期起不能晚于所属税期止。");
            return false;
        }
        if (start.compareTo(DateUtils.getFirstDateOfMonth(start)) != 0 || end.compareTo(DateUtils.trunc(DateUtils.getLastDateOfMonth(end))) != 0) {
            getView().showTipNotification("所属税期需为整月或整季度。");
            return false;
        }
        for (String limit : getTaxLimits()) {
            if (DateUtils.validDateRange(limit, start, end)) {
                return true;
            }
        }
        getView().showTipNotification("所选择的期间与缴纳期限不符，请重新选择。");
        return false;
    }

    /** The tax limits (period lengths) the draft may have: "month", "season". */
    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    /** Toolbar: "next", "forward", "save", "edit", "cancel". */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (!"recalc".equals(key) && !"refetch".equals(key)) {
            handle(key);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof kd.bos.form.control.Control) {
            handle(((kd.bos.form.control.Control) source).getKey());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /** Operations: "recalc" (reset) and "refetch" (fetch again), each asked first. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("recalc".equals(key) || "refetch".equals(key)) {
            handle(key);
        }
        if ("submit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "unaudit".equals(key)) {
            // the period's draft takes the workflow operation (its bill status changes)
            DynamicObject draft = queryDraftBillObject(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"),
                    getPageCache().get("skssqz"), getPageCache().get("draftpurpose"));
            if (draft != null) {
                DeclareUtils.submit(getView(), Collections.singletonList(draft.getPkValue()), key, draft.getDataEntityType().getName(), true);
            }
        }
    }

    private void handle(String key) {
        if (key == null) {
            return;
        }
        String focus = getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage");
        switch (key) {
            case "next":
                toStep(Integer.parseInt(focus) + 1);
                break;
            case "forward":
                if (Integer.parseInt(focus) > 1) {
                    showInnerTbPage(String.valueOf(Integer.parseInt(focus) - 1), getPageCache().get("orgid"));
                }
                break;
            case "recalc":
                getView().showConfirm(getMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("recalc", this));
                break;
            case "refetch":
                getView().showConfirm(getReFetchMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refetch", this));
                break;
            case "save":
                save();
                break;
            case "edit":
                getPageCache().put("edit", "true");
                break;
            case "cancel":
                getPageCache().put("edit", "false");
                break;
            default:
                if (key.startsWith("step") && key.substring(4).matches("\\d+")) {
                    int step = Integer.parseInt(key.substring(4));
                    if (step <= Integer.parseInt(maxStatus(getPageCache().get("status"), "0")) + 1 && step != Integer.parseInt(focus)) {
                        toStep(step);
                    }
                }
        }
    }

    /** Moves to a later (or any reached) step: checks, runs the work before it, then opens its page. */
    private void toStep(int step) {
        if (step > declarePageMap.size() || step < 1) {
            return;
        }
        String orgId = getPageCache().get("orgid");
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        String status = maxStatus(getPageCache().get("status"), "0");
        String focusPage = String.valueOf(step);
        if (orgId == null || !checkBeforeNextStep(orgId, startdate, enddate, status, focusPage)) {
            return;
        }
        DraftPluginDto dto = new DraftPluginDto();
        dto.setOrgId(orgId);
        dto.setStartDate(startdate);
        dto.setEndDate(enddate);
        dto.setFocusPage(focusPage);
        dto.setStatus(status);
        runEngineBeforeNextStep(dto);
        if (!"1".equals(dto.getAsyn())) {
            showInnerTbPage(focusPage, orgId);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        boolean yes = evt.getResult() == MessageBoxResult.Yes;
        if ("recalc".equals(evt.getCallBackId()) && yes) {
            recale();
        } else if ("refetch".equals(evt.getCallBackId()) && yes) {
            refetch();
        }
    }

    /** Reset: the draft data is deleted, the draft goes back to no step done and step 1 opens. */
    protected void recale() {
        String orgId = getPageCache().get("orgid");
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        if (orgId == null || startdate == null || enddate == null) {
            return;
        }
        String templateType = getTemplateType();
        deleteAllDraftData(templateType, orgId, startdate, enddate);
        StatusUtils.createStatus(templateType, orgId, startdate, enddate, "0", getPageCache().get("draftpurpose"),
                (String) getModel().getValue("draftnumber"));
        getPageCache().put("status", "0");
        showInnerTbPage("1", orgId);
    }

    /**
     * Fetch again: the engine task runs with calcType "refetch" (hand adjustments are kept). It leads to the accounting
     * sheets, so it passes the same gate as a move to step 2 (checkBeforeNextStep: period, licence, rules...).
     */
    protected void refetch() {
        String orgId = getPageCache().get("orgid");
        if (orgId == null || !checkBeforeNextStep(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"),
                maxStatus(getPageCache().get("status"), "0"), "2")) {
            return;
        }
        EngineModel model = getEngineModel(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"),
                getPageCache().get("draftpurpose"));
        Map<String, Object> params = new HashMap<>(model.getCustom());
        addCustomParams(params);
        params.put("calcType", "refetch");
        dispatch(params);
    }

    /** The engine model of the draft: org, period and purpose, with them also as custom values. */
    protected EngineModel getEngineModel(String orgId, String startdate, String enddate, String draftpurpose) {
        EngineModel model = new EngineModel(orgId, startdate, enddate);
        model.addCustom("orgid", orgId);
        model.addCustom("startdate", startdate);
        model.addCustom("enddate", enddate);
        model.addCustom("skssqq", startdate);
        model.addCustom("skssqz", enddate);
        model.addCustom("draftpurpose", draftpurpose);
        model.addCustom("templatetype", getTemplateType());
        model.addCustom("taxpayertype", getPageCache().get("taxpayertype"));
        return model;
    }

    /** Adds the draft's own parameters to an engine task's parameters. */
    protected void addCustomParams(Map<String, Object> params) {
    }

    /** Deletes the draft's own data of a reset. */
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
    }

    protected String getMsg() {
        return "重置底稿将清空原有底稿数据，确定要执行此操作？";
    }

    protected String getReFetchMsg() {
        return "确定要重新取数？";
    }

    /** Saves the step page shown (its "save" operation). */
    public void save() {
        String pageId = getPageCache().get("declarepageid");
        IFormView page = pageId == null ? null : getView().getView(pageId);
        if (page != null) {
            // step 1's policy record is tied to the period's draft (its sbbid), by which the engines read it
            DynamicObject draft = StatusUtils.queryOne(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"),
                    getPageCache().get("skssqz"), getPageCache().get("draftpurpose"));
            if (draft != null && "1".equals(getPageCache().get("focuspage"))) {
                page.getModel().getDataEntity().set("sbbid", draft.getLong("id"));
            }
            page.invokeOperation("save");
            getView().sendFormAction(page);
        }
        getPageCache().put("edit", "false");
    }

    protected abstract String getJobName();

    protected String getCaption() {
        return getJobName();
    }

    protected abstract String getJobId();

    protected abstract String getTaskClassName();

    /** The class handling clicks on the job's notification. */
    protected String getClickClassName() {
        return CalcTaskClick.class.getName();
    }

    /** The class name of the service run by dispatchDeclareTask on the last step. */
    protected String getSecondDraftReportTaskService() {
        return SecondDraftReportTaskService.class.getName();
    }

    /** Runs the engine task (getTaskClassName) as a job with the parameters; its end calls taskEndCallBack. */
    protected void dispatch(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getJobName());
        jobInfo.setId(getJobId());
        jobInfo.setTaskClassname(getTaskClassName());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(getCaption());
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, TASK_CALLBACK));
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * Runs operateKey of the service class (a SecondDraftReportTaskService) with the parameters; on
     * success declareTaskFinish gets a finished task whose data is the parameters, else the message shows.
     */
    protected void dispatchDeclareTask(IFormView view, String operateKey, String serviceClassName, Map<String, Object> params) {
        SecondDraftReportTaskService service;
        try {
            service = (SecondDraftReportTaskService) Class.forName(serviceClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create " + serviceClassName, e);
        }
        service.setView(view);
        BaseResult result = service.execute(operateKey, params);
        if (result != null && BaseResult.FAIL.equals(result.getCode())) {
            view.showErrorNotification(result.getMessage());
            return;
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(String.valueOf(System.nanoTime()));
        taskInfo.setTaskEnd(true);
        taskInfo.setData(JSON.toJSONString(params));
        declareTaskFinish(view, operateKey, taskInfo);
    }

    /** After a second-step task of dispatchDeclareTask ended. */
    public void declareTaskFinish(IFormView view, String operateKey, TaskInfo taskInfo) {
    }

    /** After the engine task of dispatch ended. */
    public void taskEndCallBack(TaskInfo taskInfo) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (TASK_CALLBACK.equals(event.getActionId()) && event.getReturnData() instanceof Map) {
            Object json = ((Map<?, ?>) event.getReturnData()).get("taskinfo");
            if (json != null) {
                taskEndCallBack(JSON.parseObject(String.valueOf(json), TaskInfo.class));
            }
        }
    }

    /** The field of the draft's attachments. */
    public String getAttachmentFieldName() {
        return null;
    }

    /** The panel of the draft's attachments. */
    public String getAttachmentPanelName() {
        return null;
    }

    private static String maxStatus(String a, String b) {
        int x = a != null && a.trim().matches("\\d+") ? Integer.parseInt(a.trim()) : 0;
        int y = b != null && b.trim().matches("\\d+") ? Integer.parseInt(b.trim()) : 0;
        return String.valueOf(Math.max(x, y));
    }

    private static synchronized String newReadNumber() {
        return "X" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }
}
