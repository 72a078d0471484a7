/*
 * Fills a popup grid with the stored transfer-out detail rows for one tax-account serial number
 * and returns the sum of their amounts. The jzjt parameter controls the result. "0" loads nothing.
 * "1" loads the rows but puts the "--" placeholder in the sales and ratio columns. Any other value
 * fills those columns with rounded amounts and a percentage string. Declare type and org columns
 * are always hidden after loading. The four jzjt columns are also hidden when the field being
 * drilled into is accountingamount.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * 汇总申报取数-即征即退转出额明细
 */
public class HzRolloutAmountDetailsFormPlugin extends AbstractEditPopFormPlugin {

    /**
     * org, suborg and declaretype are queried but never written to the grid.
     */
    private final static  String COMMON_FIELDS = "org, suborg, declaretype,startdate,table,amountfield,datatype," +
            "datadirection,fetchamount,amount,filtercondition,jzjtxse,xsehe,hfbl,jzjtrolloutamount,conditionjson";

    /**
     * Placeholder text shown in the sales and ratio cells when jzjt is "1".
     */
    private final static String NULL_DATA_STRING = "--";

    @Override
    public BigDecimal queryRightList(Map<String, Object> customParams) {
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        final QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        IDataModel model = this.getModel();
        String entityName = (String) customParams.get("entry");
        String jzjt = (String) customParams.get("jzjt");
        // jzjt为"0"时不加载明细
        if (StringUtils.equals("0",jzjt)){
            // This early return also skips the column hiding below, so the declare type and org
            // columns keep their default visibility in the "0" case.
            return detailAmountSum;
        }
        // No sort order is given, so grid rows follow whatever order the query returns.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName,
                COMMON_FIELDS, new QFilter[]{qFilter});
        if (dynamicObjects.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("taxperiod", dynamicObject.get("startdate"), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("fetchamount" ,dynamicObject.get("fetchamount"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
                // The total reads amount back from the model row just filled, so two rows of 40
                // and 60 return 100.
                detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
                if("1".equals(jzjt)){  // jzjt为"1"时，销售额及划分比例显示为‘--’
                    model.setValue("jzjtxsetxt",NULL_DATA_STRING,rowIndex);
                    model.setValue("xsehetxt",NULL_DATA_STRING,rowIndex);
                    model.setValue("hfbl", NULL_DATA_STRING,rowIndex);
                } else { // 带入
                    // Sales amounts are rounded half-up to two places, e.g. 1234.565 becomes
                    // 1234.57; jzjtxse, xsehe and hfbl must be non-null here, or the BigDecimal
                    // calls throw.
                    model.setValue("jzjtxsetxt",dynamicObject.getBigDecimal("jzjtxse").setScale(2, BigDecimal.ROUND_HALF_UP),rowIndex);
                    model.setValue("xsehetxt",dynamicObject.getBigDecimal("xsehe").setScale(2, BigDecimal.ROUND_HALF_UP),rowIndex);
                    // The ratio is scaled to a percentage and trailing zeros are stripped, so
                    // 0.2500 gives "25%" and 0.125 gives "12.5%".
                    model.setValue("hfbl",dynamicObject.getBigDecimal("hfbl").multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString()+"%",rowIndex);
                }
                model.setValue("jzjtrolloutamount", dynamicObject.get("jzjtrolloutamount"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // 隐藏申报类型及组织列
        this.getView().setVisible(Boolean.FALSE, "declaretype", "orgname", "org");
        // Drilling into accountingamount hides the sales, ratio and transfer-out columns too,
        // leaving only the base detail columns.
        if("accountingamount".equals(customParams.get("fieldName"))){
            this.getView().setVisible(Boolean.FALSE, "jzjtxsetxt", "xsehetxt", "hfbl", "jzjtrolloutamount");
        }
        return detailAmountSum;
    }


}
