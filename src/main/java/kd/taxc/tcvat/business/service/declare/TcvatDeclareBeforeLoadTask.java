/*
 * Runs as a scheduled task that generates the tax fill bill for an organization and for start and
 * end dates taken from the params map, reporting progress at 0, 10 and 100 percent. The result
 * message is kept in a field for getMessage and is also put back into params, which are sent as
 * custom feedback at the end.
 */
package kd.taxc.tcvat.business.service.declare;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

public class TcvatDeclareBeforeLoadTask extends AbstractTask {

    private String message;

    /**
     * 获取提示信息
     */
    public String getMessage() {
        return message;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        //发送初始进度及描述
        feedbackProgress(0, ResManager.loadKDString("数据计算中，请稍后","TcvatDraftPlugin_37","taxc-tcvat",new Object[0]), null);

        String orgId = (String) params.get("orgid");
        // Reads orgid first, then falls back to orgId, then to 0 when that key is absent;
        // Long.valueOf below throws on a non-numeric id.
        if (StringUtil.isBlank(orgId)) {
            orgId = (String) params.getOrDefault("orgId", "0");
        }
        Date startdate = DateUtils.stringToDate2((String) params.get("startdate"));
        Date enddate = DateUtils.stringToDate2((String) params.get("enddate"));

        // success is set to true before generation runs and is not changed afterwards.
        params.put("success", "true");

        //发送进度描述
        feedbackProgress(10, ResManager.loadKDString("税局预填数据下载任务处理中，下载完成后将自动预填申报表,请耐心等待。","TcvatDeclareBeforeLoadTask_0","taxc-tcvat",new Object[0]), null);
        // 生成申报数据
        TaxResult<Map> generateResult = TaxDeclareHelper.generateTaxFillBill(Long.valueOf(orgId), startdate, enddate, this);
        message = generateResult.getMessage();
        // 发送进度描述及自定义数据
        feedbackProgress(100, message, null);
        params.put("message", message);
        feedbackCustomdata(params);
    }

    public void customFeedbackProgress(int progress, String desc, Map<String, Object> customData) {
        feedbackProgress(progress, desc, customData);
    }
}
