/*
 * Dialog that collects an organisation and an invoicing period and hands them back to the form
 * that opened it. When the dialog opens, the org is prefilled from the "taxorg" custom parameter
 * and the period defaults to the whole previous calendar month. The org picker only lists ids
 * returned by the tax-main query over the orgs the user may access. Pressing btnok checks the
 * period length and that an org is set, then returns a map with keys org, startdate and enddate
 * and closes the dialog.
 */
package kd.taxc.tcvat.formplugin.identification.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignListService;

import org.apache.commons.lang3.ObjectUtils;

public class OutputAutosignDlgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    public static final String BTN_OK = "btnok";
    /**
     * Used here only to fetch the ids of the orgs the user has permission on.
     */
    private OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService = new OuputInvoiceJzjtSignListService();

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = getView().getControl("org");
        // Without these registrations neither beforeF7Select nor click would be called.
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The parameter must hold a numeric id as a String; Long.valueOf throws
        // NumberFormatException on anything else.
        String defaultTaxorg = (String) customParams.get("taxorg");
        if (ObjectUtils.isNotEmpty(defaultTaxorg)) {
            getModel().setValue("org", Long.valueOf(defaultTaxorg));
        }
        // Whatever day the dialog opens, the default range runs from the first to the last day of
        // the month before it.
        Date date = DateUtils.addMonth(new Date(), -1);
        getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(date));
        getModel().setValue("enddate", DateUtils.getLastDateOfMonth(date));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Starts empty, so a failed or empty query still adds an "id in" filter, just with an
        // empty list.
        List<Long> list = new ArrayList<>();
        List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs);
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
            list = result.getData();
        }
        evt.getCustomQFilters().add(new QFilter("id", "in", list));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            Date startdate = (Date) getModel().getValue("startdate");
            Date enddate = (Date) getModel().getValue("enddate");
            // The check runs only when both dates are set, and a day difference of 62 is rejected
            // while 61 passes.
            if (ObjectUtils.allNotNull(startdate, enddate) && DateUtils.getDayDiff(startdate, enddate) > 61) {
                getView().showErrorNotification(
                        ResManager.loadKDString("开票期间不能超过两个月，请重新选择。",
                                "OutputAutosignDlgPlugin_1", "taxc-tcvat", new Object[0]));
                return;
            }
            HashMap<String, Object> map = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The date check runs first, so a bad period is reported even when no org is chosen.
            if (org == null) {
                getView().showErrorNotification(
                        ResManager.loadKDString("请选择组织。",
                                "OutputAutosignDlgPlugin_2", "taxc-tcvat", new Object[0]));
                return;
            }
            // The org goes back as its id in String form, not as the object.
            map.put("org", org.getString("id"));
            map.put("startdate", getModel().getValue("startdate"));
            map.put("enddate", getModel().getValue("enddate"));
            getView().returnDataToParent(map);
            getView().close();
        }
    }
}
