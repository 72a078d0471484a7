/*
 * Runs an input-tax comparison as a scheduled task and hands the outcome back as custom data. It
 * reads a JSON AccInvCompareResultDto from the "requestDto" param and uses isInWf to choose
 * between generateInResult and generateResult on TcvatWfRecordService. The returned dto is sent
 * back as JSON under "result", along with "success" and "message". Progress is reported at 10 on
 * start, at 90 only on failure, and at 100 on every run.
 */
package kd.taxc.tcvat.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tcvat.business.service.wfrecord.TcvatWfRecordService;
import kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareResultDto;

/**
 * 进项税额校验对比
 *
 */
public class InAccInvCompareTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InAccInvCompareTask.class);
    private TcvatWfRecordService service = new TcvatWfRecordService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Collects the keys read by the caller: "result" on success, "success" as the text "true"
        // or "false", and "message".
        Map<String, Object> result = new HashMap<>();
        String msg = "";
        try {
            logParams(params);
            feedback(10,null);
            String requestDto = (String)params.get("requestDto");
            //转换为dto
            AccInvCompareResultDto request = SerializationUtils.fromJsonString(requestDto, AccInvCompareResultDto.class);
            AccInvCompareResultDto dto = null;
            // The workflow case and the plain case each call a different service method, but both
            // return the same dto type.
            if (request.isInWf()) {//工作流场景
                //执行核心比对逻辑
                dto = service.generateInResult(request);
            } else {
                dto = service.generateResult(request);
            }
            //转成result传出
            String dtobase64 = SerializationUtils.toJsonString(dto);
            result.put("result", dtobase64);
            result.put("success", "true");
        } catch (Throwable t) {
            LOGGER.error("InAccInvCompareTask Error!",t);
            String message = ResManager.loadKDString("运行异常，请联系管理员查看日志。", "InAccInvCompareTask_0", "taxc-tcvat", new Object[0]);
            feedbackProgress(90, message, null);
            result.put("success", "false");
            msg = message;
        }
        // Stays an empty string on success, and holds the localized error text on failure.
        result.put("message", msg);
        // Runs on both paths, so feedbackCustomdata always follows the final progress report.
        feedbackProgress(100, ResManager.loadKDString("已完成", "InAccInvCompareTask_1", "taxc-tcvat", new Object[0]), null);
        feedbackCustomdata(result);
    }

    //上报进度
    public void feedback(int progress, Map<String, Object> customdata) {
        // The same localized "generating" text is sent whatever the progress value.
        feedbackProgress(progress, ResManager.loadKDString("生成结果单中...", "InAccInvCompareTask_2", "taxc-tcvat", new Object[0]), customdata);
    }
    //打印参数
    public void logParams(Map<String, Object> params){
        // Errors while serializing the params are logged and swallowed, so logging cannot stop the
        // task.
        try {
            LOGGER.info("{} params: {}", this.getClass().getTypeName(), SerializationUtils.toJsonString(params));
        } catch (Throwable t) {
            LOGGER.error(this.getClass().getTypeName() + " logParams Error!", t);
        }
    }
}
