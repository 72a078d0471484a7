/*
 * Loads the income invoice rows stored for one tax-account serial number through the DAO. It
 * writes them into the entryentity grid and returns the total invoice amount. The tax rate is
 * turned into a whole-number percentage string through a shared static formatter guarded by a
 * lock. addCustomParams adds this form's income-invoice entity name and income rule entry to the
 * parameters built by the parent class.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.taxc.tcvat.business.dao.draft.TcvatHzIncomeInvoiceDao;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class HzInvoiceDetailsFormPlugin extends AbstractEditPopFormPlugin implements EntryGridBindDataListener {

    /**
     * The pattern "#%" multiplies by 100 and shows no decimals, so a rate of 0.13 becomes "13%"
     * and fractional percentages are rounded to a whole number.
     */
    private static DecimalFormat format = new DecimalFormat("#%");

    private TcvatHzIncomeInvoiceDao tcvatHzIncomeInvoiceDao = new TcvatHzIncomeInvoiceDao();

    @Override
    public BigDecimal queryRightList(Map<String, Object> customParams) {
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjects = tcvatHzIncomeInvoiceDao.queryBySerialno(customParams.get("taxaccountserialno"));
        if (dynamicObjects.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("startdate",dynamicObject.get("startdate"),rowIndex);
                // The sub-org is stored as a Long id, not as the raw queried value.
                model.setValue("suborg",Long.valueOf(dynamicObject.getLong("suborg")),rowIndex);
                model.setValue("invoiceamount",dynamicObject.get("invoiceamount"),rowIndex);
                model.setValue("table",dynamicObject.get("table"),rowIndex);
                // The taxrate cell receives the formatted text, not the numeric rate.
                model.setValue("taxrate",format1(dynamicObject.getBigDecimal("taxrate")),rowIndex);
                model.setValue("taxamount",dynamicObject.get("taxamount"),rowIndex);
                model.setValue("filtercondition",dynamicObject.get("filtercondition"),rowIndex);
                model.setValue("conditionjson",dynamicObject.get("conditionjson"),rowIndex);
                model.setValue("differenceinvoice",dynamicObject.get("differenceinvoice"),rowIndex);
                // The sum reads invoiceamount back from the model row just written, not from the
                // queried row.
                detailAmountSum=detailAmountSum.add((BigDecimal) model.getValue("invoiceamount", rowIndex));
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
        // These puts run after super, so they replace any entityType or ruleEntry value the parent
        // put there.
        customParams.put("entityType","tcvat_hz_income_invoice");
        customParams.put("ruleEntry","tcvat_rule_income");
    }

    /**
     * Synchronized on the formatter because DecimalFormat is not thread-safe and the formatter is a shared static.
     */
    public String format1(BigDecimal taxrate){
        synchronized (format) {
            return format.format(taxrate);
        }
    }

}
