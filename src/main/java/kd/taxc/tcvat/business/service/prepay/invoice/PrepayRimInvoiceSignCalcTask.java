/*
 * A scheduled task that reads callbackid from params and passes the data list to
 * PrepayInvoiceService, either to reassign prepay invoices to a project or to set their split
 * flag. It reports progress at 0, 10 and 100, then returns params with success set to "true" as
 * custom data.
 */
package kd.taxc.tcvat.business.service.prepay.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class PrepayRimInvoiceSignCalcTask extends AbstractTask {

    private String message;
    private PrepayInvoiceService prepayInvoiceService = new PrepayInvoiceService();

    public String getMessage() {
        return message;
    }


    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("处理中，请稍后", "PrepayRimInvoiceSignCalcTask_0", "taxc-tcvat"), null);
        String callbackid = (String) params.get("callbackid");
        String projectid = (String) params.get("projectid");
        this.feedbackProgress(10, message, null);
        if ("projectsign".equals(callbackid) || "cancelprojectsign".equals(callbackid))
        {
            // data holds tcvat_prepay_in_invoice ids here. projectid is parsed only in this
            // branch, so project callbacks need a numeric string, while split callbacks can omit
            // it.
            List<Object> list = (List<Object>) params.get("data");
            prepayInvoiceService.updateInvoiceOfProject(list, Long.parseLong(projectid));
        }
        if ("cancelsplitinvoice".equals(callbackid) || "splitinvoice".equals(callbackid))
        {
            // In the split branch, data holds invoice serial numbers, and splittag is written as
            // the split value.
            List<String> invoiceList = (List<String>) params.get("data");
            String splitTag = (String) params.get("splittag");
            prepayInvoiceService.setInvoiceSplit(invoiceList, splitTag);
        }
        this.feedbackProgress(100, message, null);
        // success is set even when callbackid matches neither branch and nothing was changed.
        params.put("success","true");
        params.put("message", message);
        this.feedbackCustomdata(params);
    }
}
