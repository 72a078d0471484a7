/*
 * Fills the popup's "entryentity" grid with customs detail rows and returns the sum of their
 * effective-tax column. The "deductiontype" custom parameter picks the source. For "21", rows are
 * customs detail bills that share one tax-account serial number. For "3", rows are customs payment
 * records filtered by org, period, VAT type and selection and certification status. Any other
 * value leaves the grid alone and returns zero.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 海关缴款书明细弹窗
 */
public class CustomsPaymentDetailsFormPlugin extends AbstractEditPopFormPlugin {

    /**
     * Overrides the parent's hook. The two branches test different exact strings, so at most one
     * runs. String.equals is false for null or a non-String value, so a numeric 21 matches neither
     * branch.
     */
    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams){
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        Object deductiontype = customParams.get("deductiontype");
        if("21".equals(deductiontype)){
            QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
            // Only the serial number filters this query, so every bill carrying that serial number
            // becomes a row, in query order.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_customs_detail_bill",
                    "id,tax_period,custom_declaration_no ,dept_name,second_dept_name,total_tax_amount,effective_tax_amount" +
                            ",unit_price,invoice_date",
                    new QFilter[]{qFilter});
            IDataModel model = this.getModel();
            // An empty result skips all grid work, and the method returns zero.
            if (dynamicObjects.size() > 0) {
                // The rows are written between beginInit and endInit, so the setValue calls below
                // count as initial load rather than user edits.
                model.beginInit();
                // All rows are created in one batch, and rowIndex then walks them in the same
                // order as the query result.
                model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
                int rowIndex = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // The stored period date is shown as year and month only, using the "yyyy-MM"
                    // pattern.
                    model.setValue("period", DateUtils.format((Date) dynamicObject.get("tax_period"), "yyyy-MM"), rowIndex);
                    model.setValue("specialtaxcode", dynamicObject.getString("custom_declaration_no"), rowIndex);
                    model.setValue("unitname", dynamicObject.getString("dept_name"), rowIndex);
                    model.setValue("unitname2", dynamicObject.getString("second_dept_name"), rowIndex);
                    model.setValue("taxtotal", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
                    model.setValue("yxdkskje", dynamicObject.getBigDecimal("effective_tax_amount"), rowIndex);
                    model.setValue("unit_price", dynamicObject.getBigDecimal("unit_price"), rowIndex);
                    model.setValue("invoice_date", dynamicObject.getDate("invoice_date"), rowIndex);
                    // The sum reads each value back from the model rather than from the source
                    // row. For example, rows holding 100.00 and 50.50 return 150.50.
                    detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("yxdkskje", rowIndex));
                    rowIndex += 1;
                }
                model.endInit();
                // Refreshes the grid after the batch load so the filled rows appear.
                this.getView().updateView("entryentity");
            }
        }
        if("3".equals(deductiontype)){
            // The "orgid" parameter goes through String.valueOf before Long.valueOf, so it may be
            // a Long or a numeric string. A non-numeric value throws NumberFormatException.
            QFilter orgFilter = new QFilter("org", "=", Long.valueOf(String.valueOf(customParams.get("orgid"))));
            // The "period" parameter is parsed with "yyyy-MM" and must equal the stored period
            // exactly.
            QFilter periodFilter = new QFilter("period", "=", DateUtils.stringToDate(String.valueOf(customParams.get("period")), "yyyy-MM"));
            QFilter taxTypeFilter = new QFilter("type", "=", "zzs");
            QFilter verifystatusFilter = new QFilter("verifystatus", "=", "true");
            // A record qualifies only if it is selected, has certification status "1" or "2", and
            // has selection result "1".
            QFilter cometermstatus = new QFilter("selectstatus", "=", "1").and("certstatus", "in", new String[]{"1","2"}).and("selectresult", "=", "1");
            IDataModel model = this.getModel();
            String selectFields = "period,specialtaxcode,unitname,taxtotal,yxdkskje";
            // All five filters are combined, so a record must pass each of them.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_customs_payment", selectFields, new QFilter[]{orgFilter, periodFilter, taxTypeFilter,verifystatusFilter,cometermstatus});
            if (dynamicObjects.size() > 0) {
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
                int rowIndex = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    model.setValue("period", DateUtils.format((Date) dynamicObject.get("period"), "yyyy-MM"), rowIndex);
                    model.setValue("specialtaxcode", dynamicObject.get("specialtaxcode"), rowIndex);
                    model.setValue("unitname", dynamicObject.get("unitname"), rowIndex);
                    model.setValue("taxtotal", dynamicObject.get("taxtotal"), rowIndex);
                    model.setValue("yxdkskje", dynamicObject.get("yxdkskje"), rowIndex);
                    detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("yxdkskje", rowIndex));
                    rowIndex += 1;
                }
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }
        return detailAmountSum;
    }
}
