/*
 * Handles the modal list used to undo invoice signing. On load it passes a filter on "invoicepkid"
 * to InputRolloutService. Clicking OK logs the undo and stores a "btnok" marker in the page cache.
 * Closing without that marker sends {"operatortype": "cancel"} back to the parent and logs a
 * cancel instead.
 */
package kd.taxc.tcvat.formplugin.identification;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tcvat.business.service.identification.InputRolloutService;
import kd.taxc.tcvat.formplugin.identification.abstraction.AbstractInputSingList;

public class InputSignListPlugin extends AbstractInputSingList implements ItemClickListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("btnok","btncancel");
	}
	@Override
	public void initialize(){
		BillList billlist = (BillList) this.getControl("billlistap");
		// Passes the field, operator and value triple ("invoicepkid", "!=", "1") to the service,
		// together with the view and the list control it applies them to.
		InputRolloutService.initialize("invoicepkid", "!=", "1", this.getView(), billlist);
	}
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Button btn = (Button) evt.getSource();
		String itemKey = btn.getKey();
		String operateName = ResManager.loadKDString("确定", "InputSignListPlugin_0", "taxc-tcvat");
		String operateDescription = String.format(ResManager.loadKDString("取消标识成功。", "InputSignListPlugin_1", "taxc-tcvat"));
		// Only the OK button is logged and marked; other buttons leave the marker unset, so
		// closing afterwards counts as a cancel.
		if ("btnok".equals(itemKey)) {
			OperatorDialogUtils.operateDialog("zzs","tcvat_input_sign_list", operateName, operateDescription);
			getPageCache().put("btnok", "true");
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String btnok = getPageCache().get("btnok");
		if (null == btnok) {
			HashMap<String, Object> returnData = new HashMap<String, Object>();
			returnData.put("operatortype","cancel");// 标识操作取消
			// The parent form receives this map as the dialog's return data, which lets it tell a
			// cancelled close from a confirmed one.
			this.getView().returnDataToParent(returnData);
			String operateName = ResManager.loadKDString("取消", "InputSignListPlugin_2", "taxc-tcvat");
			String operateDescription = String.format(ResManager.loadKDString("取消成功。", "InputSignListPlugin_3", "taxc-tcvat"));
			OperatorDialogUtils.operateDialog("zzs","tcvat_input_sign_list", operateName, operateDescription);	
		}
	}
}
