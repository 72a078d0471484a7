/*
 * Fills a popup's detail grid with the stored detail rows of one tax-account line and returns the
 * sum of their amounts. The source entity name, account serial number and detail type all come
 * from the custom params handed in by the caller.
 */
package kd.taxc.tcvat.formplugin.prepay.account;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class PrepayAccountDetailPlugin extends AbstractEditPopFormPlugin {
    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {
        // With no matching rows the grid is left untouched and zero is returned.
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        QFilter typFilter = new QFilter("detailtype", "=", customParams.get("detailtype"));
        IDataModel model = this.getModel();
        String entityName = (String) customParams.get("entry");
        // Both filters must hold. The entity name comes from the "entry" param, so it has to name
        // an entity carrying every listed field.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "skssqq,table,amountfield,taxrate,datatype,datadirection,fetchamount,amount,filtercondition,absolute", new QFilter[]{qFilter,typFilter});
        if (dynamicObjects.size() > 0) {
            // Rows are created in one batch inside beginInit/endInit, and row indices 0 to size-1
            // follow the query order.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("skssqq", dynamicObject.getDate("skssqq"), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
                model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                // The raw filter condition is copied into both filtercondition and its _tag
                // companion field.
                model.setValue("filtercondition_tag", dynamicObject.get("filtercondition"), rowIndex);
                // The amount is read back from the model rather than the query row and then
                // summed; e.g. rows of 100.00 and 25.50 give 125.50. Each amount must be non-null,
                // or the add throws.
                detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
                rowIndex++;
            }
            model.endInit();
            // Refreshing the entry control makes the grid show the rows written during init.
            this.getView().updateView("entryentity");
        }
        return detailAmountSum;
    }
}
