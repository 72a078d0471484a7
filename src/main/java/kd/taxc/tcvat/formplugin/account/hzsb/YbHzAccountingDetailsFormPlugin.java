/*
 * Fills a popup's detail grid with the detail records of one account serial number and returns
 * their summed value to the base popup plugin. queryRightList picks the select fields and extra
 * filters from the "entry" custom parameter, which names the detail entity. It then loads the
 * rows, looks up taxpayer names through bastax_taxorg for three of the entities, and writes each
 * row in init mode. Depending on entity and type, it adds amount, taxamount or fetchamount into
 * the total, and finally switches columns on or off for that entity and type. afterBindData
 * renames the amount column for one entity, and addCustomParams adds a rule entry when RuleService
 * recognises the draft entry.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class YbHzAccountingDetailsFormPlugin extends AbstractEditPopFormPlugin{

    /**
     * Entity names are compared with the "entry" custom parameter to choose fields, filters and
     * visible columns.
     */
    private static final String DIFF_DETAIL_ENTITY = "tcvat_hz_accdetail_diff";

    /**
     * 转出
     */
    private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_hz_accdetail_rout";

    /**
     * 专票发放表
     */
    private static final String INCOME_INVOICE_DETAIL_ENTITY = "tcvat_hz_income_invoice";

    /**
     * 收入
     */
    private static final String INCOME_DETAIL_ENTITY = "tcvat_hz_accdetail_income";

    /**
     * 减征测算
     */
    private static final String TAX_REDUCTION_DETAIL_ENTITY = "tcvat_hz_taxreduce_deta";

    /**
     * 待抵扣进项税额
     */
    private static final String HZ_WAIT_DEDUCT_DETAIL_ENTITY = "tcvat_hz_wait_deduct_det";

    /**
     * Used only in addCustomParams.
     */
    private RuleService ruleService = new RuleService();
    @Override
    public BigDecimal queryRightList(Map<String, Object> customParams) {
        // Running total returned to the caller. Only the income, invoice and pending-deduction
        // entities add to it, so it stays zero for every other entity and when no rows are found.
        BigDecimal detailAmountSum = BigDecimal .ZERO;
        // The invoice entity stores its value in invoiceamount rather than amount. This flag
        // decides which of the two fills the currentamount, amount and invoiceamount columns.
        boolean isIncomeZyfp = INCOME_INVOICE_DETAIL_ENTITY.equals(customParams.get("entry"));

        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        // 获取列表展示的列，such as 查询条件
        Object type = customParams.get("type");
        // A count cell shows the count column and hides the amount-field column.
        boolean countCell = "count".equals(type);
        this.getView().setVisible(!countCell, "amountfield");
        this.getView().setVisible(countCell, "count");
        // Default field list, replaced or extended by the entity branches below.
        String selectFields = "org,startdate,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        // 主表单据规则
        if (Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL, customParams.get("entry"))) {
            // This entity only gains suborg and gets no type filter.
            selectFields = selectFields + ",suborg";

        } else if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))) {
            // 查询条件增加发生额类型过滤
            qFilter.and("type", "=", type);
            // The income entity filters on the clicked type and also loads tax rate, tax amount,
            // exchange rate and difference-invoice columns.
            selectFields = "org,startdate,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,suborg,taxrate,taxamount,exrate,conditionjson,differenceinvoice";
        } else if (Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
            // 查询条件增加发生额类型过滤
            qFilter.and("type", "=", type);
            selectFields = "org,startdate,table,amountfield,datatype,datadirection,fetchamount,invoiceamount,filtercondition,absolute,suborg,taxrate,taxamount,conditionjson,differenceinvoice";

        } else if (Objects.equals(HZ_WAIT_DEDUCT_DETAIL_ENTITY, customParams.get("entry"))) {
            // The type filter is added only for amount, taxamount and count. Any other field name,
            // including a missing one that becomes "null", leaves the filter on serial number
            // alone.
            selectFields = "org,startdate,table,bizname,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,suborg,declaretype,conditionjson";
            String fieldName = String.valueOf(customParams.get("fieldName"));
            if ("amount".equals(fieldName)) {
                qFilter.and("type", "=", "amount");
            } else if ("taxamount".equals(fieldName)) {
                qFilter.and("type", "=", "taxamount");
            } else if ("count".equals(fieldName)) {
                qFilter.and("type", "=", "count");
            }
        }
        IDataModel model = getModel();
        String entityName = (String) customParams.get("entry");
        // The "entry" parameter is used directly as the entity to query, so it must be present.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter});
        Map<Long, String> nsrmcMap = null;
        // Taxpayer names are resolved only for these three entities; for all others nsrmcMap stays
        // null.
        if (Objects.equals(HZ_WAIT_DEDUCT_DETAIL_ENTITY, entityName) || Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry")) || Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
            // 查询取数组织对应的纳税人
            Set<Long> suborg = dynamicObjects.stream().map(d -> d.getLong("suborg")).collect(Collectors.toSet());
            DynamicObjectCollection nsrmcList = QueryServiceHelper.query("bastax_taxorg", "org,taxpayer", new QFilter[]{new QFilter("org", "in", suborg)});
            // If an organisation appears twice, the first taxpayer is kept; organisations absent
            // from bastax_taxorg get a null name when looked up.
            nsrmcMap = nsrmcList.stream().collect(Collectors.toMap(d -> d.getLong("org"), d -> d.getString("taxpayer"), (v1, v2) -> v1));
        }
        if(dynamicObjects.size() > 0){
            if(Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))
            || Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))){
                TextEdit nsrmc = getControl("nsrmc");
                nsrmc.setCaption(new LocaleString(ResManager.loadKDString("取数组织","YbHzAccountingDetailsFormPlugin_0", "taxc-tcvat", new Object[0])));
            }
            // 组装明细
            model.beginInit();
            // All rows are created up front, so rowIndex matches the loop position of each record.
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("taxperiod", dynamicObject.get("startdate"), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("count", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
                model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);

                // 本期金额
                model.setValue("currentamount", (isIncomeZyfp)? dynamicObject.get("invoiceamount"): dynamicObject.get("amount"),rowIndex);
                model.setValue("amount", (isIncomeZyfp)? dynamicObject.get("invoiceamount"): dynamicObject.get("amount"),rowIndex);
                // 发票金额
                model.setValue("invoiceamount", (isIncomeZyfp)? dynamicObject.get("invoiceamount"): dynamicObject.get("amount"), rowIndex);

                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
                // These columns exist only in some select lists; for example, exrate is selected
                // only for the income entity, so other entities skip it.
                if (dynamicObject.containsProperty("exrate")) {
                    model.setValue("exrate", dynamicObject.get("exrate"), rowIndex);
                }
                if (dynamicObject.containsProperty("differenceinvoice")) {
                    model.setValue("differenceinvoice", dynamicObject.get("differenceinvoice"), rowIndex);
                }
                if (dynamicObject.containsProperty("bizname")) {
                    // 受票方或待抵扣进项的业务类型
                    model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                }
                model.setValue("filtercondition_tag", dynamicObject.get("filtercondition"), rowIndex);
                // 主表单据规则：显示金额列表
                if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))
                    || Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
                    long orgId = dynamicObject.getLong("suborg");
                    // 纳税人名称 --> 对方纳税人名称
                    // 取数组织 --> 纳税人名称
                    if (nsrmcMap != null) {
                        model.setValue("nsrmc", nsrmcMap.get(orgId), rowIndex);
                    }
                    // 税率
                    model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                    // 税额
                    model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                    model.setValue("taxamount1", dynamicObject.get("taxamount"), rowIndex);
                    // 金额  收入模式下显示发票金额. 走票规则下`其他发票/未开票收入/专用发票`的时候显示发票金额/税额
                    if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE)
                            || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE)
                            || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE)) {
                        // Tax-type clicks sum the tax amount; all other types sum amount, which
                        // for the invoice entity holds invoiceamount. For example, two invoice
                        // rows of 100 and 50 give 150. A null cell value would make add throw
                        // NullPointerException.
                        detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("taxamount", rowIndex));
                    } else {
                        detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("amount", rowIndex));
                    }

                } else {
                    if (Objects.equals(HZ_WAIT_DEDUCT_DETAIL_ENTITY, customParams.get("entry"))) {
                        // The pending-deduction entity sums fetchamount whatever the clicked type,
                        // and shows suborg as the organisation.
                        detailAmountSum = detailAmountSum.add((BigDecimal) model.getValue("fetchamount", rowIndex));
                        long orgId = dynamicObject.getLong("suborg");
                        model.setValue("org", orgId, rowIndex);
                        if (nsrmcMap != null){
                            model.setValue("nsrmc", nsrmcMap.get(orgId), rowIndex);
                        }
                        // 申报期限
                        model.setValue("declaretype", dynamicObject.get("declaretype"), rowIndex);

                    } else if (Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL, customParams.get("entry"))) {
                        // This entity sets the organisation from suborg but adds nothing to the
                        // total.
                        model.setValue("org", dynamicObject.getLong("suborg"), rowIndex);
                    }
                }
                rowIndex++;
            }
            model.endInit();
            getView().updateView("entryentity");
            // Runs only when rows exist; the pending-deduction and income blocks below show some
            // of these columns again.
            getView().setVisible(Boolean.FALSE, "declaretype", "org", "orgname", "nsrmc");
        }

        // These columns are hidden for every entity first, and the entity blocks below re-show
        // them where needed.
        getView().setVisible(Boolean.FALSE, "bizname", "taxrate", "taxamount", "taxamount1");
        if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))
        || Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
            getView().setVisible(Boolean.FALSE, "amount", "currentamount");
            getView().setVisible(Boolean.TRUE, "nsrmc");
            getView().setVisible(Boolean.TRUE, "exrate");
            if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE)
            || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE)
                    || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE)) {
                // The flags are compared with the string "false", so a missing value or a Boolean
                // false counts as not false. For example, type WKPSE with wkpseqs "false" shows
                // taxrate, invoiceamount and taxamount1 and hides taxamount.
                Object invoiceseqs = customParams.get("invoiceseqs");
                Object wkpseqs = customParams.get("wkpseqs");
                Object qtfpseqs = customParams.get("qtfpseqs");
                // 对应类型的发票参数为 false 时显示税率和发票金额，否则显示税额
               boolean a = Objects.equals(wkpseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
               boolean b = Objects.equals(qtfpseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE);
               boolean c = Objects.equals(invoiceseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
               boolean showTaxrate = (a || b || c);

                this.getView().setVisible(showTaxrate, "taxrate");
                this.getView().setVisible(showTaxrate, "invoiceamount");
                this.getView().setVisible(!showTaxrate, "taxamount");
                this.getView().setVisible(showTaxrate, "taxamount1");

            } else if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSR)
                    || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSR)
                    || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSR)){
                // 收入类型显示发票金额
                this.getView().setVisible(Boolean.TRUE, "invoiceamount");
            }

        } else {
            getView().setVisible(Boolean.FALSE, "exrate");
        }
        // The invoice entity passed through the income block above, which showed exrate, so exrate
        // is hidden again here.
        if (Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
            getView().setVisible(Boolean.FALSE, "exrate");
        }
        // The difference and tax-reduction entities show neither the amount nor the invoice amount
        // column.
        if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry"))
                || Objects.equals(TAX_REDUCTION_DETAIL_ENTITY, customParams.get("entry"))) {
            getView().setVisible(Boolean.FALSE, "amount");
            getView().setVisible(Boolean.FALSE, "invoiceamount");
        }
        if (Objects.equals(ROLLOUT_DETAIL_ENTITY, customParams.get("entry"))|| Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL, customParams.get("entry"))) {
            getView().setVisible(Boolean.FALSE, "currentamount");
            getView().setVisible(Boolean.FALSE, "invoiceamount");
        }
        // 待抵扣进项税额
        if (Objects.equals(HZ_WAIT_DEDUCT_DETAIL_ENTITY, customParams.get("entry"))) {
            // This block runs last, so its choices override the earlier visibility settings for
            // the pending-deduction entity.
            getView().setVisible(Boolean.FALSE, "orgname", "amount", "invoiceamount", "currentamount");
            // 申报期限，主体，纳税人名称
            getView().setVisible(Boolean.TRUE, "declaretype", "org", "nsrmc", "bizname");
            EntryGrid entry = getControl("entryentity");
            // The fetched-value column gets its own localised header for this entity.
            entry.setColumnProperty("fetchamount", "header", ResManager.loadKDString("取数数值", "YbHzAccountingDetailsFormPlugin_1",
                    "taxc-tcvat", new Object[0]));
        }
        return detailAmountSum;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base class binds first, then the header is renamed, so the rename is not overwritten
        // by the base binding.
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL, customParams.get("entry"))) {
            String value = ResManager.loadKDString("即征即退进项税额", "YbHzAccountingDetailsFormPlugin_2", "taxc-tcvat", new Object[0]);
            changeFiledName("amount", value);
        }
    }

    /**
     * Sets the header of the given column of entryentity; field must be a column key of that grid.
     */
    public void changeFiledName(String field, String newName) {
        // 可以直接修改表格列的名称
        EntryGrid entry = getControl("entryentity");
        entry.setColumnProperty(field, "header", new LocaleString(newName));
    }

    @Override
    protected void addCustomParams(Map<String, Object> customParams) {
        // The base parameters are added first. ruleEntry is added only when RuleService recognises
        // draftEntry, which must be a String or null for the cast to succeed.
        super.addCustomParams(customParams);
        Object draftEntry = customParams.get("draftEntry");
        if (ruleService.isIncomeRuleSumEntry((String) draftEntry)) {
            customParams.put("ruleEntry", "tcvat_rule_income");
        }
    }

}
