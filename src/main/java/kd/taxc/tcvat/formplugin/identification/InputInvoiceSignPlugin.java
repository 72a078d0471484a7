/*
 * Handles the input-invoice sign dialog. The OK button submits the dialog's data through
 * InvoiceSignService in "identify" mode, logs the save and stores a "btnok" marker in the page
 * cache. When the dialog closes, beforeClosed logs a cancel only if that marker is missing, so a
 * close after a confirm is not recorded as a cancel.
 */
package kd.taxc.tcvat.formplugin.identification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tcvat.business.service.identification.InvoiceSignService;
import kd.taxc.tcvat.formplugin.identification.abstraction.AbstractInvoiceSign;

public class InputInvoiceSignPlugin extends AbstractInvoiceSign {

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if("btnok".equals(control.getKey())){
			InvoiceSignService.submitClick(getPageCache(), getModel(), getView(), "identify");
			String operateName = ResManager.loadKDString("保存", "InputInvoiceSignPlugin_0", "taxc-tcvat");
			String operateDescription = String.format(ResManager.loadKDString("进项标识保存成功。", "InputInvoiceSignPlugin_1", "taxc-tcvat"));
			// The marker is set only after submitClick returns; any non-null value stops the
			// cancel log in beforeClosed.
			getPageCache().put("btnok", "true");
			OperatorDialogUtils.operateDialog("zzs","tcvat_invoice_sign", operateName, operateDescription);
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String btnok = getPageCache().get("btnok");
		if (null == btnok) {
			String operateName = ResManager.loadKDString("取消", "InputInvoiceSignPlugin_2", "taxc-tcvat");
			String operateDescription = String.format(ResManager.loadKDString("取消成功。", "InputInvoiceSignPlugin_3", "taxc-tcvat"));
			OperatorDialogUtils.operateDialog("zzs","tcvat_invoice_sign", operateName, operateDescription);
		}
	}
}
