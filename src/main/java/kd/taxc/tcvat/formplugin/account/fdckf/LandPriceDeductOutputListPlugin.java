/*
 * Lists the land-price deductible amount (output) records and drives their batch generation as a
 * background job. When a list row is packaged, the period column shows a start-to-end range. The
 * "batchadd" operation opens a modal dialog seeded with the list's organization filter. Data
 * returned by that dialog becomes the parameters of a real-time job running
 * LandPriceDeductBatchCalcTask. When the job form closes, the task result is read back, shown to
 * the user, written to the operation log, and the list is refreshed.
 */
package kd.taxc.tcvat.formplugin.account.fdckf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.outputtax.fdckf.LandPriceDeductBatchCalcTask;

/**
 * 土地价款分摊可抵扣金额(销项)列表动态
 */
public class LandPriceDeductOutputListPlugin extends AbstractListPlugin {

    /**
     * Only the skssqq column is reformatted: its shown value becomes one string spanning skssqq to
     * skssqz, in the current user's date format. Every other column keeps its default display.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("skssqq".equals(columnDesc.getKey())){
            String date = DateUtils.getStartToEndDate(data.getDate("skssqq"), data.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The org.id values of the list's current filter are passed to the dialog as strings under
        // "orgids". With no org filter, the dialog opens with empty custom parameters.
        if("batchadd".equals(operateKey)){
            Map<String, Object> customParams = new HashMap<>();
            ControlFilters controlFilters = getControlFilters();
            List<Object> filter = controlFilters.getFilter("org.id");
            if(filter!=null) {
                List<String> orgs = filter.stream().map(a -> a.toString()).collect(Collectors.toList());
                customParams.put("orgids", orgs);
            }
            PageShowCommon.showForm(ShowType.Modal, "tcvat_fdc_jsdjmxtc", this.getView(), customParams, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Two callbacks arrive here: the batch dialog closing, and the job progress form
        // registered in dispatch closing under "taskcloseback". A dialog that returns null, such
        // as one cancelled, starts no job.
        if(actionId.equals("tcvat_fdc_jsdjmxtc")){
            Map<String,Object> returnData = (Map) closedCallBackEvent.getReturnData();
            if(returnData!=null)
                dispatch(returnData);
        }else if(StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Object returnData1 = closedCallBackEvent.getReturnData();
            if(returnData1 == null)
                return;
            if(returnData1 instanceof Map){
                Map<String,Object> result= (Map<String, Object>) returnData1;
                if(result.containsKey("taskinfo")){
                    String taskInfoStr = (String) result.get("taskinfo");
                    if(StringUtil.isNotBlank(taskInfoStr)){
                        // The task state comes back as a JSON string and is turned into a
                        // TaskInfo. Nothing happens until the task reports it has ended, so the
                        // list is not refreshed while the task is still running.
                        TaskInfo taskinfo= SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        //异步任务结束
                        if(taskinfo.isTaskEnd()){
                            String data = taskinfo.getData();
                            if(StringUtil.isNotBlank(data)) {
                                Map<String,Object> dataMap = (Map<String,Object>)SerializationUtils.fromJsonString(data,  Map.class);
                                // "success" must be the string "true". Any other value, or a
                                // missing key, leads to the error branch.
                                if("true".equals(dataMap.get("success"))){
                                    // When the task supplies a "totalmsg", a message box shows it
                                    // with "detailmsg" as its detail. Otherwise a plain success
                                    // notification shows for 3000 ms.
                                    if(dataMap.get("totalmsg") != null){
                                        String totalmsg = (String) dataMap.get("totalmsg");
                                        String detailmsg = (String) dataMap.get("detailmsg");
                                        this.getView().showMessage(totalmsg, detailmsg, MessageTypes.Default);
                                    }else{
                                        this.getView().showSuccessNotification(ResManager.loadKDString("批量生成任务运行结束。", "LandPriceDeductOutputListPlugin_0", "taxc-tcvat", new Object[0]), 3000);
                                    }
                                    // "successNOs" is a comma-separated list of numbers;
                                    // logOperation writes one log entry for each of them.
                                    if (dataMap.get("successNOs") != null) {
                                        String successNOs = (String) dataMap.get("successNOs");
                                        this.logOperation(successNOs);
                                    }
                                }else{
                                    // The task's own "message" is preferred, with a generic
                                    // failure text as the fallback.
                                    String message = (String)dataMap.getOrDefault("message", ResManager.loadKDString("批量生成任务运行失败。", "LandPriceDeductOutputListPlugin_1", "taxc-tcvat", new Object[0]));
                                    this.getView().showErrorNotification(message);
                                }
                            }
                            // The refresh runs for every ended task, including when the data
                            // string is blank or the run failed.
                            BillList billlist = (BillList) this.getControl("billlistap");
                            billlist.refreshData();
                        }

                    }

                }
            }
        }
    }

    /**
     * Each comma-separated number is put into the "%s" of the localized format and logged as a
     * separate entry under app "tcvat" and entity "tcvat_fdc_djdjxx_tz". Any exception is caught
     * and dropped, so a logging failure cannot interrupt the result handling in closedCallBack.
     */
    public void logOperation(String successNOs) {
        try {
            String operatename = ResManager.loadKDString("批量生成", "LandPriceDeductOutputListPlugin_3", "taxc-tcvat", new Object[0]);
            String format = ResManager.loadKDString("编号%s计算成功。", "LandPriceDeductOutputListPlugin_4", "taxc-tcvat", new Object[0]);
            String[] split = successNOs.split(",");
            for (String billno : split) {
                String operateDescription = String.format(format, billno);
                OperatorDialogUtils.operateDialogByAppid("tcvat", "tcvat_fdc_djdjxx_tz", operatename, operateDescription);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Builds a real-time job with a fresh random UUID as its id, run as the current user, whose
     * params are the dialog's return map. JobForm.dispatch shows the job form, and its close
     * callback leads back to closedCallBack as "taskcloseback".
     */
    protected void dispatch(Map<String,Object > customParams) {
        String appId = getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("批量生成任务", "LandPriceDeductOutputListPlugin_2", "taxc-tcvat", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(LandPriceDeductBatchCalcTask.class.getName());
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        jobInfo.setParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

}
