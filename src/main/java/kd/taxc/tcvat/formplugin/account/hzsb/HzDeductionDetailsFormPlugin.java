/*
 * Fills a pop-up deduction detail grid with the rows of one tax account serial number and
 * deduction type, sorted by base invoice type, and returns their summed amount. check first
 * compares the draft's input tax amount, the grid's adjusted sum and the tax amount through
 * DeductionService. It shows an error when that comparison fails, and otherwise defers to the base
 * check.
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class HzDeductionDetailsFormPlugin extends AbstractEditPopFormPlugin {
    /**
     * Used only by check, both to read the draft value and to run the comparison.
     */
    private DeductionService deductionService = new DeductionService();

    @Override
    public BigDecimal queryRightList(Map<String, Object> customParams) {
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        // Both filters must hold, so only rows of this serial number with the requested deduction
        // type are read.
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        QFilter typeFilter = new QFilter("deductiontype", "=", customParams.get("deductiontype"));
        IDataModel model = this.getModel();
        //向表体赋值
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_hz_deduct_detail", "deductiontype,suborg, type, baseinvoicetype,invoicecode,voucherno,goodsname, amount,taxamount,effectivetaxamount,startdate, org"
                , new QFilter[]{qFilter, typeFilter}, "baseinvoicetype");
        if (dynamicObjects.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The period is shown as year-month text built from startdate, not as a date
                // value.
                model.setValue("taxperiod", DateUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM"), rowIndex);
                model.setValue("type", dynamicObject.getString("type"), rowIndex);
                model.setValue("baseinvoicetype",dynamicObject.getString("baseinvoicetype"), rowIndex);
                model.setValue("invoicecode", dynamicObject.get("invoicecode"),rowIndex);
                model.setValue("voucherno", dynamicObject.get("voucherno"),rowIndex);
                model.setValue("goodsname", dynamicObject.get("goodsname"),rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("effectivetaxamount", dynamicObject.get("effectivetaxamount"), rowIndex);
                // The org column takes suborg from the detail row, not its org field.
                model.setValue("org", dynamicObject.get("suborg"), rowIndex);
                // Each row's amount is read back from the grid after it is set; for example,
                // amounts 100 and 50.5 give a total of 150.5.
                detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // Zero when the query finds no rows.
        return detailAmountSum;
    }

    @Override
    protected boolean check(Map<String, Object> customParams) {
        // The draft's input tax amount is read through the service.
        BigDecimal inputtaxamount = deductionService.queryUpdateDraft(customParams, "inputtaxamount");
        //即征即退进项税额应当≤税额
        boolean result = deductionService.check(customParams, "taxamount", inputtaxamount, (BigDecimal) this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT));
        // When the service reports a failed comparison, an error notification is shown and true is
        // returned without running the base check.
        if (result) {
            this.getView().showErrorNotification(ResManager.loadKDString("即征即退进项税额应当≤税额，请重新录入。", "HzDeductionDetailsFormPlugin_0", "taxc-tcvat", new Object[0]));
            return true;
        }
        return super.check(customParams);
    }


}
