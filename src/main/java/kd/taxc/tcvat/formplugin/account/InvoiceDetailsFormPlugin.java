/*
 * Fills the popup's grid with the invoice detail rows recorded for one tax account serial number,
 * formats each rate as a whole percentage, and returns the sum of their tax amounts to the parent
 * popup logic.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceDetailsFormPlugin extends AbstractEditPopFormPlugin implements EntryGridBindDataListener
{
  /**
   * The "#%" pattern multiplies by 100 and drops decimals, so a rate of 0.13 is shown as "13%";
   * the single instance is shared by all plugin instances.
   */
  private static DecimalFormat format = new DecimalFormat("#%");
  private static final String entityName = "tcvat_income_invoice";

  @Override
  protected BigDecimal queryRightList(Map<String, Object> customParams)
  {
    BigDecimal detailAmountSum = BigDecimal.ZERO;
    // Only detail rows whose serial number equals the one passed by the opening form are queried.
    QFilter qFilter = new QFilter("taxaccountserialno","=",customParams.get("taxaccountserialno"));
    IDataModel model = this.getModel();
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName,"taxperiod,invoiceamount,table,taxrate,taxamount,filtercondition,conditionjson,differenceinvoice"
      ,new QFilter[] { qFilter });
    if (dynamicObjects .size() > 0) {
      model.beginInit();
      model.batchCreateNewEntryRow("entryentity", dynamicObjects .size());
      int rowIndex = 0;
      for (DynamicObject dynamicObject : dynamicObjects ) {
        model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
        model.setValue("invoiceamount",dynamicObject.get("invoiceamount"), rowIndex);
        model.setValue("table", dynamicObject.get("table"), rowIndex);
        model.setValue("taxrate", format1(dynamicObject.getBigDecimal("taxrate")), rowIndex);
        model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
        model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
        model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
        model.setValue("differenceinvoice", dynamicObject.get("differenceinvoice"), rowIndex);
        // The sum is read from the value just written to the model, so it matches the grid; with
        // no matching rows the result stays zero.
        detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("taxamount", rowIndex));
        rowIndex++;
      }
      model.endInit();
      this.getView().updateView("entryentity");
    }
    return detailAmountSum;
  }
  
  @Override
  protected void addCustomParams(Map<String, Object> customParams) {
    super.addCustomParams(customParams);
    // The detail entity name and the income rule entity name are added after the parent's own
    // parameters under entityType and ruleEntry.
    customParams.put("entityType", entityName);
    customParams.put("ruleEntry", "tcvat_rule_income");
  }
  
  // DecimalFormat is not thread-safe, so access to the shared instance is synchronized
  private String format1(BigDecimal taxrate) {
    synchronized (format) {
      return format.format(taxrate);
    }
  }
}
