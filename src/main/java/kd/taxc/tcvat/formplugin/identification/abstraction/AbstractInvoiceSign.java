/*
 * Fills the tag dialog's grid once, when its data model is first created, from the parameters it
 * was opened with; the confirm path belongs to the subclass. Only btnok and btncancel are listened
 * to, and a subclass that overrides click must call this one for cancel to still close the dialog.
 */
package kd.taxc.tcvat.formplugin.identification.abstraction;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the input invoice tag dialog. On opening it lists the invoices passed by the
 * identification page (custom parameter "invoices", one map each) in the grid entryentity, each
 * proposed for its whole available tax, and keeps the tax period the tags are for in the page
 * cache ("taxperiod"). Cancel closes the dialog; the subclass handles OK.
 */
public abstract class AbstractInvoiceSign extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object taxPeriod = params.get("taxperiod");
        // The period is kept as text in the page cache so it outlives this event for later
        // requests of the same page; with no period the cache is left as it was.
        if (taxPeriod != null) {
            getPageCache().put("taxperiod", taxPeriod.toString());
        }
        Object invoices = params.get("invoices");
        // Anything but a List, null included, leaves the grid as the new data made it.
        if (!(invoices instanceof List)) {
            return;
        }
        // Clearing first keeps the grid to exactly the passed invoices, one row per map, even if
        // the new data already had rows.
        getModel().deleteEntryData("entryentity");
        for (Map<String, Object> invoice : (List<Map<String, Object>>) invoices) {
            int row = getModel().createNewEntryRow("entryentity");
            for (String field : new String[]{"org", "orgname", "invoicecode", "invoiceno", "invoicepkid", "taxperiod",
                    "effectivetaxamount", "avaliabletaxamount", "signedtaxamount"}) {
                // A key missing from a map gives null for that cell.
                getModel().setValue(field, invoice.get(field), row);
            }
            // The amount to tag starts at the whole available tax, so an invoice with 300
            // available proposes 300.
            getModel().setValue("currentsigntaxamount", invoice.get("avaliabletaxamount"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btncancel".equals(((Control) evt.getSource()).getKey())) {
            getView().close();
        }
    }
}
