/*
 * Handles the OK and cancel buttons of the sign list dialog. beforeClick does the undo work in
 * undosign mode and can veto the click; click runs only if the click was not cancelled, and it
 * closes the view.
 */
package kd.taxc.tcvat.formplugin.identification.abstraction;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Base of the dialog listing input invoice sign records (grid "billlistap"). Opened to undo tags
 * (custom parameter source "undosign"), OK removes the selected records and tells the calling
 * page; opened as a detail list, OK only closes it. OK and cancel both close the dialog.
 */
public abstract class AbstractInputSingList extends AbstractFormPlugin {

    private static final String SIGN_ENTITY = "tcvat_input_invoice_sign";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Every other button, and OK outside undosign mode, passes straight through to click,
        // which just closes the dialog.
        if (!"btnok".equals(((Control) evt.getSource()).getKey())
                || !"undosign".equals(getView().getFormShowParameter().getCustomParam("source"))) {
            return;
        }
        BillList billList = getControl("billlistap");
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        // With nothing selected the click is cancelled, so click never runs and the dialog stays
        // open for a new choice.
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要取消标识的数据。", "AbstractInputSingList_0", "taxc-tcvat"));
            evt.setCancel(true);
            return;
        }
        // Records are removed by primary key before the parent is told. count is the number of
        // selected keys, e.g. three selected rows report 3.
        DeleteServiceHelper.delete(SIGN_ENTITY, new QFilter[]{new QFilter("id", "in", pks)});
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("operatortype", "undosign");
        returnData.put("count", pks.length);
        getView().returnDataToParent(returnData);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key) || "btncancel".equals(key)) {
            getView().close();
        }
    }
}
