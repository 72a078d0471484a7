/*
 * Builds one income summary row for a single confirmed rate rule in a monthly aggregate VAT
 * declaration draft. As a Callable run on a worker thread, it first installs the caller's request
 * context. It then submits three amount fetches and, for each separate-tax flag that is set on the
 * rule, one matching tax fetch, all before it waits on any of them, so they run at the same time.
 * From each result it takes the first row's figure, or zero when there is none, and writes these
 * figures onto a new summary object along with fields from the rule and the confirm rule. Manual
 * edits from the matching earlier draft are added back on top, and the row ends with amount, tax
 * and price-plus-tax totals.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.util.UUID;

/**
 * Each instance handles one rule/confirm-rule pair and returns a list that always holds exactly
 * one summary object.
 */
public class IncomeRuleFetchTask implements Callable<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(IncomeRuleFetchTask.class);

    /**
     * Used in the old-draft index key; the summary's own suborg comes from the confirm rule's
     * belongsorg, not from this value.
     */
    private Long suborgid;
    private DynamicObject rule;
    private DynamicObject confirmRule;
    private TcvatEngineModel model;
    private String orgId;
    private String deadLine;
    private String date;
    private Date firstDayOfMonth;
    private Date lastDayOfMonth;
    /**
     * Maps a sub-org id to its level string; it gives the summary's levelname and decides its
     * declaretype.
     */
    private Map<String, String> orgToLeveMap;
    private String incomeSummary;
    private Map<String, String> incomeSummaryDetailMap;
    /**
     * Passed to the three amount fetch tasks; the tax fetch tasks get
     * allInvoiceItemIdBeUsedByIncomeRuleSeMap instead.
     */
    private Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap;
    private Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap;
    /**
     * The same map instance is handed to every HzsbRuleSettingTask this class creates.
     */
    private Map<String, Map<String, Object>> repeatInvoiceDataMap;
    /**
     * Keyed by suborgid#suborg#ruleid#startMillis#endMillis. Entries must be built in exactly that
     * format, or no old draft is found and previous edits are not reapplied.
     */
    private Map<String, DynamicObject> oldDraftIndexMap;
    private Map<Long, List<DynamicObject>> editByDraftIdMap;
    /**
     * Request context from the submitting thread, restored on the pool thread in call.
     */
    private RequestContext requestContext;
    private OperationContext operationContext;

    public IncomeRuleFetchTask(Long suborgid, DynamicObject rule, DynamicObject confirmRule,
                               TcvatEngineModel model, String orgId, String deadLine, String date,
                               Date firstDayOfMonth, Date lastDayOfMonth, Map<String, String> orgToLeveMap,
                               String incomeSummary, Map<String, String> incomeSummaryDetailMap,
                               Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap,
                               Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap,
                               Map<String, Map<String, Object>> repeatInvoiceDataMap,
                               Map<String, DynamicObject> oldDraftIndexMap,
                               Map<Long, List<DynamicObject>> editByDraftIdMap,
                               RequestContext requestContext) {
        this.suborgid = suborgid;
        this.rule = rule;
        this.confirmRule = confirmRule;
        this.model = model;
        this.orgId = orgId;
        this.deadLine = deadLine;
        this.date = date;
        this.firstDayOfMonth = firstDayOfMonth;
        this.lastDayOfMonth = lastDayOfMonth;
        this.orgToLeveMap = orgToLeveMap;
        this.incomeSummary = incomeSummary;
        this.incomeSummaryDetailMap = incomeSummaryDetailMap;
        this.allInvoiceItemIdBeUsedByIncomeRuleXseMap = allInvoiceItemIdBeUsedByIncomeRuleXseMap;
        this.allInvoiceItemIdBeUsedByIncomeRuleSeMap = allInvoiceItemIdBeUsedByIncomeRuleSeMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.oldDraftIndexMap = oldDraftIndexMap;
        this.editByDraftIdMap = editByDraftIdMap;
        this.requestContext = requestContext;
        // Captured on the thread that builds the task, not on the one that later runs it.
        this.operationContext = OperationContext.get();
    }

    @Override
    public List<DynamicObject> call() throws Exception {
        // Pool threads carry no request context of their own, so the submitter's copy must be set
        // before any data service call in doCall.
        RequestContext.copyAndSet(this.requestContext);
        try {
            return doCall();
        } catch (Exception e) {
            // The error is logged here and then rethrown unchanged, so the caller waiting on this
            // task's Future still sees the failure.
            logger.error("执行收入引擎出错", e);
            throw e;
        }
    }

    private List<DynamicObject> doCall() throws Exception {
        // One serial number is shared by every sub-task and by the summary, which ties fetched
        // detail rows to this summary.
        String serialno = UUID.randomUUID();
        String taxrate = confirmRule.getDynamicObject("rate").getString("name");
        taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);

        boolean invoiceseqs = rule.getBoolean("invoiceseqs");
        boolean qtfpseqs = rule.getBoolean("qtfpseqs");
        boolean wkpseqs = rule.getBoolean("wkpseqs");
        // The rate name loses its percent sign and is divided by NewRuleSettingUtils.ONE_HUNDRED,
        // giving a fraction that is passed to every detail consumer.
        BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", ""))
                .divide(NewRuleSettingUtils.ONE_HUNDRED);

        // ======== 提交 Task ========
        // 发票金额
        Function<List<DynamicObject>, DynamicObject> specialAmountTaskConsumer = IncomeUtils.incomeDetailConsumerFunction("amount", "invoiceamount", incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL), invoiceseqs, RuleSettingConstant.GET_DATE_TYPE_ZYSE, taxrateBig);
        // Invoice amount fetch over the rule's invoiceentity rows, writing detail into the
        // invoice-detail entity. It is always submitted, whatever the flags say.
        HzsbRuleSettingTask invoiceTask = new HzsbRuleSettingTask(this.allInvoiceItemIdBeUsedByIncomeRuleXseMap, suborgid, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("invoiceentity"), serialno, incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL), taxrate, "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, date, specialAmountTaskConsumer);
        Future<List<Future<Object>>> invoiceFuture = ThreadPoolsService.getInstance().submitReturnFutureList(invoiceTask, ThreadPoolEnum.TAXC_TCVAT_RULE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_RULE_EX_TASK);
        // 其他发票相关
        Function<List<DynamicObject>, DynamicObject> otheramountConsumer = IncomeUtils.incomeDetailConsumerFunction("amount", "amount", incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), qtfpseqs, RuleSettingConstant.GET_DATE_TYPE_QTSE, taxrateBig);
        // Other-invoice amount fetch over entryentity1, writing to the accounting-detail entity.
        HzsbRuleSettingTask otherInvoiceTask = new HzsbRuleSettingTask(this.allInvoiceItemIdBeUsedByIncomeRuleXseMap, suborgid, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), taxrate, "1",RuleSettingConstant.GET_DATE_TYPE_QTSR, date, otheramountConsumer);
        Future<List<Future<Object>>> otherFuture = ThreadPoolsService.getInstance().submitReturnFutureList(otherInvoiceTask, ThreadPoolEnum.TAXC_TCVAT_RULE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_RULE_EX_TASK);
        // 未开票收入
        Function<List<DynamicObject>, DynamicObject> wkpAmountConsumer = IncomeUtils.incomeDetailConsumerFunction("amount", "amount", incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), wkpseqs, RuleSettingConstant.GET_DATE_TYPE_WKPSE, taxrateBig);
        // Unbilled income fetch over entryentity. Its summary amount can later be zeroed by the
        // iswkpwscl rule.
        HzsbRuleSettingTask ruleSettingTask = new HzsbRuleSettingTask(this.allInvoiceItemIdBeUsedByIncomeRuleXseMap, suborgid, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), taxrate, "", RuleSettingConstant.GET_DATE_TYPE_WKPSR, date, wkpAmountConsumer);
        Future<List<Future<Object>>> future = ThreadPoolsService.getInstance().submitReturnFutureList(ruleSettingTask, ThreadPoolEnum.TAXC_TCVAT_RULE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_RULE_EX_TASK);

        // 发票金额的税额
        Future<List<Future<Object>>> invoiceTaxFutures = null;
        // Separate tax fetches run only when the matching seqs flag is on. When a flag is off, its
        // tax is read from the amount task's result row below, and the future stays null.
        if (invoiceseqs) {
            Function<List<DynamicObject>, DynamicObject> specialTaxAmountConsumer = (IncomeUtils.incomeDetailConsumerFunction("taxamount", "invoiceamount", incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL), invoiceseqs, RuleSettingConstant.GET_DATE_TYPE_ZYSE, taxrateBig));
            // Tax tasks read entryentity2, entryentity11 and entryentity3 and track used items in
            // the Se map, keeping them apart from the amount tasks' Xse map.
            HzsbRuleSettingTask invoiceTaxTask = new HzsbRuleSettingTask(this.allInvoiceItemIdBeUsedByIncomeRuleSeMap, suborgid, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity2"), serialno, incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL), taxrate, "2", RuleSettingConstant.GET_DATE_TYPE_ZYSE, date, specialTaxAmountConsumer);
            invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFutureList(invoiceTaxTask, ThreadPoolEnum.TAXC_TCVAT_RULE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_RULE_EX_TASK);
        }

        // 其他发票的税额
        Future<List<Future<Object>>> otherTaxFutures = null;
        if (qtfpseqs) {
            Function<List<DynamicObject>, DynamicObject> otherTaxAmountConsumer = (IncomeUtils.incomeDetailConsumerFunction("taxamount", "amount", incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), qtfpseqs, RuleSettingConstant.GET_DATE_TYPE_QTSE, taxrateBig));
            HzsbRuleSettingTask otherInvoiceTaxTask = new HzsbRuleSettingTask(this.allInvoiceItemIdBeUsedByIncomeRuleSeMap, suborgid, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity11"), serialno, incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), taxrate, "11", RuleSettingConstant.GET_DATE_TYPE_QTSE, date, otherTaxAmountConsumer);
            otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFutureList(otherInvoiceTaxTask, ThreadPoolEnum.TAXC_TCVAT_RULE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_RULE_EX_TASK);
        }

        // 未开票收入的税额
        Future<List<Future<Object>>> wkpseFutures = null;
        if (wkpseqs) {
            Function<List<DynamicObject>, DynamicObject> wkpTaxAmountConsumer = (IncomeUtils.incomeDetailConsumerFunction("taxamount", "amount", incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), wkpseqs, RuleSettingConstant.GET_DATE_TYPE_WKPSE, taxrateBig));
            HzsbRuleSettingTask wkpseTask = new HzsbRuleSettingTask(this.allInvoiceItemIdBeUsedByIncomeRuleSeMap, suborgid, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity3"), serialno, incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), taxrate, "3", RuleSettingConstant.GET_DATE_TYPE_WKPSE, date, wkpTaxAmountConsumer);
            wkpseFutures = ThreadPoolsService.getInstance().submitReturnFutureList(wkpseTask, ThreadPoolEnum.TAXC_TCVAT_RULE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_RULE_EX_TASK);
        }

        // 先收集基础数据
        List<DynamicObject> invoiceList = EngineTask.getFutureList(invoiceFuture);
        // Every task has already been submitted, so the blocking gets below overlap with work
        // still in progress. An empty result list counts as zero.
        BigDecimal invoiceamount = ((invoiceList.size() > 0) ? invoiceList.get(0).getBigDecimal("invoiceamount") : BigDecimal.ZERO);

        List<DynamicObject> otherAccountingList = EngineTask.getFutureList(otherFuture);
        BigDecimal otherAccount = ((otherAccountingList.size() > 0) ? otherAccountingList.get(0).getBigDecimal("amount") : BigDecimal.ZERO);

        List<DynamicObject> accountingList = EngineTask.getFutureList(future);
        BigDecimal accountingamount = ((accountingList.size() > 0) ? accountingList.get(0).getBigDecimal("amount") : BigDecimal.ZERO);
        // Keeps the fetched unbilled amount before any iswkpwscl zeroing; it is stored as
        // initaccountingamount.
        BigDecimal initaccountingamount=accountingamount;

        BigDecimal invoiceTax;
        if (invoiceseqs && invoiceTaxFutures != null) {
            List<DynamicObject> invoiceTaxList = EngineTask.getFutureList(invoiceTaxFutures);
            // The tax task's consumer was built with "invoiceamount" as its target field, so its
            // tax figure is read from that field and not from taxamount.
            invoiceTax = (invoiceTaxList.size() > 0 ? invoiceTaxList.get(0).getBigDecimal("invoiceamount") : BigDecimal.ZERO);
        } else {
            // With no separate tax fetch, the tax is the taxamount on the first invoice amount
            // row.
            invoiceTax = (invoiceList.size() > 0 ? invoiceList.get(0).getBigDecimal("taxamount") : BigDecimal.ZERO);
        }

        BigDecimal otherTax;
        if (qtfpseqs && otherTaxFutures != null) {
            List<DynamicObject> otherTaxList = EngineTask.getFutureList(otherTaxFutures);
            // Other-invoice tax lives in the amount field of the separate tax row, matching the
            // target field of its consumer.
            otherTax = (otherTaxList.size() > 0 ? otherTaxList.get(0).getBigDecimal("amount") : BigDecimal.ZERO);
        } else {
            otherTax = (otherAccountingList.size() > 0 ? otherAccountingList.get(0).getBigDecimal("taxamount") : BigDecimal.ZERO);
        }

        BigDecimal wkpTax;
        if (wkpseqs && wkpseFutures != null) {
            List<DynamicObject> wkpseList = EngineTask.getFutureList(wkpseFutures);
            // For example, with wkpseqs set and an empty tax result, wkpTax becomes zero, and the
            // iswkpwscl check below can then clear the unbilled amount.
            wkpTax = (wkpseList.size() > 0 ? wkpseList.get(0).getBigDecimal("amount") : BigDecimal.ZERO);
        } else {
            wkpTax = (accountingList.size() > 0 ? accountingList.get(0).getBigDecimal("taxamount") : BigDecimal.ZERO);
        }
        // 未开票税额为0且勾选了 iswkpwscl 时，未开票收入金额置为0
        if (BigDecimal.ZERO.compareTo(wkpTax) == 0 && rule.getBoolean("iswkpwscl")) {
            // Only accountingamount is cleared; initaccountingamount still holds the fetched
            // figure.
            accountingamount = BigDecimal.ZERO;
        }
        // Builds a '#'-terminated list of the enabled tax buttons. With the special and none flags
        // on it reads "specialtaxamount#nonetaxamount#", and with none on it is empty.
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

        // ======== 组装收入汇总主数据 ========
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(incomeSummary);

        // The confirm rule's org becomes the summary's suborg and is the key into orgToLeveMap.
        String belongsorg = confirmRule.getDynamicObject("belongsorg").getString("id");

        summary.set("serialno", serialno);
        summary.set("jzjt", rule.get("jzjt"));
        summary.set("nrjzjtjs", rule.get("nrjzjtjs"));
        summary.set("org", orgId);
        summary.set("suborg", belongsorg);
        summary.set("levelname", orgToLeveMap.get(belongsorg));
        // A level of "1" gives declaretype "2". Any other level, including a missing one, gives
        // "1".
        summary.set("declaretype", "1".equals(orgToLeveMap.get(belongsorg)) ? "2" : "1");
        summary.set("startdate", firstDayOfMonth);
        summary.set("enddate", lastDayOfMonth);
        summary.set("ruleid", confirmRule.get("ruleid"));
        summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
        summary.set("deadline", deadLine);

        DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
        // Only the first business type row is used; if there are none, the field is left unset.
        if (businesstypeList.size() > 0) {
            DynamicObject businesstype = businesstypeList.get(0);
            summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
        }

        summary.set("description", confirmRule.get("servicedesc"));

        DynamicObject taxmethodValue = confirmRule.getDynamicObject("taxation");
        summary.set("taxmethod", taxmethodValue.get("name"));
        summary.set("taxmethodtype", taxmethodValue.get("id"));
        // Stores the rate name as it stands, before trimming, whereas the fetch tasks received the
        // trimmed form.
        summary.set("taxrate", confirmRule.getDynamicObject("rate").getString("name"));

        // 税率规则的税款计算是不含税时候才有优惠方式
        if (StringUtils.equals(TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()),
                taxmethodValue.get("number").toString())) {
            // Deduction fields are filled only when the tax method number equals the mapped
            // exclude-tax number and the rule has a deduction type; otherwise they stay unset.
            DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
            if (null != deductionRule) {
                summary.set("taxreductionid", deductionRule.get("id"));
                summary.set("taxreductioncode", deductionRule.get("number"));
                summary.set("taxreductionname", deductionRule.getString("name"));
                summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
            }
        }

        // Fetched figures are written here first. The edit adjustments below overwrite only the
        // fields that have an edit entry.
        summary.set("buttonstatus", buttonStatus.toString());
        summary.set("invoiceamount", invoiceamount);
        summary.set("specialinvoiceamount", invoiceamount);
        summary.set("specialtaxamount", invoiceTax);
        summary.set("otherinvoiceamount", otherAccount);
        summary.set("othertaxamount", otherTax);
        summary.set("initaccountingamount", initaccountingamount);
        summary.set("accountingamount", accountingamount);
        summary.set("nonetaxamount", wkpTax);

        // ====== 定位旧草稿（通过复合 key）======
        String indexKey = suborgid + "#" + summary.getString("suborg")
                + "#" + summary.get("ruleid")
                + "#" + firstDayOfMonth.getTime()
                + "#" + lastDayOfMonth.getTime();

        // The lookup key joins suborgid, the summary's suborg, ruleid and both month bounds in
        // epoch milliseconds. For example, 100, "200", 300 and two times give "100#200#300#t1#t2".
        DynamicObject matchedOldDraft = oldDraftIndexMap.get(indexKey);

        // ====== 按旧草稿 id 取编辑记录 ======
        List<DynamicObject> editList = matchedOldDraft == null
                ? new ArrayList<>()
                : editByDraftIdMap.getOrDefault(matchedOldDraft.getLong("id"), new ArrayList<>());

        // 取重新取数前的编辑金额，并更新编辑记录的原始金额
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        // The edit amounts must be read from the old edit records before their origin amounts are
        // updated against the new summary, so the calls stay in this order. With no matched draft
        // the edit list is empty.
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

        // 在新取数金额上叠加编辑金额
        if (rowEditAmountMap.get("specialinvoiceamount") != null) {
            // Edits are deltas added to the new figures. For example, a fetched 1000 with an edit
            // of 50 becomes 1050 for both invoiceamount and specialinvoiceamount.
            invoiceamount = invoiceamount.add(rowEditAmountMap.get("specialinvoiceamount"));
            summary.set("invoiceamount", invoiceamount);
            summary.set("specialinvoiceamount",invoiceamount);
        }

        if (rowEditAmountMap.get("specialtaxamount") != null) {
            invoiceTax = invoiceTax.add(rowEditAmountMap.get("specialtaxamount"));
            // invoicetaxamount is set only on this branch, as the sum of the current invoice
            // amount and the adjusted tax.
            summary.set("invoicetaxamount", BigDecimalUtil.addObject(invoiceamount, invoiceTax));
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
            // The same noneinvoiceamount delta is applied to both the initial and the current
            // unbilled amounts. So an amount zeroed by iswkpwscl ends up equal to the delta alone.
            initaccountingamount = initaccountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
            summary.set("initaccountingamount", initaccountingamount);
        }

        if (rowEditAmountMap.get("noneinvoiceamount") != null) {
            accountingamount = accountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
            summary.set("accountingamount", accountingamount);
        }

        if (rowEditAmountMap.get("nonetaxamount") != null) {
            wkpTax = wkpTax.add(rowEditAmountMap.get("nonetaxamount"));
            summary.set("nonetaxamount", wkpTax);
        }

        // taxamount holds the total of the three amounts, not a tax. For example, 1000 + 200 + 300
        // gives 1500.
        BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(invoiceamount, otherAccount, accountingamount);
        summary.set("taxamount", totalAmount);

        // totaltaxamount is the sum of the three taxes. For example, 130 + 26 + 39 gives 195.
        BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(invoiceTax, otherTax, wkpTax);
        summary.set("totaltaxamount", totaltaxamount);

        // Price plus tax is the amount total plus the tax total, so the example above gives 1695.
        summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));

        // The result is wrapped as a single-element list to match the Callable's list type.
        return Collections.singletonList(summary);
    }
}
