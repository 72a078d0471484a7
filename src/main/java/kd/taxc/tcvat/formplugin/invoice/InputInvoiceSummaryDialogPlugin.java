/*
 * Loads the detail rows behind one tax-account serial number into the popup's grid "entryentity"
 * and returns the sum of their amounts. queryRightList builds its filters from the custom
 * parameters taxaccountserialno, type and datastatus, and queries the entity named by the "entry"
 * parameter. It shows either the amount column or the count column depending on type, then fills
 * one grid row per result inside an init block.
 */
package kd.taxc.tcvat.formplugin.invoice;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;


public class InputInvoiceSummaryDialogPlugin extends AbstractEditPopFormPlugin {

    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
        Object type = customParams.get("type");
        qFilter.and("type", QCP.equals, type);
        String entityName = (String) customParams.get("entry");
        // The select list for tcvat_wait_deduction_det leaves out bizname, and the loop below
        // skips that column for the same entity so the two stay in step.
        String selectFields = "id,org,skssqq,bizname,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";

        if ("tcvat_wait_deduction_det".equals(entityName)) {
            selectFields = "id,org,skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        }
        // When the caller passes no datastatus, only rows with status DraftDynamicRowDTO.FINAL are
        // read.
        QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, customParams.getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));

        IDataModel model = this.getModel();

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter, datastatusFilter});
        // For type "count" the amountfield column is hidden and count is shown; both columns
        // receive the same source value further down.
        boolean countCell = "count".equals(type);
        this.getView().setVisible(!countCell, new String[]{"amountfield"});
        this.getView().setVisible(countCell, new String[]{"count"});

        // With no matching rows the grid is left as it is and the method returns zero.
        if (dynamicObjects.size() > 0) {
            // The rows are written between beginInit and endInit so they load as initial data, and
            // updateView then repaints the grid.
            model.beginInit();
            // One empty row is created for each result, so rowIndex 0 to size-1 lines up with the
            // query order.
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {

                model.setValue("taxperiod", dynamicObject.get("skssqq"), rowIndex);
                if (!"tcvat_wait_deduction_det".equals(entityName)) {
                    model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                }
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("count", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                // The same filter text is copied into both filtercondition and its _tag field.
                model.setValue("filtercondition_tag", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);

                // The sum accumulates every row's amount, for example 100.00 and 20.50 give
                // 120.50.
                detailAmountSum = detailAmountSum.add(dynamicObject.getBigDecimal("amount"));
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        return detailAmountSum;

    }
}
