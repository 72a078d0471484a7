/*
 * Fills a popup grid with transfer-out amount detail rows and returns the total of their
 * jzjtrolloutamount values to the base class through the queryRightList hook. Rows are read from
 * the entity named by the "entry" parameter and matched by account serial number and data status,
 * which defaults to FINAL. The "jzjt" parameter decides whether rows are loaded at all and whether
 * the sales and ratio columns show numbers or a placeholder.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * 转出额取数明细
 */
public class RolloutAmountDetailsFormPlugin extends AbstractEditPopFormPlugin {

    /**
     * skssqq is written into the grid's taxperiod field, and jzjtxse and xsehe go into text
     * fields.
     */
    private static final String COMMON_FIELDS = "id,skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,jzjtxse,xsehe,hfbl,jzjtrolloutamount,conditionjson";
    private static final String NULL_DATA_STRING = "--";


    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {

        // Zero is returned when jzjt is "0" or when no rows match.
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        QFilter datastatusFilter = new QFilter("datastatus", "=", customParams.getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
        IDataModel model = this.getModel();

        String entityName = (String) customParams.get("entry");

        String jzjt = (String) customParams.get("jzjt");
        // Only a jzjt value of "0" skips the query.
        if (!StringUtils.equals("0", jzjt)){
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, COMMON_FIELDS, new QFilter[]{qFilter, datastatusFilter});
            if (dynamicObjects.size() > 0) {
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
                int rowIndex = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    model.setValue("id", dynamicObject.get("id"), rowIndex);
                    model.setValue("taxperiod", dynamicObject.get("skssqq"), rowIndex);
                    model.setValue("table", dynamicObject.get("table"), rowIndex);
                    model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                    model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                    model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                    model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);
                    model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                    model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                    model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
                    // With jzjt "1" the three sales and ratio columns show "--"; any other non-"0"
                    // value shows formatted numbers.
                    if ("1".equals(jzjt)) {
                        model.setValue("jzjtxsetxt", NULL_DATA_STRING, rowIndex);
                        model.setValue("xsehetxt", NULL_DATA_STRING, rowIndex);
                        model.setValue("hfbl", NULL_DATA_STRING, rowIndex);
                    } else {
                        // Rounds half up to two decimals, so 1234.565 is shown as 1234.57.
                        model.setValue("jzjtxsetxt", dynamicObject.getBigDecimal("jzjtxse").setScale(2, BigDecimal.ROUND_HALF_UP), rowIndex);
                        model.setValue("xsehetxt", dynamicObject.getBigDecimal("xsehe").setScale(2, BigDecimal.ROUND_HALF_UP), rowIndex);
                        // The ratio is shown as a percentage with trailing zeros removed, so 0.125
                        // becomes "12.5%" and 0.50 becomes "50%".
                        model.setValue("hfbl", dynamicObject.getBigDecimal("hfbl").multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString() + "%", rowIndex);
                    }
                    model.setValue("jzjtrolloutamount", dynamicObject.get("jzjtrolloutamount"), rowIndex);
                    // The sum reads back the value just written to the model, so the field must
                    // hold a non-null BigDecimal.
                    detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("jzjtrolloutamount", rowIndex));
                    rowIndex++;

                }
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }
        return detailAmountSum;
    }

}
