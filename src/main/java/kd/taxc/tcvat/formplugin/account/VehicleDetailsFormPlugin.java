/*
 * Fills a popup grid with the vehicle deduction detail rows linked to one ledger serial number and
 * returns the total of their amounts. queryRightList selects tcvat_deduction_detail rows by the
 * serial number passed in the custom params, turns each base invoice type id into the number of a
 * system invoice type, copies the rows into entryentity and adds up the amount column.
 */
package kd.taxc.tcvat.formplugin.account;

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

public class VehicleDetailsFormPlugin extends AbstractEditPopFormPlugin {
    /**
     * 查询挂接台账的数据
     */
    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {
        // Stays zero when no detail row matches.
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        // 按照台账编号进行过滤
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_deduction_detail", " taxperiod,baseinvoicetype,invoicecode,voucherno,vehicletype," +
                " vehicleidenticode, totalamount, amount,taxamount,effectivetaxamount", new QFilter[]{qFilter});
        if (dynamicObjects.size() > 0) {
            // The invoice type lookup is loaded only when there are rows to show. It maps id to
            // number for the types flagged as system types only.
            DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
            // The rows are filled in init mode and the grid is redrawn once with updateView
            // afterwards.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                // A base invoice type with no match among the system types leaves the type cell
                // null.
                model.setValue("type", invoiceTypeMap.get(dynamicObject.getString("baseinvoicetype")), rowIndex);
                model.setValue("invoicecode", dynamicObject.get("invoicecode"), rowIndex);
                model.setValue("voucherno", dynamicObject.get("voucherno"), rowIndex);
                model.setValue("vehicletype", dynamicObject.getString("vehicletype"), rowIndex);
                model.setValue("vehicleidenticode", dynamicObject.getString("vehicleidenticode"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("effectivetaxamount", dynamicObject.get("effectivetaxamount"), rowIndex);
                model.setValue("totalamount", dynamicObject.getBigDecimal("totalamount"), rowIndex);
                // The amount is read back from the row just written, so the sum uses the value the
                // model stores. For two rows of 100 and 50 it returns 150.
                detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        return detailAmountSum;
    }
}
