// Stand-in for the shared tax library's page opening helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/** Opens forms, bills and lists from a view; a given plugin gets the close callback (action id = form id). */
public class PageShowCommon {

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams,
            Object plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        open(parameter, formId, view, customParams, plugin);
    }

    /** Opens the form inside the container targetKey of the view. */
    public static void showForm(String targetKey, String formId, IFormView view, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        open(parameter, formId, view, customParams, null);
    }

    /** Opens the list form listFormId (e.g. a tree list) over the bills of billFormId. */
    public static void showBillList(String listFormId, ShowType showType, String billFormId, IFormView view,
            Map<String, Object> customParams, Object plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        open(parameter, billFormId, view, customParams, plugin);
    }

    /** Opens a bill (pkId null for a new one) in the given status. */
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view,
            Map<String, Object> customParams, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        open(parameter, formId, view, customParams, null);
    }

    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view,
            Map<String, Object> customParams, BillOperationStatus status) {
        showBill(showType, formId, pkId, view, customParams,
                status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }

    private static void open(FormShowParameter parameter, String actionId, IFormView view,
            Map<String, Object> customParams, Object plugin) {
        parameter.setCustomParams(customParams == null ? new HashMap<>() : customParams);
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        view.showForm(parameter);
    }
}
