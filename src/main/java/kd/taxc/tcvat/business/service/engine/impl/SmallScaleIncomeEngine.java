/*
 * Rebuilds the small-scale taxpayer income summary for one organisation and declaration period
 * from the income rules recorded on the period's policy confirmation. For each month in the period
 * and each confirmed rule, the engine sends detail-fetch tasks to the shared thread pool and
 * collects the amount details they return. It either fetches the tax lines or computes them from
 * those amounts. It then sums everything into one summary row per rule and month and re-applies
 * manual edits from the previous draft. All tasks share concurrent maps that record which invoice
 * items have already been used and which duplicate invoice data was found. At the end, the old
 * income data is deleted and the new details, summaries and grouped summaries are queued for
 * saving.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * Engine task that produces no return value. Its output goes into the engine model (errors, entry
 * ids) and into records saved through the thread pool.
 */
public class SmallScaleIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private final static Log logger = LogFactory.getLog(SmallScaleIncomeEngine.class);

    /**
     * Reads the confirmed rule set first, because without a confirmation the method returns before
     * anything is deleted or rebuilt. Rules are then resolved against the organisation's own and
     * shared income rules. Each month and rule gets a summary, and the old data is replaced only
     * after every summary has been built.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始小规模执行收入引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();

        // These are entity names, not records. The confirmation entity is queried, and the income
        // summary entity is used to create new summary objects.
        String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        String ruleAndDraftPurpose = draftMetaDataDTO.getDraftPurpose();

        String orgId = model.getOrgId();
        // Carried unchanged onto every summary row as its deadline.
        Object deadLine = model.getCustom().get("deadLine");
        //获取本末date
        Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
        Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
        // 当前所属期
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        // Both bounds are inclusive, so a report period on the first or last day of the range
        // matches.
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", lastMonthFirstDay)
                .and(new QFilter("reportperiod", "<=", lastMonthLastDay));
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", model.getCustom().get("taxPayerType"));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getCustom().get("draftpurpose"));



        // queryOne yields a single confirmation for the organisation, period, taxpayer type and
        // draft purpose. Only its ruledata_tag JSON is read.
        DynamicObject confirm = QueryServiceHelper.queryOne(policyConfirm, "ruledata_tag",
                new QFilter[]{orgidFilter,reportPeriodFilter,taxPayerTypeFilter,draftPurposeFilter});
        // No confirmation means no rebuild at all. Existing income data is left in place here,
        // whereas the empty-rules branch deletes it.
        if(null == confirm){
            return null;
        }
        String ruledata_tag = confirm.getString("ruledata_tag");
        // The null check after parsing covers a tag that produces no JSON object. Rules then stay
        // null and the method takes the delete-only branch.
        JSONObject rulesObject = JSONObject.parseObject(ruledata_tag);

        JSONArray incomerules = null;
        if (rulesObject != null) {
            incomerules = rulesObject.getJSONArray(RuleTypeEnum.INCOME.name());
        }

        // The literal "zzs" is stripped from the taxpayer type before the rule lookup. The draft
        // purpose read from the metadata is passed along.
        Map<RuleTypeEnum, ?> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.INCOME, ((String) model.getCustom().get("taxPayerType")).replace("zzs", ""), ruleAndDraftPurpose);
        // The full rule objects behind the confirmed JSON entries come from this list, matched by
        // id.
        List<DynamicObject> incomeRuleList = (List<DynamicObject>) sharingAndOrgRules.get(RuleTypeEnum.INCOME);
        // Only a non-empty INCOME array in the confirmation triggers a rebuild. Otherwise the old
        // income data is just deleted.
        if (incomerules != null && incomerules.size() > 0) {
            List<DynamicObject> summaryList = new ArrayList<>();
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            List<DynamicObject> summaryInvoiceList = new ArrayList<>();

            // The maps are concurrent because every detail task running in the pool writes to
            // them. The Xse map is shared by the amount tasks and the Se map by the tax tasks, so
            // an item counted for amount is tracked separately from one counted for tax.
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>();
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>();
            // Each entry is a month string that becomes a first-of-month date once "-01" is
            // appended.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // The previous draft rows and their edit records are loaded before anything is
            // deleted. This lets manual edits be matched to new summaries by ruleid later.
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getIncome());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            // A null tax end date means no month is cut off.
            Date taxEndDate = DateUtils.stringToDate2(((String) model.getCustom().get("taxenddate")));
            for (String date : dateList) {
                Date currentDate = DateUtils.stringToDate2(date + "-01");
                // before is strict, so a month whose first day equals the tax end date is skipped
                // and only logged.
                if ((null == taxEndDate || currentDate.before(taxEndDate))) {
                    for (int i = 0; i < incomerules.size(); i++) {
                        JSONObject incomerule = incomerules.getJSONObject(i);
                        // A confirmed rule id with no matching rule object produces no summary for
                        // that month.
                        DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"), incomeRuleList);
                        if(rule == null){
                            logger.info("rule is null:{}",incomerule.getString("id"));
                            continue;
                        }
                        // The same serial number goes to the summary and to every task for this
                        // rule, which ties the detail rows to their summary row.
                        String serialno = UUID.randomUUID();

                        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(incomeSummary);
                        summary.set("serialno", serialno);
                        summary.set("jzjt", rule.get("jzjt"));
                        summary.set("org", orgId);
                        summary.set("taxperiod", date);
                        summary.set("ruleid", incomerule.getLong("id"));
                        DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
                        // Only the first business type of the rule is copied to the summary.
                        if(businesstypeList.size()>0){
                            DynamicObject businesstype = businesstypeList.get(0);
                            summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
                        }

                        summary.set("description", incomerule.getJSONObject("name").getString("zh_CN"));
                        JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
                        summary.set("taxmethod", taxmethodValue.getJSONObject("name").getString("zh_CN"));
                        summary.set("taxmethodtype", taxmethodValue.get("id"));
                        String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
                        summary.set("taxrate", taxrate);
                        // Deduction fields are filled only when the taxation number equals the map
                        // entry for the exclude-tax label and the rule has a deduction type.
                        if (StringUtils.equals((CharSequence) TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number").toString())) {
                            DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
                            if (null != deductionRule) {
                                summary.set("taxreductionid", deductionRule.get("id"));
                                summary.set("taxreductioncode", deductionRule.get("number"));
                                summary.set("taxreductionname", deductionRule.getString("name"));
                                summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
                            }
                        }

                        // The rate label is trimmed and its percent sign removed before
                        // conversion. A label of 3% gives 3, which is then divided by ONE_HUNDRED
                        // for use in computed tax lines.
                        taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
                        BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);

                        // Each flag chooses whether the matching tax figure is fetched by its own
                        // task or computed from the amounts at taxrateBig.
                        boolean invoiceseqs = rule.getBoolean("invoiceseqs");
                        boolean qtfpseqs = rule.getBoolean("qtfpseqs");
                        boolean wkpseqs = rule.getBoolean("wkpseqs");

                        // The three amount tasks are always submitted. They all run before any
                        // result is read, so they overlap in the pool and compete through the
                        // shared maps.
                        NewRuleSettingTask invoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("invoiceentity"), serialno, DraftConstant.XGMNSR_INVOICE_DETAIL, taxrate, "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, date);
                        List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);

                        NewRuleSettingTask otherInvoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "1", RuleSettingConstant.GET_DATE_TYPE_QTSR, date);
                        List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);

                        NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "", RuleSettingConstant.GET_DATE_TYPE_WKPSR, date);
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);

                        // Tax tasks are submitted only for set flags. Otherwise their futures stay
                        // null and the tax is computed from the amount lists below.
                        List<Future<Object>> invoiceTaxFutures = null;
                        if (invoiceseqs) {
                            NewRuleSettingTask invoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity2"), serialno, DraftConstant.XGMNSR_INVOICE_DETAIL, taxrate, "2", RuleSettingConstant.GET_DATE_TYPE_ZYSE, date);
                            invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
                        }


                        List<Future<Object>> otherTaxFutures = null;
                        if (qtfpseqs) {
                            NewRuleSettingTask otherInvoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity11"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "11", RuleSettingConstant.GET_DATE_TYPE_QTSE, date);
                            otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
                        }


                        List<Future<Object>> wkpseFutures = null;
                        if (wkpseqs) {
                            NewRuleSettingTask wkpseTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity3"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "3", RuleSettingConstant.GET_DATE_TYPE_WKPSE, date);
                            wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
                        }

                        // The amount results are added to the invoice or accounting detail lists
                        // that are saved at the end. They are also summed for the summary's amount
                        // columns.
                        List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
                        summaryInvoiceList.addAll(invoiceList);
                        BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");

                        List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
                        summaryAccountingList.addAll(otherAccountingList);
                        BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);

                        List<DynamicObject> accountingList = getFutureList(futures);
                        summaryAccountingList.addAll(accountingList);
                        BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                        BigDecimal invoiceTax;
                        BigDecimal otherTax;
                        BigDecimal wkpTax;
                        // Fetched tax lines carry their value in invoiceamount, which is copied to
                        // taxamount. Without the flag, buildTaxDetail derives tax lines from the
                        // invoice amounts at taxrateBig, and those lines are summed as tax.
                        if (invoiceseqs && invoiceTaxFutures != null) {
                            List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                            summaryInvoiceList.addAll(invoiceTaxList);
                            if (EmptyCheckUtils.isNotEmpty(invoiceTaxList))
                                invoiceTaxList.forEach(a -> a.set("taxamount", a.get("invoiceamount")));
                            invoiceTax = IncomeUtils.getInvoiceTotalAmount(invoiceTaxList, "invoiceamount");
                        } else {
                            List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(invoiceList, taxrateBig, DraftConstant.XGMNSR_INVOICE_DETAIL, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                            summaryInvoiceList.addAll(invoiceTaxList);
                            invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
                        }

                        // The same choice applies to other-invoice tax. Fetched lines copy amount
                        // into taxamount, while computed lines come from the other-accounting
                        // amounts.
                        if (qtfpseqs && otherTaxFutures != null) {
                            List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
                            summaryAccountingList.addAll(otherTaxList);
                            if (EmptyCheckUtils.isNotEmpty(otherTaxList))
                                otherTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                            otherTax = IncomeUtils.getAccountingAmount(otherTaxList);
                        } else {
                            List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(otherAccountingList, taxrateBig, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, RuleSettingConstant.GET_DATE_TYPE_QTSE);
                            summaryAccountingList.addAll(otherTaxList);
                            otherTax = IncomeUtils.getAccountingTaxAmount(otherTaxList);
                        }

                        // The uninvoiced tax follows the same pattern. When it is computed, the
                        // uninvoiced accounting amounts are the base.
                        if (wkpseqs && wkpseFutures != null) {
                            List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                            summaryAccountingList.addAll(wkpTaxList);
                            wkpTax = IncomeUtils.getAccountingAmount(wkpTaxList);
                            if (EmptyCheckUtils.isNotEmpty(wkpTaxList))
                                wkpTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                        } else {
                            List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList, taxrateBig, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                            summaryAccountingList.addAll(wkpTaxList);
                            wkpTax = IncomeUtils.getAccountingTaxAmount(wkpTaxList);
                        }

                        // Each enabled flag adds its name followed by '#'. With all three set the
                        // status is "specialtaxamount#othertaxamount#nonetaxamount#", and with
                        // none set it is empty.
                        StringBuilder buttonStatus = new StringBuilder();
                        if (rule.getBoolean("specialtaxamount")) {
                            buttonStatus.append("specialtaxamount").append('#');
                        }
                        if (rule.getBoolean("othertaxamount")) {
                            buttonStatus.append("othertaxamount").append('#');
                        }
                        if (rule.getBoolean("nonetaxamount")) {
                            buttonStatus.append("nonetaxamount").append('#');
                        }
                        summary.set("buttonstatus", buttonStatus.toString());

                        summary.set("specialinvoiceamount", invoiceamount);
                        summary.set("specialtaxamount", invoiceTax);
                        summary.set("otherinvoiceamount", otherAccount);
                        summary.set("othertaxamount", otherTax);
                        summary.set("noneinvoiceamount", accountingamount);
                        summary.set("nonetaxamount", wkpTax);
                        summary.set("deadline", deadLine);
                        // The summary is listed before edits are applied. The list holds this same
                        // object, so the later changes to its amounts are also what gets saved.
                        summaryList.add(summary);

                        // Old edit records are matched to this summary by ruleid. Their amounts
                        // are read before the original amounts are updated.
                        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                        // 字段名，编辑金额
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        // 修改初始值
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        // Each edited column adds its edit amount onto the freshly fetched value.
                        // A fetched 1000 with an edit of 50 becomes 1050. Columns without an edit
                        // keep the fetched value.
                        if (rowEditAmountMap.get("specialinvoiceamount") != null) {
                            invoiceamount = invoiceamount.add(rowEditAmountMap.get("specialinvoiceamount"));
                            summary.set("specialinvoiceamount", invoiceamount);
                        }
                        if (rowEditAmountMap.get("specialtaxamount") != null) {
                            invoiceTax = invoiceTax.add(rowEditAmountMap.get("specialtaxamount"));
                            summary.set("specialtaxamount", invoiceTax);
                        }
                        if (rowEditAmountMap.get("otherinvoiceamount") != null) {
                            otherAccount = otherAccount.add(rowEditAmountMap.get("otherinvoiceamount"));
                            summary.set("otherinvoiceamount", otherAccount);
                        }
                        if (rowEditAmountMap.get("othertaxamount") != null) {
                            otherTax = otherTax.add(rowEditAmountMap.get("othertaxamount"));
                            summary.set("othertaxamount", otherTax);
                        }
                        if (rowEditAmountMap.get("noneinvoiceamount") != null) {
                            accountingamount = accountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
                            summary.set("noneinvoiceamount", accountingamount);
                        }
                        if (rowEditAmountMap.get("nonetaxamount") != null) {
                            wkpTax = wkpTax.add(rowEditAmountMap.get("nonetaxamount"));
                            summary.set("nonetaxamount", wkpTax);
                        }

                        // Totals are taken after the edits. Amounts of 100, 200 and 300 give 600,
                        // taxes of 3, 6 and 9 give 18, and the price-tax amount is 618.
                        BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(new BigDecimal[]{invoiceamount, otherAccount, accountingamount});
                        summary.set("totalinvoiceamount", totalAmount);
                        BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(new BigDecimal[]{invoiceTax, otherTax, wkpTax});
                        summary.set("totaltaxamount", totaltaxamount);
                        summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));
                    }
                } else {
                    // Skipped months produce no summaries but are logged with the cutoff date.
                    logger.info("date:{},taxEndDate:{}", date, DateUtils.format(taxEndDate));
                }
            }

            // Duplicate invoice data gathered by all tasks is handed to the model as errors.
            model.addErrorMap(repeatInvoiceDataMap);
            // The tax-side used items are merged into the amount-side map, so the entry ids cover
            // items used by either kind of task.
            allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
            model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());

            // Grouped summaries are built from the finished per-rule rows, after all edits are
            // applied.
            List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData("SmallScaleIncomeEngine", model, summaryList);

            // Old income data is removed before the new records are submitted for saving.
            DraftEngineEnum.XGMNSR.deleteIncome(model);

            // The four saves are submitted to the pool and not awaited, so execute can return
            // before they finish.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
            // 更新旧草稿id到新数据
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            // With no confirmed income rules, the old income data is cleared and nothing replaces
            // it.
            DraftEngineEnum.XGMNSR.deleteIncome(model);
        }
        logger.info("结束执行收入引擎，耗时：" + (System.currentTimeMillis() - start));
        // The result is always null. All output goes through the model and the saved records.
        return null;
    }

}
