/*
 * Fills a popup's detail grid with the deduction detail records for one tax account serial number
 * and deduction type, both taken from the custom parameters, and returns the total of their amount
 * column as the result of queryRightList.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * 增值税申报企业抵扣详情
 */
public class YbVehicleDetailsFormPlugin extends AbstractEditPopFormPlugin {

    @Override
    public BigDecimal queryRightList(Map<String, Object> customParams) {
        // When no detail matches, no rows are added and zero is returned.
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        QFilter typeFilter = new QFilter("deductiontype", "=", customParams.get("deductiontype"));
        IDataModel model = getModel();
        // Only system invoice types are mapped from id to number; a detail whose baseinvoicetype
        // is not one of them gets an empty type cell.
        DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype",
                "id,name,number",
                new QFilter[]{new QFilter("issystem", "=", "1")});
        Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes)
                .collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));

        // Records come back ordered by type and fill rows 0, 1, 2 and so on in that order.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_hz_deduct_detail",
                "type, suborg, startdate,baseinvoicetype,invoicecode,voucherno,vehicletype, vehicleidenticode, totalamount, amount,taxamount,effectivetaxamount", new QFilter[]{qFilter,typeFilter},
                "type");

        if (dynamicObjects.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The period is shown as year-month text taken from the record's startdate.
                model.setValue("taxperiod", DateUtils.format(dynamicObject.getDate("startdate"),"yyyy-MM"), rowIndex);
                model.setValue("type", invoiceTypeMap.get(dynamicObject.getString("baseinvoicetype")), rowIndex);
                model.setValue("invoicecode", dynamicObject.get("invoicecode"), rowIndex);
                model.setValue("voucherno", dynamicObject.get("voucherno"), rowIndex);
                model.setValue("vehicletype", dynamicObject.getString("vehicletype"), rowIndex);
                model.setValue("vehicleidenticode", dynamicObject.getString("vehicleidenticode"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("effectivetaxamount", dynamicObject.get("effectivetaxamount"),rowIndex);
                model.setValue("totalamount", dynamicObject.getBigDecimal("totalamount"), rowIndex);
                model.setValue("org", dynamicObject.get("suborg"), rowIndex);
                // The record's own type goes to declaretype, while the type column holds the
                // invoice type number.
                model.setValue("declaretype", dynamicObject.getString("type"), rowIndex);
                // The sum reads amount back from the row just filled; e.g. amounts of 100.00 and
                // 50.50 give 150.50.
                detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
                rowIndex++;
            }
            // Rows are set between beginInit and endInit and then redrawn with updateView.
            model.endInit();
            this.getView().updateView("entryentity");
        }
        return detailAmountSum;

    }


}
