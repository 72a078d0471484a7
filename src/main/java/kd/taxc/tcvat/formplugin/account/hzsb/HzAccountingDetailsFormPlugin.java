/*
 * Fills a pop-up detail grid for one tax account serial number from whichever detail entity the
 * "entry" parameter names, and returns a total of one amount column from the rows read.
 * queryRightList queries that entity and copies each row into "entryentity". It adds each row's
 * amount to the total, choosing the column by entity and, for income rows, by "type". It then
 * shows or hides columns per entity. diffDeductDetail may afterwards empty the grid and fill one
 * row from totals passed in the parameters. addCustomParams extends the base parameters with a
 * project number taken from this form's own show parameters.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class HzAccountingDetailsFormPlugin extends AbstractEditPopFormPlugin {
    /**
     * These entity keys are compared with the "entry" parameter to choose the selected fields, the
     * summed column and the visible columns.
     */
    private static final String DIFF_DETAIL_ENTITY = "tcvat_hz_accdetail_diff";
    private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_hz_accdetail_rout";
    private static final String INCOME_DETAIL_ENTITY = "tcvat_hz_accdetail_income";
    private static final String TAX_REDUCTION_DETAIL_ENTITY = "tcvat_hz_taxreduce_deta";
    private static final String HZ_PERPRE_DET_ENTITY = "tcvat_hz_perpre_det";

    @Override
    public BigDecimal queryRightList(Map<String, Object> customParams) {
        // Stays zero when the query returns no rows.
        BigDecimal detailAmountSum = BigDecimal.ZERO;
        // Only consulted for the income entity, where it decides whether taxamount or amount is
        // summed.
        Object type = customParams.get("type");
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        // For the difference entity, fieldName narrows the rows to one type; without fieldName
        // every row of the serial number is read.
        if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry")) && customParams.get("fieldName") != null) {
            qFilter.and("type", "=", customParams.get("fieldName"));
        }

        IDataModel model = this.getModel();
        //向表体赋值
        String entityName = (String) customParams.get("entry");
        String selectFields = "org,startdate,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))) {
            // Income rows need exrate, taxrate and taxamount, because the loop below reads them
            // only for that entity.
            selectFields = "org,startdate,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,exrate,conditionjson,taxrate,taxamount";
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter});
        if (dynamicObjects.size() > 0) {
            // The cell writes are bracketed by beginInit and endInit, and updateView redraws the
            // grid once after every row is set.
            model.beginInit();
            // Rows are created up front, so rowIndex 0 to size-1 each address an existing row.
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("taxperiod", dynamicObject.get("startdate"), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
                model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);

                // The same stored amount fills three columns; the visibility rules below decide
                // which of them the user sees for each entity.
                model.setValue("currentamount", dynamicObject.get("amount"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("invoiceamount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
                // exrate is only selected for the income entity, so the property check keeps other
                // entities from reading a missing field.
                if (dynamicObject.containsProperty("exrate")) {
                    model.setValue("exrate", dynamicObject.get("exrate"), rowIndex);
                }
                //收入清单-合并取销项、其他税额、未开票收入、转一览表中税额(即真实发生的销项的税额)，其他表取金额
                if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))) {
                    model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                    model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                    model.setValue("taxamount1", dynamicObject.get("taxamount"), rowIndex);
                    // Example: an income row with amount 100 and taxamount 13 adds 13 when type is
                    // one of these three constants, and 100 otherwise.
                    if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE) ||
                            Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE) ||
                            Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE)) {
                        detailAmountSum = detailAmountSum.add(dynamicObject.getBigDecimal("taxamount"));
                    } else {
                        detailAmountSum = detailAmountSum.add(dynamicObject.getBigDecimal("amount"));
                    }
                } else if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry"))) {
                    //差异调整发票获取赋值取值为金额显示
                    detailAmountSum = detailAmountSum.add(dynamicObject.getBigDecimal("fetchamount"));
                } else {
                    // Rollout, tax reduction, per-prepayment and any other entity sum the plain
                    // amount column.
                    detailAmountSum = detailAmountSum.add(dynamicObject.getBigDecimal("amount"));
                }
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // These summary columns start hidden for every entity; diffDeductDetail, called below, can
        // show some of them again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"declaretype", "org", "orgname", "jshj", "bqykce", "bqsjkce","jzjtbqsjkce"});
        // For income, invoiceamount is the only one of the three amount columns left visible, next
        // to exrate.
        if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"exrate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"amount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"currentamount"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exrate"});
        }
        // For these two entities only currentamount of the three amount columns stays visible.
        if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry")) || Objects.equals(TAX_REDUCTION_DETAIL_ENTITY, customParams.get("entry"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"amount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoiceamount"});
        }
        // Runs after the general hiding above, so the columns it shows are not hidden again. The
        // total already summed is not changed by the single row it writes.
        diffDeductDetail(customParams, model);
        // For rollout rows only amount stays visible among the three amount columns.
        if (Objects.equals(ROLLOUT_DETAIL_ENTITY, customParams.get("entry"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"currentamount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoiceamount"});
        }
        // For per-prepayment rows only currentamount stays visible.
        if (Objects.equals(HZ_PERPRE_DET_ENTITY, customParams.get("entry"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"amount", "invoiceamount"});
        }
        return detailAmountSum;
    }
    /**
     * 存在差异调整的按钮   帮助按钮用到了对应的数据
     */
    public void diffDeductDetail(Map<String, Object> customParams, IDataModel model) {
        // Only the difference entity is affected. fieldName deductamount needs "minswitch" in
        // rulecheckbox, and jzjtdeductamount needs "equalsjkce". When either matches, the detail
        // columns are hidden and the grid holds one row built from the passed totals.
        if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry"))) {
            // The empty-string defaults let the equals and contains calls work when either key is
            // absent from the map.
            String fieldName = (String) customParams.getOrDefault("fieldName", "");
            String rulecheckbox = (String) customParams.getOrDefault("rulecheckbox", "");
            if (("deductamount".equals(fieldName) && rulecheckbox.contains("minswitch")) ||
                    ("jzjtdeductamount".equals(fieldName) && rulecheckbox.contains("equalsjkce"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"taxperiod", "table", "amountfield", "datatype", "datadirection", "absolute", "fetchamount", "currentamount", "amount", "invoiceamount", "filtercondition", "conditionjson", "exrate", "declaretype", "org", "orgname"});
                // Removes the rows queryRightList loaded before the single summary row is created.
                model.deleteEntryData("entryentity");
                model.beginInit();
                //向表体赋值 判断一下如果是收首抵金额就显示特定字段
                model.createNewEntryRow("entryentity");
                if ("deductamount".equals(fieldName)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"jshj", "bqykce", "bqsjkce"});
                    // Each total comes from the parameters and falls back to zero when its key is
                    // missing.
                    model.setValue("jshj", customParams.getOrDefault("jshj", BigDecimal.ZERO));
                    model.setValue("bqykce", customParams.getOrDefault("bqykce", BigDecimal.ZERO));
                    model.setValue("bqsjkce", customParams.getOrDefault("bqsjkce", BigDecimal.ZERO));
                }
                //加计抵减金额增加字段
                if ("jzjtdeductamount".equals(fieldName)) {
                    // The jzjtdeductamount case shows bqsjkce and jzjtbqsjkce only; jshj and
                    // bqykce stay hidden.
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bqsjkce", "jzjtbqsjkce"});
                    model.setValue("bqsjkce", customParams.getOrDefault("bqsjkce", BigDecimal.ZERO));
                    model.setValue("jzjtbqsjkce", customParams.getOrDefault("jzjtbqsjkce", BigDecimal.ZERO));
                }
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    protected void addCustomParams(Map<String, Object> customParams) {
        // Base parameters are added first, so the project number is put into the same map after
        // them.
        super.addCustomParams(customParams);
        Object draftEntry = customParams.get("draftEntry");
        RuleService ruleService = new RuleService();
        // draftEntry is cast to String, so the parameter must be a String or absent.
        if (ruleService.isPatialPerpayRuleSumEntry((String)draftEntry)) {
            Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
            Object perpreprojectnumber = customParam.get("perpreprojectnumber");
            // Copied as read, so a null is stored when the show parameters do not carry the key.
            customParams.put("perpreprojectnumber", perpreprojectnumber);
        }
    }
}
