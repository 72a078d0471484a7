/*
 * Backs a form that compares accounting data with invoice data for a tax organisation and period,
 * and fills five entry grids with the result. On a new form it picks an organisation, either from
 * workflow parameters or from defaults, and sets default tax and write-off periods. Header edits
 * set a page-cache flag that blocks saving. The "generate" operation validates the header and runs
 * it as a background job. closedCallBack then reads the job's JSON result, fills the grids through
 * showEntryData, recomputes header totals through updateSum and clears the flag.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.business.tctb.writeoff.WfBusiness;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.job.JobUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareResultDto;
import kd.taxc.tcvat.common.util.ZzsOrgCheckUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AccInvCompareResultPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(AccInvCompareResultPlugin.class);
    private static final String SAVE = "save";
    private static final String ORG = "org";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";

    private static final String CURWFDATA = "curwfdata";
    private static final String NOWRITEOFF = "nowriteoff";
    /**
     * Page-cache key that holds "1" while header fields have changed since the last generated
     * result; beforeDoOperation refuses "save" while it is present, and closedCallBack removes it
     * after a successful result.
     */
    private static final String DATACHANGE = "datachange";


    private static final String WRITEOFFTYPEID = "writeofftypeid";
    private static final String WF_START_DATE = "wfstartdate";
    private static final String WF_END_DATE = "wfenddate";
    private static final String ENTRYENTITY = "entryentity";

    private static final String  TCVAT_ACC_INV_COMP = "tcvat_acc_inv_comp";

    /**
     * Maps each entry column key to the header field that holds its total. The text after
     * "curwfdata" or "nowriteoff" is the entry suffix, so "curwfdata1" sums column curwfdata1 of
     * entryentity1 into wqkpbqqramtsum, and plain "curwfdata" reads entryentity.
     */
    private Map<String, String> sumMap = new HashMap<String, String>(){
        {
            put(CURWFDATA, "bqkpbqqramtsum");
            put(CURWFDATA + "1", "wqkpbqqramtsum");
            put(CURWFDATA + "2", "bqkpwqqramtsum");
            put(NOWRITEOFF + "3", "bqwkpbqqramtsum");
            put(NOWRITEOFF + "4", "bqkpbqwqramtsum");
        }
    };

    private WfBusiness wfBusiness = new WfBusiness();

    /**
     * Replaces the helper that beforeF7Select uses to look up the allowed write-off scenes.
     */
    public void setWfBusiness(WfBusiness wfBusiness) {
        this.wfBusiness = wfBusiness;
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so that beforeF7Select can narrow the wfsceneid picker.
        BasedataEdit wfscene = this.getControl("wfsceneid");
        wfscene.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject org = null;
        // Custom param "fromwf" equal to "1" means org and scene ids were passed in; both are
        // parsed as longs, so a missing or non-numeric value throws instead of falling back to the
        // defaults below.
        if ("1".equals(customParams.get("fromwf"))) {
            String orgid = (String) customParams.get("orgid");
            this.getModel().setValue(ORG, Long.parseLong(orgid));
            org = (DynamicObject) this.getModel().getValue(ORG);
            String wfscene = (String) customParams.get("wfscene");
            this.getModel().setValue("wfsceneid", Long.parseLong(wfscene));
        } else {
            // 设置缺省纳税主体
            org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                // Without a preset org, the user's current org is used if it is a tax main entity.
                // Otherwise each permitted taxpayer org is checked, and the last one in the list
                // that passes ZzsOrgCheckUtil wins; org stays null if none passes or the list is
                // empty.
                Long orgId = RequestContext.get().getOrgId();
                TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
                if (Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
                    this.getModel().setValue(ORG, orgId);
                } else {
                    TaxResult<List<Long>> orgIdTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
                    List<Long> orgIdList = orgIdTaxResult.getData();
                    Long orgid = null;
                    for (Long id : orgIdList) {
                        String failInfo = ZzsOrgCheckUtil.checkOrg(id.toString(), TCVAT_ACC_INV_COMP);
                        if (StringUtils.isBlank(failInfo)) {
                            orgid = id;
                        }
                    }
                    this.getModel().setValue(ORG, orgid);
                }

                // Re-read the field so that org holds the loaded record rather than only the id
                // just set.
                org = (DynamicObject) this.getModel().getValue(ORG);
            } else {
                // A preset org that fails the check is reported and cleared, so the tax period
                // defaults to empty.
                String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"), TCVAT_ACC_INV_COMP);
                if (StringUtils.isNotBlank(failInfo)) {
                    this.getView().showErrorNotification(failInfo);
                    this.getModel().setValue(ORG, null);
                    org = null;
                }
            }
        }
        // 设置默认期间
        if (org != null) {
            initPeriod(org.getString("id"));
        } else {
            initPeriod(null);
        }

        // New forms start with the result panel hidden and the empty-data panel shown;
        // afterLoadData and a successful generate reverse this.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"nodatapanel"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"nodatapanel"});
    }

    @Override
    public void afterBindData(EventObject e) {
        controlFieldVisible();
    }

    /**
     * Shows nowriteofftax instead of nowriteoff4 only when the selected write-off type has the
     * fixed number below; nothing changes while no type is selected.
     */
    private void controlFieldVisible() {
        DynamicObject value = (DynamicObject) this.getModel().getValue(WRITEOFFTYPEID);
        if (value != null) {
            if (value.getString("number").equals("HXLB-240904-00008009")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"nowriteofftax"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"nowriteoff4"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"nowriteofftax"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"nowriteoff4"});
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // A change to either tax-period date revalidates at once (invalidData shows its own
        // notifications) and marks the data as changed; the other header fields only mark the
        // change and refresh field visibility.
        if (START_DATE.equals(name) || END_DATE.equals(name)) {
            invalidData();
            getPageCache().put(DATACHANGE, "1");
        } else if (ORG.equals(name) || WRITEOFFTYPEID.equals(name) || WF_START_DATE.equals(name) || WF_END_DATE.equals(name) || "wfsceneid".equals(name)) {
            getPageCache().put(DATACHANGE, "1");
            controlFieldVisible();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        // Saving is refused while the DATACHANGE flag is set, so the stored grids match the header
        // they were generated from.
        if (SAVE.equals(operateKey)) {
            String dataChange = (String) getPageCache().get(DATACHANGE);
            if (StringUtils.isNotBlank(dataChange)) {
                getView().showTipNotification(ResManager.loadKDString("单据头字段有更改，请点击生成结果按钮后再保存。", "AccInvCompareResultPlugin_0", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if ("generate".equals(operateKey) && result != null && result.isSuccess()) {
            // Even after a successful "generate" operation, an invalid header or a missing
            // write-off scene ends here without starting a job.
            if (invalidData() || this.getModel().getValue("wfsceneid") == null) {
                return;
            }
            AccInvCompareResultDto request = buildDto();
            Map<String, Object> businessParams = new HashMap<>();
            // The request reaches the job as JSON under "requestDto". The task class and the
            // callback action "generate" are named by string, so that action id must match the one
            // closedCallBack checks.
            businessParams.put("requestDto", SerializationUtils.toJsonString(request));
            String taskName = ResManager.loadKDString("生成结果单", "AccInvCompareResultPlugin_4", "taxc-tcvat", new Object[0]);
            JobFormInfo jobFormInfo = JobUtils.createJobFormInfo(this.getView(), businessParams, taskName, "kd.taxc.tcvat.business.task.InAccInvCompareTask", "generate", this.getClass().getTypeName(), "kd.taxc.bdtaxr.business.tctb.writeoff.task.AutoWfTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
            // The button stays disabled until closedCallBack sees the job end, which prevents a
            // second job for the same form.
            getView().setEnable(false, "bar_generate");
        }
    }

    /**
     * Only when "taskend" is "true" and the task data carries "success" = "true" is the "result"
     * JSON turned into the dto and spread over the five grids. A failed task shows its "message".
     * The generate button is re-enabled whenever taskend is "true", even if no data could be read.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("generate")) {

            final HashMap<String, Object> result = (HashMap) closedCallBackEvent.getReturnData();
            if (result != null && "true".equals(result.get("taskend"))) {
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            if (StringUtil.isNotBlank(data)) {
                                Map<String, Object> dataMap = (Map) SerializationUtils.fromJsonString(data, Map.class);
                                if ("true".equals(dataMap.get("success"))) {
                                    String dtobase64 = (String) dataMap.get("result");
                                    AccInvCompareResultDto dto = (AccInvCompareResultDto) SerializationUtils.fromJsonString(dtobase64, AccInvCompareResultDto.class);
                                    showEntryData(ENTRYENTITY, dto.getEntryMap());
                                    showEntryData("entryentity1", dto.getEntryMap1());
                                    showEntryData("entryentity2", dto.getEntryMap2());
                                    showEntryData("entryentity3", dto.getEntryMap3());
                                    showEntryData("entryentity4", dto.getEntryMap4());
                                    // Totals are computed for the selected scene, or 0 when no
                                    // scene is selected.
                                    long writeoffSceneId = getWriteoffSceneId();
                                    sumMap.keySet().forEach(key -> updateSum(key, writeoffSceneId));
                                    getPageCache().remove(DATACHANGE);


                                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"nodatapanel"});
                                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AccInvCompareResultPlugin_1", "taxc-tcvat", new Object[0]));
                                } else {
                                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败：%s", "AccInvCompareResultPlugin_5", "taxc-tcvat", new Object[0]), dataMap.get("message")));
                                }
                            }
                        }
                    }
                }
                getView().setEnable(true, "bar_generate");
            }
        } // 公共拓展的回调逻辑
        // Runs for every close action, not only "generate", so extension plugins see all
        // callbacks.
        closedCallBackExtCall(closedCallBackEvent);

    }


    /**
     * Finds the first form plugin whose name ends with "ExtPlugin" and calls its public
     * closedCallBackExt(IFormPlugin, ClosedCallBackEvent) reflectively, passing this plugin and
     * the event. With no such plugin nothing happens; a missing method or an exception from the
     * call is only logged.
     */
    public void closedCallBackExtCall(ClosedCallBackEvent closedCallBackEvent) {
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin extPlugin = null;

        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if(name.endsWith("ExtPlugin")) {
                extPlugin = plugin;
                break;
            }
        }

        if(extPlugin != null) {
            Class<?> pluginClass = extPlugin.getClass();

            try {
                Method closedMethod = pluginClass.getMethod("closedCallBackExt", new Class[]{IFormPlugin.class, ClosedCallBackEvent.class});
                closedMethod.invoke(extPlugin, new Object[]{this, closedCallBackEvent});
            } catch (Throwable e) {
                logger.error("closedCallBackExtCall error!", e);
            }
        }

    }

    /**
     * Replaces all rows of one entry with the given maps. A blank entry name or a null list leaves
     * the entry untouched, while an empty list clears it.
     */
    public void showEntryData(String entryName, List<Map<String, Object>> entryData) {
        if (StringUtils.isBlank(entryName) || entryData == null) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        DynamicObjectType dot = entryEntity.getDynamicObjectType();
        // Entry columns carry the entry's suffix, which is stripped to get the map key. For
        // entryentity2, column curwfdata2 reads key curwfdata, and a basedata column ending in
        // "_id" also drops "_id". For entryentity the suffix is empty, so names are used as they
        // are.
        String suffix = entryName.replace(ENTRYENTITY,"");
        DataEntityPropertyCollection properties = dot.getProperties();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryName);
        for (Map<String, Object> entryDatum : entryData) {
            int index = this.getModel().createNewEntryRow(entryName);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // Row key and sequence are managed by the model, so they are not copied from the
                // map.
                if ("id".equals(name) || "seq".equals(name)) {
                    continue;
                }
                if (name.endsWith("_id")) {
                    this.getModel().setValue(name, entryDatum.get(name.replace(suffix,"").replace("_id", "")), index);
                } else {
                    this.getModel().setValue(name, entryDatum.get(name.replace(suffix,"")), index);
                }
            }
        }
        // After the rows are written, the model cache is refreshed and only this entry's grid is
        // redrawn.
        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(entryName);
    }

    /**
     * Needs org and wfsceneid to be set; afterDoOperation calls it only after invalidData and the
     * scene check pass.
     */
    private AccInvCompareResultDto buildDto() {
        AccInvCompareResultDto request = new AccInvCompareResultDto();
        request.setOutWf(true);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        request.setOrgId(org.getLong("id"));
        request.setStartDate((Date) this.getModel().getValue(START_DATE));
        request.setEndDate((Date) this.getModel().getValue(END_DATE));
        DynamicObject wfscene = (DynamicObject) this.getModel().getValue("wfsceneid");
        request.setWfsceneId(wfscene.getLong("id"));
        request.setWfStartDate((Date) this.getModel().getValue(WF_START_DATE));
        request.setWfEndDate((Date) this.getModel().getValue(WF_END_DATE));

        return request;
    }

    /**
     * Returns the id of the selected write-off scene, or 0 when none is selected.
     */
    private long getWriteoffSceneId() {

        DynamicObject writeOffType = (DynamicObject) this.getModel().getValue("wfsceneid");

        long writeoffTypeId = writeOffType == null ? 0L : writeOffType.getLong("id");

        return writeoffTypeId;
    }

    /**
     * The tax period comes from PeriodService for the org and today's date, with the end date
     * truncated; with no org both dates are cleared. The write-off range is reset to the first and
     * last day of the current month in either case.
     */
    private void initPeriod(String orgId) {
        // 设置缺省期间
        if (orgId != null) {
            Map<String, java.util.Date> periodMap = PeriodService.preTaxPeriod(orgId, new java.util.Date());
            java.util.Date startDate = periodMap.get("startDate");
            java.util.Date endDate = periodMap.get("endDate");
            this.getModel().setValue(START_DATE, startDate);
            this.getModel().setValue(END_DATE, DateUtils.trunc(endDate));
        } else {
            this.getModel().setValue(START_DATE, null);
            this.getModel().setValue(END_DATE, null);
        }
        
        this.getModel().setValue(WF_START_DATE, DateUtils.getFirstDateOfMonth(new Date()));
        this.getModel().setValue(WF_END_DATE, DateUtils.getLastDateOfMonth1(new Date()));
    }

    /**
     * Sums one entry column into its header total from sumMap. The text after the prefix selects
     * the entry: for example, "nowriteoff3" sums column nowriteoff3 of entryentity3 into
     * bqwkpbqqramtsum. An empty entry writes zero, and keys that are absent from sumMap do
     * nothing.
     */
    private void updateSum(String field, Long wfsceneId) {
        if (StringUtils.isBlank(field)) {
            return;
        }
        String suffix = "";
        if (field.startsWith(CURWFDATA)) {
            suffix = field.replace(CURWFDATA, "");
        } else if (field.startsWith(NOWRITEOFF)) {
            suffix = field.replace(NOWRITEOFF, "");

        }
        String sumField = sumMap.get(field);
        if (StringUtils.isNotBlank(sumField)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY + suffix);
            if (CollectionUtils.isNotEmpty(entryEntity)) {

                if ("bqkpbqwqramtsum".equals(sumField) && wfsceneId.equals(0L)) {
                }
                String finalField = field;
                BigDecimal sum = entryEntity.stream()
                        .map(row -> row.getBigDecimal(finalField))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);

                this.getModel().setValue(sumField, sum);
            } else {
                this.getModel().setValue(sumField, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Returns true when the header cannot be used. That covers a missing org, start date or end
     * date (with no message), an org failing ZzsOrgCheckUtil, a period that is not a whole month
     * or quarter, and a period that does not match the org's filing deadline.
     */
    public boolean invalidData(){
        Date startdate = (Date) getModel().getValue(START_DATE);
        Date enddate = (Date) getModel().getValue(END_DATE);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null && startdate != null && enddate != null){
            String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"),TCVAT_ACC_INV_COMP);
            if (StringUtils.isNotBlank(failInfo)) {
                this.getView().showErrorNotification(failInfo);
                return true;
            }
            boolean nature = TaxDeclarationService.isNature(startdate, enddate);
            if (!nature) {
                this.getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度。", "AccInvCompareResultPlugin_2", "taxc-tcvat", new Object[0]));
                return true;
            }
            // Deadline code "aysb" gives a month limit and "ajsb" a season limit; any other code
            // leaves taxlimit null, which is passed to DateUtils.validDateRange as it is.
            String deadLine = TaxDeclareHelper.getDeadLine("nssb", org.getString("id"), startdate, enddate);
            String taxlimit = null;
            if ("aysb".equals(deadLine)) {
                taxlimit = "month";
            }
            if ("ajsb".equals(deadLine)) {
                taxlimit = "season";
            }
            if(!DateUtils.validDateRange(taxlimit, startdate, enddate)){
                this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "AccInvCompareResultPlugin_3", "taxc-tcvat", new Object[0]));
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Limits the scene picker to the ids returned for record configuration "tcvat_wfrecord_out";
     * other F7 fields are unaffected.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("wfsceneid".equals(name)) {
            List<Long> longs = wfBusiness.queryWfSceneByRecordConfNumber("tcvat_wfrecord_out");
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id","in",longs));
        }
    }


}
