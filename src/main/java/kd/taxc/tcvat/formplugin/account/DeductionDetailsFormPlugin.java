/*
 * Fills the popup's "entryentity" grid with deduction detail rows that share one tax-account
 * serial number, and returns the sum of their "amount" column. Invoice type ids on the rows are
 * shown as type numbers, using a lookup of system invoice types. An empty result leaves the grid
 * unchanged and returns zero.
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

/**
 *<p>抵扣明细 详情页
 */
public class DeductionDetailsFormPlugin extends AbstractEditPopFormPlugin {

    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams){
        BigDecimal detailAmountSum =BigDecimal.ZERO;
        IDataModel model = this.getModel();
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_deduction_detail",
                " taxperiod,baseinvoicetype,invoicecode,voucherno,goodsname, amount,taxamount,effectivetaxamount",
                new QFilter[]{qFilter});
        if(dynamicObjects.size()>0){
            // Loads the system invoice types only when there are rows to fill.
            DynamicObject[] invoicetypes = BusinessDataServiceHelper.load(("bd_invoicetype"),
                    "id,name,number",
                    new QFilter[]{
                            new QFilter("issystem","=","1")
                    });
            // Maps each type id to its number. A duplicate id would make Collectors.toMap throw
            // IllegalStateException.
            Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes)
                    .collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for(DynamicObject dynamicObject:dynamicObjects){

                model.setValue("taxperiod",dynamicObject.get("taxperiod"),rowIndex);
                // A type id missing from the map leaves the cell null.
                model.setValue("type", invoiceTypeMap.get(dynamicObject.getString("baseinvoicetype")),rowIndex);
                model.setValue("invoicecode",dynamicObject.get("invoicecode"),rowIndex);
                model.setValue("voucherno",dynamicObject.get("voucherno"),rowIndex);
                model.setValue("goodsname",dynamicObject.get("goodsname"),rowIndex);
                model.setValue("amount",dynamicObject.get("amount"),rowIndex);
                model.setValue("taxamount",dynamicObject.get("taxamount"),rowIndex);
                model.setValue("effectivetaxamount",dynamicObject.get("effectivetaxamount"),rowIndex);

                // The sum adds the "amount" values read back from the model, not
                // "effectivetaxamount". For example, rows with 200 and 300 return 500.
                detailAmountSum =detailAmountSum.add(((BigDecimal) model.getValue("amount", rowIndex)));
                rowIndex+=1;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        return detailAmountSum;
    }
}
