/*
 * Background task that reports progress and returns its parameters as custom data at completion.
 * For callback id autosign, it reads the org and date range, moving the end date to the last
 * moment of its day. It asks the list service for the auto-sign results and merges them into those
 * parameters. The task is passed in so the service can report progress through it.
 */
package kd.taxc.tcvat.business.service.identification.output;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

public class OuputInvoiceJzjtSignTask extends AbstractTask {
    private OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService = new OuputInvoiceJzjtSignListService();
    
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		this.feedbackProgress(0, ResManager.loadKDString("处理中，请稍后", "PrepayRimInvoiceSignCalcTask_0", "taxc-tcvat", new Object[0]), null);
		String callbackid = (String)params.get("callbackid");
        this.feedbackProgress(5);
        if("autosign".equals(callbackid)) {
        	Long org = Long.valueOf((String) params.get("org"));
        	Date startdate = DateUtils.stringToDate((String)params.get("startdate"));
        	Date enddate = DateUtils.getDayLast(DateUtils.stringToDate((String) params.get("enddate")));
			Map<String, Object> resultMap = ouputInvoiceJzjtSignListService.getAutosignFormShowParameter(org, startdate, enddate,this);
			params.putAll(resultMap);
        }
        this.feedbackProgress(100);
        this.feedbackCustomdata(params);
	}

	
	/**
	 * Exposes the protected progress call to the list service, which receives this task.
	 */
	public void customFeedbackProgress(int progress, String desc, Map<String, Object> customData) {
		this.feedbackProgress(progress, desc, customData);
	}
	
}
