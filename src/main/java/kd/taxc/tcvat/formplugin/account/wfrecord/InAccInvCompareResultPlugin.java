/*
 * Drives a form that compares input-tax accounting data with invoices for one tax organization and
 * period. On a new form it picks and checks the organization, fills default tax and write-off
 * periods, and shows an empty placeholder panel. Edits to header fields set a page-cache flag, and
 * that flag blocks saving. A successful generate operation validates the header, serializes a
 * request into a background job and disables the generate button. When the job form closes, the
 * returned result fills three entry grids, clears the flag and re-enables the button, and every
 * close callback is then forwarded by reflection to a plugin whose name ends in ExtPlugin.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import java.lang.reflect.Method;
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

public class InAccInvCompareResultPlugin  extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(InAccInvCompareResultPlugin.class);

    private static final String SAVE = "save";
    private static final String ORG = "org";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Page-cache key whose presence marks the header as edited since the last generated result. It
     * is set in propertyChanged, checked before save, and removed after a successful generate.
     */
    private static final String DATACHANGE = "datachange";
    private static final String WRITEOFFTYPEID = "writeofftypeid";
    private static final String WF_START_DATE = "wfstartdate";
    private static final String WF_END_DATE = "wfenddate";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Form number passed to the organization check, so permission failures are judged against this
     * comparison form.
     */
    private static final String TCVAT_ACC_INV_COMP = "tcvat_in_accinv_comp";

    public  static final String WFSCENEID = "wfsceneid";

    /**
     * Service used only to list the write-off scenes allowed in the scene picker; setWfBusiness
     * can replace it.
     */
    private WfBusiness wfBusiness = new WfBusiness();

    public void setWfBusiness(WfBusiness wfBusiness) {
        this.wfBusiness = wfBusiness;
    }


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the pre-selection listener of the scene picker only, so
        // beforeF7Select below sees just that field.
        BasedataEdit wfscene = this.getControl(WFSCENEID);
        wfscene.addBeforeF7SelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject org = null;
        // When the form is opened from a write-off record, the caller must pass orgid and wfscene
        // as numeric strings. They are parsed and set directly, and no organization check runs in
        // this branch.
        if ("1".equals(customParams.get("fromwf"))) {
            String orgid = (String) customParams.get("orgid");
            this.getModel().setValue(ORG, Long.parseLong(orgid));
            org = (DynamicObject) this.getModel().getValue(ORG);
            String wfscene = (String) customParams.get("wfscene");
            this.getModel().setValue(WFSCENEID, Long.parseLong(wfscene));
        } else {
            org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                Long orgId = RequestContext.get().getOrgId();

                // With no organization yet, the login organization is used when it is a tax main
                // body; otherwise the user's permitted taxpayer organizations are tried.
                TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
                if (Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
                    this.getModel().setValue(ORG, orgId);
                }else{
                    TaxResult<List<Long>> orgIdTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
                    List<Long> orgIdList = orgIdTaxResult.getData();
                    Long orgid = null;
                    // The loop does not stop at the first match, so the last id that passes the
                    // check wins. With ids 10, 20 and 30 where 10 and 30 pass, 30 is set; if none
                    // pass, the field is set to null.
                    for(Long id:orgIdList){
                        String  failInfo = ZzsOrgCheckUtil.checkOrg(id.toString(), TCVAT_ACC_INV_COMP);
                        if(StringUtils.isBlank(failInfo)){
                            orgid = id;
                        }
                    }
                    this.getModel().setValue(ORG, orgid);
                }
                // Re-read so that org holds the base-data object the model resolved from the id,
                // or null.
                org = (DynamicObject) this.getModel().getValue(ORG);
            }else {
                // An organization already on the form is kept only if it passes the permission
                // check; on failure the error is shown and the field is cleared.
                String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"), TCVAT_ACC_INV_COMP);
                if (StringUtils.isNotBlank(failInfo)) {
                    this.getView().showErrorNotification(failInfo);
                    this.getModel().setValue(ORG, null);
                    org = null;//机构权限校验
                }
            }
        }
        // A null organization leaves the tax period empty, but the write-off dates are still
        // defaulted.
        if (org != null) {
            initPeriod(org.getString("id"));
        } else {
            initPeriod(null);
        }
        // A new form has no generated result, so the result panel stays hidden until
        // closedCallBack shows it.
        getView().setVisible(Boolean.FALSE,"flexpanelap");
        getView().setVisible(Boolean.TRUE,"nodatapanel");
    }

    @Override
    public void afterLoadData(EventObject e) {
        getView().setVisible(Boolean.TRUE,"flexpanelap");
        getView().setVisible(Boolean.FALSE,"nodatapanel");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Date edits are validated at once so period messages appear immediately. The result of
        // invalidData is ignored here, and the field is marked changed either way.
        if (START_DATE.equals(name) || END_DATE.equals(name)) {
            invalidData();//日期增加校验
            getPageCache().put(DATACHANGE, "1");
        } else if (ORG.equals(name) || WRITEOFFTYPEID.equals(name) || WF_START_DATE.equals(name) || WF_END_DATE.equals(name) || WFSCENEID.equals(name)) {
            getPageCache().put(DATACHANGE, "1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Saving is refused while the change flag is present, so a stored record cannot pair a
        // header with entries generated for different header values.
        if(SAVE.equals(operateKey)){
            String dataChange = getPageCache().get(DATACHANGE);
            if(StringUtils.isNotBlank(dataChange)){
                this.getView().showTipNotification(ResManager.loadKDString("单据头字段有更改，请点击生成结果按钮后再保存。", "InAccInvCompareResultPlugin_0", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the job form opened by afterDoOperation uses the generate action id. For it, the
        // return data must say taskend is true, and the job data must report success before the
        // grids are refilled.
        if(actionId.equals("generate")) {
            HashMap<String,Object> result = (HashMap<String,Object>)closedCallBackEvent.getReturnData();
            if (result != null && "true".equals(result.get("taskend"))) {
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            if (StringUtil.isNotBlank(data)) {
                                // The job's data is a JSON map with success, result and message
                                // keys. The result entry holds the serialized comparison dto,
                                // whose three entry maps feed the three grids.
                                Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                                if ("true".equals(dataMap.get("success"))) {
                                    String dtobase64 = (String) dataMap.get("result");
                                    AccInvCompareResultDto dto = SerializationUtils.fromJsonString(dtobase64, AccInvCompareResultDto.class);
                                    showEntryData("entryentity", dto.getEntryMap());
                                    showEntryData("entryentity1", dto.getEntryMap1());
                                    showEntryData("entryentity2", dto.getEntryMap2());
                                    // Clearing the flag here is what allows saving again after a
                                    // successful run.
                                    getPageCache().remove(DATACHANGE);
                                    getView().setVisible(Boolean.TRUE, "flexpanelap");
                                    getView().setVisible(Boolean.FALSE,"nodatapanel");
                                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InAccInvCompareResultPlugin_1", "taxc-tcvat", new Object[0]));
                                } else {
                                    // A failed job keeps the old grids and the change flag, so
                                    // saving stays blocked.
                                    getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败：%s", "InAccInvCompareResultPlugin_5", "taxc-tcvat", new Object[0]), dataMap.get("message")));
                                }
                            }
                        }
                    }
                }
                // Re-enabled whenever the task has ended, whether or not its data reported
                // success.
                getView().setEnable(Boolean.TRUE, new String[]{"bar_generate"});
            }
        }

        // Runs for every closed callback, not only for generate.
        closedCallBackExtCall(closedCallBackEvent);
    }

    /**
     * Scans this view's plugin list for the first plugin whose name ends in ExtPlugin. It then
     * calls that plugin's public closedCallBackExt(IFormPlugin, ClosedCallBackEvent) with this
     * plugin and the event. A missing method, or any error the method throws, is logged and not
     * rethrown, so the base form keeps working when no such extension exists.
     */
    public void closedCallBackExtCall(ClosedCallBackEvent closedCallBackEvent){
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();

        IFormPlugin extPlugin = null;
        for (IFormPlugin plugin:pluginList) {
            String name = plugin.getPluginName();
            if(name.endsWith("ExtPlugin")) {
                extPlugin = plugin;
                break;
            }
        }

        if(extPlugin != null) {
            Class<?> pluginClass = extPlugin.getClass();
            try {
                Method closedMethod = pluginClass.getMethod("closedCallBackExt", IFormPlugin.class, ClosedCallBackEvent.class);
                closedMethod.invoke(extPlugin,this,closedCallBackEvent);
            } catch (Throwable e) {
                logger.error("closedCallBackExtCall error!", e);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // Work runs only after the generate operation itself succeeded. Invalid header data or a
        // missing scene stop it without opening the job; invalidData has already shown its own
        // message.
        if("generate".equals(operateKey) && result != null && result.isSuccess()){
            //先校验数据，再弹框
            if(invalidData() || this.getModel().getValue(WFSCENEID) == null){
                return;
            }
            AccInvCompareResultDto request = buildDto();//设置参数信息
            Map<String, Object> businessParams = new HashMap<>();
            businessParams.put("requestDto", SerializationUtils.toJsonString(request));
            String taskName = ResManager.loadKDString("生成结果单", "InAccInvCompareResultPlugin_4", "taxc-tcvat", new Object[0]);
            // The job runs the named task class with the serialized request. Generate is the
            // action id that closedCallBack matches, and this class's name is passed as the
            // callback target.
            JobFormInfo jobFormInfo = JobUtils.createJobFormInfo(
                    getView(), businessParams, taskName, "kd.taxc.tcvat.business.task.InAccInvCompareTask",
                    "generate", this.getClass().getTypeName(),
                    "kd.taxc.bdtaxr.business.tctb.writeoff.task.AutoWfTaskClick");
            JobForm.dispatch(jobFormInfo, getView());
            // Disabled so the job cannot be started twice; closedCallBack enables it again when
            // the task ends.
            getView().setEnable(Boolean.FALSE, new String[]{"bar_generate"});
        }
    }


    /**
     * Replaces all rows of one entry grid with the given maps, one row per map. Each column reads
     * the map key formed by removing the grid's suffix (the part of entryName after entryentity),
     * and for base-data columns also the _id ending. For entryentity1, a column name1 reads key
     * name and org1_id reads key org; for entryentity the suffix is empty and column names are
     * used unchanged. A blank name or a null list leaves the grid untouched.
     */
    public void showEntryData(String entryName, List<Map<String,Object>> entryData){
        if(StringUtils.isBlank(entryName) || entryData == null){
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        DynamicObjectType dot = entryEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = dot.getProperties();
        String suffix = entryName.replace(ENTRYENTITY, "");
        //每个分录属性对应一列，按去掉分录后缀的字段名取值
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryName);
        for (Map<String, Object> entryDatum : entryData) {
            int index = this.getModel().createNewEntryRow(entryName);
            for(IDataEntityProperty property : properties) {
                String name = property.getName();
                // Row id and sequence are left to the newly created row rather than read from the
                // map.
                if("id".equals(name) || "seq".equals(name)){
                    continue;
                }
                if(name.endsWith("_id")) {
                    this.getModel().setValue(name, entryDatum.get(name.replace(suffix, "").replace("_id", "")), index);
                }else{
                    this.getModel().setValue(name, entryDatum.get(name.replace(suffix, "")), index);
                }
            }
        }

        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(entryName);
    }

    /**
     * The caller must ensure that the organization and scene are set, otherwise getLong is called
     * on null. afterDoOperation ensures this through invalidData and its own scene check.
     */
    private AccInvCompareResultDto buildDto() {
        AccInvCompareResultDto request = new AccInvCompareResultDto();
        request.setInWf(true);
        //税务组织
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        request.setOrgId(org.getLong("id"));
        //日期范围
        request.setStartDate((Date) this.getModel().getValue(START_DATE));
        request.setEndDate((Date) this.getModel().getValue(END_DATE));
        //核销场景
        DynamicObject wfscene = (DynamicObject)this.getModel().getValue(WFSCENEID);
        request.setWfsceneId(wfscene.getLong("id"));
        //核销日期
        request.setWfStartDate((Date) this.getModel().getValue(WF_START_DATE));
        request.setWfEndDate((Date) this.getModel().getValue(WF_END_DATE));
        return request;
    }

    /**
     * The tax period comes from PeriodService for the organization and today's date, with the end
     * date passed through DateUtils.trunc. The write-off range always defaults to the first and
     * last dates of the current month, even when orgId is null.
     */
    private void initPeriod(String orgId) {
        if(orgId != null) {
            Map<String, Date> periodMap = PeriodService.preTaxPeriod(orgId, new Date());
            Date startDate = periodMap.get("startDate");
            Date endDate = periodMap.get("endDate");
            this.getModel().setValue("startdate", startDate);
            this.getModel().setValue("enddate", DateUtils.trunc(endDate));
        }else{
            this.getModel().setValue("startdate", null);
            this.getModel().setValue("enddate", null);
        }
        this.getModel().setValue("wfstartdate", DateUtils.getFirstDateOfMonth(new Date()));
        this.getModel().setValue("wfenddate", DateUtils.getLastDateOfMonth1(new Date()));
    }

    /**
     * Returns true when the header cannot be used, and shows a message in every case except
     * missing values. The organization and both dates must be present, the organization must pass
     * the permission check, the range must be a whole month or quarter, and the range must match
     * the filing frequency. A deadline code of aysb sets a monthly limit and ajsb a quarterly one;
     * any other code leaves the limit null for validDateRange.
     */
    private boolean invalidData() {
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null || startdate == null || enddate == null) {
            return true;
        }else{
            String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"), TCVAT_ACC_INV_COMP);
            if (StringUtils.isNotBlank(failInfo)) {
                this.getView().showErrorNotification(failInfo);
                return true;
            }
            boolean nature = TaxDeclarationService.isNature(startdate, enddate);
            if (!nature) {
                this.getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度。", "InAccInvCompareResultPlugin_2", "taxc-tcvat", new Object[0]));
                return true;
            }
            String deadLine = TaxDeclareHelper.getDeadLine("nssb", org.getString("id"), startdate, enddate);
            String taxlimit = null;
            if ("aysb".equals(deadLine)) {
                taxlimit = "month";
            }
            if ("ajsb".equals(deadLine)) {
                taxlimit = "season";
            }

            if (!DateUtils.validDateRange(taxlimit, startdate, enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "InAccInvCompareResultPlugin_3", "taxc-tcvat", new Object[0]));
                return true;
            }
            return false;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //仅可选择进项核销记录配置中的核销场景
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the scene field is filtered: choices are limited to the ids the write-off service
        // returns for the record config tcvat_in_wfrecord_lr.
        if (WFSCENEID.equals(name)) {
            List<Long> longs = wfBusiness.queryWfSceneByRecordConfNumber("tcvat_in_wfrecord_lr");
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", longs));
        }
    }
}
