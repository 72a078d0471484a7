/*
 * Runs one draft-generation sub-task from the map that TaskMessageBuilder built. It fills a
 * DraftRequest from "orgid", "startdate" and "enddate", sends it as JSON to the RtaGenerateService
 * "generate" method of the tcvat app, and parses the reply as an EngineResponse. The returned map
 * carries the success flag as text, the task id, the serial number passed in, the response
 * message, and any skssqq and skssqz dates in the response data.
 */
package kd.taxc.tcvat.business.task;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.business.taskmonitor.AbstractTaskMonitorDetail;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;

public class SingleRtaGenerateTask extends AbstractTaskMonitorDetail {

    public static final String SERVICE_NAME = "RtaGenerateService";
    public static final String METHOD_NAME = "generate";
    private static final Log logger = LogFactory.getLog(SingleRtaGenerateTask.class);

    @Override
    public Map<String, Object> buildSubTaskParams(RequestContext requestContext, Map<String, Object> taskParamsMap) {
        logger.info("SingleRtaGenerateTask taskid:{}, params：{}", taskId, taskParamsMap);
        DraftRequest draftRequest = new DraftRequest();
        draftRequest.setOrgId((String) taskParamsMap.get("orgid"));
        // Dates are parsed only when the param is a String; a missing or non-String value leaves
        // the date null.
        draftRequest.setStartDate(taskParamsMap.get("startdate") instanceof String?DateUtils.stringToDate((String) taskParamsMap.get("startdate")):null);
        draftRequest.setEndDate(taskParamsMap.get("enddate") instanceof String?DateUtils.stringToDate((String) taskParamsMap.get("enddate")):null);
        // The service takes one JSON string argument and answers with JSON text.
        String result = (String)DispatchServiceHelper.invokeBizService("taxc", "tcvat",SERVICE_NAME,METHOD_NAME,new Object[]{SerializationUtils.toJsonString(draftRequest)});
        EngineResponse response = SerializationUtils.fromJsonString(result, EngineResponse.class);
        Boolean success = response.getSuccess();
        Map<String, Object> responseData = (Map)response.getData();
        Map<String, Object> params = new HashMap<>();
        // The period dates are added only when the response has data and the key is present; they
        // are stored as Date objects, not as strings.
        if(Objects.nonNull(responseData)){
            if(Objects.nonNull(responseData.get("skssqq"))){
                params.put("skssqq", DateUtils.stringToDate((String) responseData.get("skssqq")));
            }
            if(Objects.nonNull(responseData.get("skssqz"))){
                params.put("skssqz", DateUtils.stringToDate((String) responseData.get("skssqz")));
            }
        }
        params.put("success", success.toString()); //"true" or "false"
        params.put("taskId", taskId);
        // Copied unchanged from the incoming params.
        params.put("taskSerialNumber", taskParamsMap.get("taskSerialNumber"));
        params.put("executeDetail", response.getMessage());
        logger.info("SingleRtaGenerateTask taskId：{}；result：{}；message：{}", taskId, success.toString(), response.getMessage());
        return params;
    }
}
