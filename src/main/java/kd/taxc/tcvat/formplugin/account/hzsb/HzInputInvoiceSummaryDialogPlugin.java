/*
 * Fills a popup grid with the stored input-tax summary detail rows for one tax-account serial
 * number and row type, and returns the sum of their amounts. queryRightList builds the filter from
 * the custom parameters. For the summary deduction list it also matches on deduction type. It then
 * queries the rows, picks which value column to show, and bulk-writes the rows into entryentity.
 * check runs a deduction-service comparison first: a true result shows a localized error and
 * returns true, and otherwise the inherited check decides.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * 汇总申报取数-当期进项税额汇总明细
 */
public class HzInputInvoiceSummaryDialogPlugin extends AbstractEditPopFormPlugin {

    /**
     * Service shared by both steps of check: one call reads the input tax amount from the draft,
     * and the other runs the comparison.
     */
    private DeductionService deductionService = new DeductionService();

    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        // Every query is scoped to the serial number passed in by the opening form; the type
        // parameter narrows it further just below.
        final QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        Object type = customParams.get("type");
        qFilter.and("type", "=", type);
        final String selectFields = "org,suborg,startdate,bizname,table,amountfield,datatype,datadirection,fetchamount,amount," +
                "filtercondition,absolute,declaretype,conditionjson";
        IDataModel model = this.getModel();
        String entityName = (String) customParams.get("entry");
        // 汇总抵扣清单按抵扣类型过滤，抵扣类型为空的明细也一并带出
        if ("tcvat_hz_deduction_list".equals(customParams.get("drafttype"))){
            // A blank deduction type is matched three ways, as null, as an empty string and as a
            // single space, so none of these rows drop out.
            qFilter.and(new QFilter("deductiontype", "=", customParams.get("deductiontype")).or("deductiontype", "=", " ")
                    .or("deductiontype", "=", "").or(QFilter.isNull("deductiontype")));
        }
        // Sorting by sub-org, then declare type, then table keeps each sub-org's rows together,
        // and rowIndex below follows this order.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter},
                "suborg,declaretype asc, table");

        // Both columns are fed from the same amountfield value, so only visibility differs: type
        // "count" shows the count column and hides amountfield, and any other type does the
        // reverse.
        boolean countCell = "count".equals(type);
        this.getView().setVisible(!countCell, new String[]{"amountfield"});
        this.getView().setVisible(countCell, new String[]{"count"});
        if (dynamicObjects.size() > 0) {
            // The whole bulk fill sits between beginInit and endInit, and the grid is refreshed
            // with updateView only after endInit.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("taxperiod", dynamicObject.get("startdate"), rowIndex);
                model.setValue("suborg", dynamicObject.get("suborg"), rowIndex);
                model.setValue("bizname",dynamicObject.get("bizname"),rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("count", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute",dynamicObject.get("absolute"),rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
                // The total adds each queried amount as it is read, so rows 100.00 and 25.50
                // return 125.50; with no rows the method returns zero.
                detailAmountSum = detailAmountSum.add(dynamicObject.getBigDecimal("amount"));
                // The filter condition is written twice, to the visible field and to its tag
                // field.
                model.setValue("filtercondition_tag", dynamicObject.get("filtercondition"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        return detailAmountSum;
    }

    /**
     * 校验即征即退进项税额应当≤税额
     */
    @Override
    protected boolean check(Map<String, Object> customParams) {
        // The current input tax amount comes from the draft and is passed with the model's
        // adjusted sum amount into the taxamount comparison.
        BigDecimal inputtaxamount = deductionService.queryUpdateDraft(customParams, "inputtaxamount");
        boolean result = deductionService.check(customParams, "taxamount", inputtaxamount, (BigDecimal) this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT));
        if(result){
            this.getView().showErrorNotification(ResManager.loadKDString("即征即退进项税额应当≤税额，请重新录入。","HzInputInvoiceSummaryDialogPlugin_0","taxc-tcvat",new Object[0]));
            return true;
        }
        // Only when the comparison returns false does the inherited validation run.
        return super.check(customParams);
    }
}
