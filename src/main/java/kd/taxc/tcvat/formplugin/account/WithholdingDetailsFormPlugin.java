/*
 * Fills the popup's entry grid with withholding tax items for one organization and month, and
 * returns their summed actual payment through queryRightList for AbstractEditPopFormPlugin.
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
 * 预扣预缴明细列表
 */
public class WithholdingDetailsFormPlugin extends AbstractEditPopFormPlugin {

    /**
     * orgid must be a numeric string, and period is parsed with the yyyy-MM pattern.
     */
    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {
        BigDecimal detailAmountSum = BigDecimal.ZERO;

        // 过滤条件
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(String.valueOf(customParams.get("orgid"))));
        QFilter periodFilter = new QFilter("period", "=", DateUtils.stringToDate(String.valueOf(customParams.get("period")), "yyyy-MM"));
        QFilter taxTypeFilter = new QFilter("withholdingitems.taxcategory", "=", 1);

        IDataModel model = this.getModel();

        // 查询预扣预缴税款
        String selectFields = "period,taxcode,officetax.name as officetax,withholdingitems.itemname as itemname,withholdingitems.actualpayment as actualpayment";
        // Selecting withholdingitems fields returns one result row per matching item, so a
        // document with several items fills several grid rows.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_withholding_tax", selectFields, new QFilter[]{orgFilter, periodFilter, taxTypeFilter});

        if (dynamicObjects.size() > 0) {
            // beginInit and endInit wrap the fill so the setValue calls raise no change events,
            // and updateView then redraws the grid.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("period", DateUtils.format((Date) dynamicObject.get("period"), "yyyy-MM"), rowIndex);
                model.setValue("taxcode", dynamicObject.get("taxcode"), rowIndex);
                model.setValue("taxoffice", dynamicObject.get("officetax"), rowIndex);
                model.setValue("itemname", dynamicObject.get("itemname"), rowIndex);
                model.setValue("actualpayment", dynamicObject.get("actualpayment"), rowIndex);
                // The total is read back from the model after setValue; an empty result returns
                // ZERO and leaves the grid untouched.
                detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("actualpayment", rowIndex));
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        return detailAmountSum;
    }
}
