/*
 * Builds income summary rows for a tax draft from configured income rules and queues the detail
 * rows behind them for saving. executeRuleFetch finds the rule package JSON, either in the model's
 * custom data or on a record of the policy-confirmation entity. For each rule, ruleCalc submits
 * three sales fetch tasks and up to three tax fetch tasks to the shared thread pool before
 * awaiting any; when a rule does not fetch tax separately, tax rows are derived from the sales
 * rows by rate. The rows are grouped by dimension key, and buildSummaryList sums them per period
 * and key into objects from buildAccountSummary, which adds saved edit amounts. execute saves
 * every resulting list asynchronously, while dynamicRowListFetch hands the summary and regrouped
 * lists to a DraftDynamicRowDTO instead.
 */
package kd.taxc.tcvat.business.service.engine.impl.ybnsr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 分维收入引擎
 */
public class YbnsrIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbnsrIncomeEngine.class);

    /**
     * Supplies the dimension group-by function and the grouping of detail rows by account org and
     * dimension key that ruleCalc uses for every fetched list.
     */
    private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();

    /**
     * Fills four fresh lists through executeRuleFetch, keeps only summary rows with a non-blank
     * taxperiod, sorted by plain string comparison of that field, and submits each list to its own
     * PartitionSaveTask. Nothing waits for the saves, so the method can return before they finish,
     * and it always returns null; results reach callers only through those saves and the model
     * state set in executeRuleFetch.
     */
    @Override
    public DynamicObject execute() throws Exception {
        logger.info("{}开始执行分维度收入引擎", RequestContext.get().getRequestId());
        System.currentTimeMillis();
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> summaryInvoiceList = new ArrayList<>();
        List<DynamicObject> groupSummaryDataList = new ArrayList<>();
        TcvatEngineModel model = getEngineModel();
        executeRuleFetch(model, summaryList, summaryAccountingList, summaryInvoiceList, groupSummaryDataList);

        //过滤税款所属期不能为空，草稿保存按照税款所属期排序
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString(
                "taxperiod"))).sorted(Comparator.comparing(s -> s.getString(
                "taxperiod"))).collect(Collectors.toList());
        // The four saves are separate submissions whose return values are discarded, so a failure
        // inside one is not reported through this method.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));

        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));

        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));

        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));

        // The logged count is taken after blank-period rows were filtered out.
        logger.info("{}结束执行收入引擎，结果：{}", RequestContext.get().getRequestId(), summaryList.size());
        return null;
    }

    /**
     * Resolves the rule package, calculates rows into the caller's lists in place (so they must be
     * mutable), and records results on the model. If no package can be parsed it returns early,
     * before setting dynamic rows or calling deleteIncome. If the package has no INCOME rules it
     * skips calculation but still sets the dynamic rows from the current contents of the lists and
     * calls deleteIncome.
     */
    public void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList,
                                 List<DynamicObject> summaryAccountingList, List<DynamicObject> summaryInvoiceList,
                                 List<DynamicObject> groupSummaryDataList) throws Exception {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        // Entity queried for the rule package when the custom data carries none.
        String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        // Entity whose metadata is used to create every summary object.
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        //获取对应引擎的账簿分录
        Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();

        //自定义数据
        String orgId = model.getOrgId();
        // The draft purpose is used both for the rule lookup and, through the model, as a filter
        // in the package query.
        String ruleAndDraftPurpose = draftMetaDataDTO.getDraftPurpose();
        // Copied unchanged onto every summary row as its deadline.
        Object deadLine = model.getCustom().get("deadLine");
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        // The query window runs from the first day of the start date's month to the last day of
        // the end date's month, so a mid-month start or end still covers whole months.
        Date lastMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
        Date lastMonthFirstDay = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
        //根据维度获取分组函数
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);

        //获取规则包
        String ruledata_tag = (String) model.getCustom().get("ruledata_tag");
        // A package supplied in custom data under ruledata_tag takes precedence. Otherwise one
        // record matching org, report period window, taxpayer aptitude and draft purpose is read.
        if (StringUtils.isBlank(ruledata_tag)) {
            QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
            QFilter reportPeriodFilter = new QFilter("reportperiod", ">=",
                    lastMonthFirstDay).and(
                    new QFilter("reportperiod",
                            "<=", lastMonthLastDay));
            QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", taxPayerType);
            QFilter draftPurposeFilter = new QFilter("draftpurpose", "=",
                    model.getDraftMetaDataDTO().getDraftPurpose());
            // queryOne returns a single match; with no match the tag becomes an empty string, and
            // the parse below decides whether to stop.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(policyConfirm, "ruledata_tag",
                    new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});
            ruledata_tag = null == dynamicObject ? "" : dynamicObject.getString("ruledata_tag");
            // Only the tag's length is logged, not its content.
            logger.info("收入引擎条件orgidFilter:" + JsonUtil.toJson(orgidFilter) + "ruledata_tag:" + JsonUtil.toJson(ruledata_tag.length()));
        }
        // A null parse result ends the method, leaving the lists and the model unchanged.
        JSONObject object = JSONObject.parseObject(ruledata_tag);
        if (null == object) {
            logger.info("ruledata_tag is null");
            return;
        }
        // Only the INCOME array of the package is read. Each element is read in ruleCalc and
        // buildAccountSummary for an id, a taxrate, a taxation, a name and the iswkpwscl flag.
        JSONArray incomerules = object.getJSONArray(RuleTypeEnum.INCOME.name());
        // The JSON entries reference rules only by id. The full rule objects come from the shared
        // and org rules, looked up with the text "zzs" removed from the taxpayer type.
        if ((incomerules != null && incomerules.size() > 0)) {
            //get income rule sharing and org rules
            List<DynamicObject> incomeRuleList = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()),
                    RuleTypeEnum.INCOME, taxPayerType.replace("zzs", ""), ruleAndDraftPurpose).get(
                    RuleTypeEnum.INCOME);
            //销售额已使用的分录id
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>(16);
            //税额已使用的分录id
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>(16);
            //重复开票数据map
            Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>(16);
            //获取目标periods列表
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                    model.getOrgId(), (String) model.getCustom().get("skssqq"),
                    (String) model.getCustom().get("skssqz"));
            //获取草稿编辑数据
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(
                    (String) model.getCustom().getOrDefault("draftnumber", ""),
                    (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
            // 创建收入汇总实体对象
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummary);
            // The two used-entry maps are shared by every task of every rule in this run: sales
            // tasks write to one and tax tasks to the other, which is why they are concurrent
            // maps. dateList supplies the periods that become summary rows.
            ruleCalc(summaryList, summaryAccountingList, summaryInvoiceList, model, draftMetaDataDTO,
                    incomeSummaryDetailMap, orgId, deadLine, groupByFunction, incomerules, incomeRuleList,
                    allInvoiceItemIdBeUsedByIncomeRuleXseMap, allInvoiceItemIdBeUsedByIncomeRuleSeMap,
                    repeatInvoiceDataMap, dateList, draftEditArr, entityType);

            // 重复开票的异常信息推给引擎
            model.addErrorMap(repeatInvoiceDataMap);
            // Merging the tax map into the sales map gives the union of all entry ids consumed,
            // which becomes the model's entry id set.
            allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
            model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());
        }
        // Regrouped rows are derived from the finished summary list, so this step must follow the
        // rule calculation.
        groupSummaryDataList.addAll(
                IncomeUtils.groupSummaryData("IncomeEngine", model, summaryList));
        // The income rows go to the income section of the draft metadata, and the regrouped rows
        // go to its deduction section.
        model.getDraftMetaDataDTO().getIncome().setDynamicRowList(summaryList);
        model.getDraftMetaDataDTO().getDeduction().setDynamicRowList(groupSummaryDataList);
        // Runs only after both dynamic row lists have been set on the model.
        DraftEngineEnum.YBNSR.deleteIncome(model);
    }

    /**
     * Handles the INCOME entries in order and skips, with a log line, any entry whose id matches
     * no loaded rule. For each rule it collects results in a fixed order, groups them by dimension
     * key, appends every detail row to a save list and calls buildSummaryList. Special-invoice
     * sales and tax rows go to summaryInvoiceList; other-invoice and uninvoiced rows go to
     * summaryAccountingList.
     */
    public void ruleCalc(List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList,
                         List<DynamicObject> summaryInvoiceList, TcvatEngineModel model,
                         DraftMetaDataDTO draftMetaDataDTO, Map<String, String> incomeSummaryDetailMap, String orgId,
                         Object deadLine, Function<DynamicObject, String> groupByFunction, JSONArray incomerules,
                         List<DynamicObject> incomeRuleList, Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap,
                         Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap,
                         Map<String, Map<String, Object>> repeatInvoiceDataMap, List<String> dateList,
                         DynamicObject[] draftEditArr, MainEntityType entityType)
            throws Exception {
        // serialno links all detail rows fetched for one rule and is new for each rule.
        // dimensionMap is also per rule, so one rule's keys never create summary rows for another
        // rule.
        for (int i = 0; i < incomerules.size(); i++) {
            //同一规则下的明细通过serialno关联
            String serialno = UUID.randomUUID();
            //本规则下的维度分组
            Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
            JSONObject incomerule = incomerules.getJSONObject(i);
            DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"), incomeRuleList);
            if (rule == null) {
                logger.info("incomerule is null");
                continue;
            }
            logger.info("incomeRuleList:{}", incomeRuleList.size());
            //获取税率
            String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
            // The rate text is trimmed here before conversion, but buildAccountSummary stores the
            // untrimmed text on the summary.
            taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
            // Removes '%' and divides the number by ONE_HUNDRED to give the rate used when tax
            // rows are derived; for example, "13%" gives 13 / ONE_HUNDRED.
            BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);
            // The three flags decide, for special-invoice, other-invoice and uninvoiced income in
            // that order, whether tax is fetched by its own task or later computed from the sales
            // rows by rate.
            boolean invoiceseqs = rule.getBoolean("invoiceseqs");
            boolean qtfpseqs =
                    rule.getBoolean("qtfpseqs");
            boolean wkpseqs = rule.getBoolean("wkpseqs");

            // 专用发票销售额
            YbnsrNewRuleSettingTask invoiceTask = new YbnsrNewRuleSettingTask(
                    allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model,
                    rule.getDynamicObjectCollection("invoiceentity"), serialno,
                    incomeSummaryDetailMap.get("tcvat_income_invoice"), taxrate, "12",
                    RuleSettingConstant.GET_DATE_TYPE_ZYSR, dateList);
            // Each sales task gets its own entry collection of the rule, a detail entity name, a
            // type code and a date type. All three share the sales used-entry map.
            List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);
            // 其他发票销售额
            YbnsrNewRuleSettingTask otherInvoiceTask = new YbnsrNewRuleSettingTask(
                    allInvoiceItemIdBeUsedByIncomeRuleXseMap,
                    repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno,
                    incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "1",
                    RuleSettingConstant.GET_DATE_TYPE_QTSR, dateList);
            // Submitted right after the special-invoice task, without waiting for it.
            List<Future<Object>> otherFutures =
                    ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);
            // 未开票销售额
            YbnsrNewRuleSettingTask ruleSettingTask = new YbnsrNewRuleSettingTask(
                    allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model,
                    rule.getDynamicObjectCollection("entryentity"), serialno,
                    incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "",
                    RuleSettingConstant.GET_DATE_TYPE_WKPSR, dateList);
            // The uninvoiced sales task passes an empty type code, unlike every other task here.
            List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
            // 专用发票税额单独取数
            List<Future<Object>> invoiceTaxFutures = null;
            // Tax tasks exist only when their flag is set. Otherwise their futures stay null, and
            // the branches below check for that. They use the tax used-entry map, kept apart from
            // the sales map.
            if (invoiceseqs) {
                YbnsrNewRuleSettingTask invoiceTaxTask = new YbnsrNewRuleSettingTask(
                        allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model,
                        rule.getDynamicObjectCollection("entryentity2"), serialno,
                        incomeSummaryDetailMap.get("tcvat_income_invoice"), taxrate, "2",
                        RuleSettingConstant.GET_DATE_TYPE_ZYSE, dateList);
                invoiceTaxFutures =
                        ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
            }
            // 其他发票税额单独取数
            List<Future<Object>> otherTaxFutures = null;
            if (qtfpseqs) {
                YbnsrNewRuleSettingTask otherInvoiceTaxTask = new YbnsrNewRuleSettingTask(
                        allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model,
                        rule.getDynamicObjectCollection("entryentity11"), serialno,
                        incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "11",
                        RuleSettingConstant.GET_DATE_TYPE_QTSE, dateList);
                otherTaxFutures = ThreadPoolsService.getInstance()
                        .submitReturnFuture(otherInvoiceTaxTask);
            }
            // 未开票税额单独取数
            List<Future<Object>> wkpseFutures = null;
            if (wkpseqs) {
                YbnsrNewRuleSettingTask wkpseTask = new YbnsrNewRuleSettingTask(
                        allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model,
                        rule.getDynamicObjectCollection("entryentity3"), serialno,
                        incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "3",
                        RuleSettingConstant.GET_DATE_TYPE_WKPSE, dateList);
                wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
            }

            // 专用发票销售额
            List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
            // Grouping applies the dimension function and also receives dimensionMap, whose
            // entries later decide which summary rows buildSummaryList creates for this rule.
            Map<String, List<DynamicObject>> salesAmountDetailMap =
                    dimensionServiceHelper.groupByAccountOrgAndDimension(invoiceList, dimensionMap, groupByFunction);
            // Sales rows are saved as fetched; taxaccountserialno and sbbid are stamped on them
            // later, in buildSummaryList, on the same objects.
            summaryInvoiceList.addAll(invoiceList);

            // 其他发票销售额
            List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
            Map<String, List<DynamicObject>> otherSalesAmountDetailMap =
                    dimensionServiceHelper.groupByAccountOrgAndDimension(otherAccountingList, dimensionMap,
                            groupByFunction);
            summaryAccountingList.addAll(otherAccountingList);

            // 未开票销售额
            List<DynamicObject> accountingList = getFutureList(futures);
            Map<String, List<DynamicObject>> wkpSalesAmountDetailMap =
                    dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap, groupByFunction);
            summaryAccountingList.addAll(accountingList);
            // Only initaccountingamount is passed on. It is computed once over all uninvoiced rows
            // of the rule, not per period or dimension, so every summary row of this rule starts
            // from the same value.
            BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
            BigDecimal initaccountingamount = accountingamount;

            // 专用发票税额：单独取数或按税率计算
            Map<String, List<DynamicObject>> specialTaxDetailMap;
            // Separately fetched special tax rows have invoiceamount copied into taxamount,
            // because the tax sums in buildSummaryList read taxamount. The rows were already added
            // to the save list, but the list holds these same objects, so the saved rows carry the
            // copy.
            if (invoiceseqs && invoiceTaxFutures != null) {
                List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                summaryInvoiceList.addAll(invoiceTaxList);
                if (EmptyCheckUtils.isNotEmpty(invoiceTaxList)) {
                    invoiceTaxList.forEach(a -> a.set("taxamount", a.get("invoiceamount")));
                }
                specialTaxDetailMap =
                        dimensionServiceHelper.groupByAccountOrgAndDimension(invoiceTaxList, dimensionMap,
                                groupByFunction);
            } else {
                // Without a separate fetch, tax rows are built from the special sales rows using
                // the rule's rate, then grouped and saved like fetched ones.
                List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(invoiceList, taxrateBig,
                        DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                specialTaxDetailMap =
                        dimensionServiceHelper.groupByAccountOrgAndDimension(invoiceTaxList, dimensionMap,
                                groupByFunction);
                summaryInvoiceList.addAll(invoiceTaxList);
            }

            // 其他发票税额：单独取数或按税率计算
            Map<String, List<DynamicObject>> otherTaxDetailMap;
            // Other-invoice tax rows that were fetched separately hold their value in amount,
            // which is copied into taxamount.
            if (qtfpseqs && otherTaxFutures != null) {
                List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
                summaryAccountingList.addAll(otherTaxList);
                if (EmptyCheckUtils.isNotEmpty(otherTaxList)) {
                    otherTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                }
                otherTaxDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(otherTaxList, dimensionMap,
                        groupByFunction);
            } else {
                // Derived other-invoice tax rows come from the other-invoice sales rows and the
                // same rate.
                List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(
                        otherAccountingList, taxrateBig, DraftConstant.YBNSR_INCOME_DETAIL,
                        RuleSettingConstant.GET_DATE_TYPE_QTSE);
                otherTaxDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(otherTaxList, dimensionMap,
                        groupByFunction);
                summaryAccountingList.addAll(otherTaxList);
            }

            // 未开票税额：单独取数或按税率计算
            Map<String, List<DynamicObject>> wkpTaxDetailMap;
            // Uninvoiced tax follows the same pattern: copy amount into taxamount when fetched, or
            // derive the rows from the uninvoiced sales rows by rate.
            if (wkpseqs && wkpseFutures != null) {
                List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                summaryAccountingList.addAll(wkpTaxList);
                if (EmptyCheckUtils.isNotEmpty(wkpTaxList)) {
                    wkpTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                }
                wkpTaxDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(wkpTaxList, dimensionMap,
                        groupByFunction);
            } else {
                List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList, taxrateBig,
                        DraftConstant.YBNSR_INCOME_DETAIL, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                wkpTaxDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(wkpTaxList, dimensionMap,
                        groupByFunction);
                summaryAccountingList.addAll(wkpTaxList);
            }
            // All six grouped maps of this rule are complete before summary rows are built,
            // because each row reads every map under the same dimension key.
            buildSummaryList(summaryList, model, draftMetaDataDTO, orgId, deadLine, draftEditArr, entityType, dateList,
                    dimensionMap, incomerule, rule, salesAmountDetailMap, otherSalesAmountDetailMap,
                    wkpSalesAmountDetailMap, initaccountingamount, specialTaxDetailMap, otherTaxDetailMap,
                    wkpTaxDetailMap);

        }
    }

    /**
     * Adds one summary row per period in dateList and per key in dimensionMap, so 3 periods and 2
     * keys give 6 rows, even where every amount is zero. Each row gets a new serial number, which
     * getSaleAmountOrTaxAmount stamps on the detail rows it sums.
     */
    private void buildSummaryList(List<DynamicObject> summaryList, TcvatEngineModel model,
                                  DraftMetaDataDTO draftMetaDataDTO, String orgId, Object deadLine,
                                  DynamicObject[] draftEditArr, MainEntityType entityType, List<String> dateList,
                                  Map<String, String> dimensionMap, JSONObject incomerule, DynamicObject rule,
                                  Map<String, List<DynamicObject>> salesAmountDetailMap,
                                  Map<String, List<DynamicObject>> otherSalesAmountDetailMap,
                                  Map<String, List<DynamicObject>> wkpSalesAmountDetailMap,
                                  BigDecimal initaccountingamount, Map<String, List<DynamicObject>> specialTaxDetailMap,
                                  Map<String, List<DynamicObject>> otherTaxDetailMap,
                                  Map<String, List<DynamicObject>> wkpTaxDetailMap) {
        // Reused and cleared for each row. It ends up with the account org, business dimension and
        // tax plan of the last matching detail row read, or stays empty if none match, in which
        // case buildAccountSummary falls back to "0".
        Map<String, String> dimensionInfoMap = new HashMap<>(8);
        // Draft id written into sbbid of matched detail rows; it is 0 when custom data has no
        // draftid, and any value present must be a Long.
        Long draftmainid = (Long) model.getCustom().getOrDefault(
                "draftid", 0L);
        for (String date : dateList) {
            for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                logger.info("dimensionMap:{}", entry.getKey());
                dimensionInfoMap.clear();
                String summaryAndDetailRelationSerialno = UUID.randomUUID();
                // Special-invoice rows are matched to the period by taxperiod; the other five
                // amounts use skssqq.
                BigDecimal specialSaleAmount =
                        getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, salesAmountDetailMap, entry,
                                "invoiceamount", dimensionInfoMap, draftmainid,
                                "taxperiod", date);
                BigDecimal otherSaleAmount =
                        getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, otherSalesAmountDetailMap, entry,
                                "amount", dimensionInfoMap, draftmainid, "skssqq", date);
                BigDecimal wkpSaleAmount =
                        getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, wkpSalesAmountDetailMap, entry,
                                "amount", dimensionInfoMap, draftmainid, "skssqq", date);
                BigDecimal specialTaxAmount =
                        getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, specialTaxDetailMap, entry,
                                "taxamount", dimensionInfoMap, draftmainid, "taxperiod", date);
                BigDecimal otherTaxAmount =
                        getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, otherTaxDetailMap, entry,
                                "taxamount", dimensionInfoMap, draftmainid, "skssqq", date);
                BigDecimal wkpTaxAmount =
                        getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, wkpTaxDetailMap, entry,
                                "taxamount", dimensionInfoMap, draftmainid, "skssqq", date);
                // When uninvoiced tax is zero and the rule's iswkpwscl flag is set, uninvoiced
                // sales are left out of this row. Detail rows already stamped keep the row's
                // serial number.
                if (BigDecimal.ZERO.compareTo(wkpTaxAmount) == 0 && incomerule.getBoolean("iswkpwscl")) {
                    wkpSaleAmount = BigDecimal.ZERO;
                }
                DynamicObject newSummaryObject =
                        buildAccountSummary(model, draftMetaDataDTO, orgId, date, rule, incomerule,
                                summaryAndDetailRelationSerialno, entityType, deadLine, specialSaleAmount,
                                otherSaleAmount, wkpSaleAmount, initaccountingamount, specialTaxAmount,
                                otherTaxAmount, wkpTaxAmount, draftEditArr, dimensionInfoMap);
                summaryList.add(newSummaryObject);
            }
        }
    }

    /**
     * Sums the field named by the invoiceamount parameter over the rows grouped under the entry's
     * key whose date text contains the period, and returns zero when the key has no group. Each
     * matched row updates dimensionInfoMap and is changed in place: taxaccountserialno gets the
     * summary serial, and sbbid, when present, gets the draft id.
     */
    private BigDecimal getSaleAmountOrTaxAmount(String serialno,
                                                Map<String, List<DynamicObject>> amountDetailMap,
                                                Map.Entry<String, String> entry, String invoiceamount,
                                                Map<String, String> dimensionInfoMap, Long draftmainid,
                                                String dateField, String date) {
        BigDecimal totalSaleAmountOrTaxAmount = BigDecimal.ZERO;
        if (null == amountDetailMap.get(entry.getKey())) {
            return totalSaleAmountOrTaxAmount;
        }
        for (DynamicObject ruleDetailObj : amountDetailMap.get(entry.getKey())) {
            // 根据不同的日期字段获取日期字符串
            String dateStr = "";
            // A Date value is formatted as yyyy-MM and a String value is used as it is; any other
            // type, or a missing field, leaves dateStr empty.
            if (ruleDetailObj.containsProperty(dateField) && ruleDetailObj.get(dateField) != null) {
                Object dateValue = ruleDetailObj.get(dateField);
                if (dateValue instanceof Date) {
                    dateStr = DateUtils.format((Date) dateValue, "yyyy-MM");
                } else if (dateValue instanceof String) {
                    dateStr = (String) dateValue;
                }
            }
            // The match uses containment, not equality, so a full yyyy-MM-dd text still matches
            // its yyyy-MM period. Rows without the amount field are ignored.
            if (dateStr.contains(date) && ruleDetailObj.containsProperty(invoiceamount)) {
                totalSaleAmountOrTaxAmount =
                        totalSaleAmountOrTaxAmount.add(ruleDetailObj.getBigDecimal(invoiceamount));
                // The literal text "null" for accountorg is stored as "0", so Long.valueOf in
                // buildAccountSummary can parse it.
                dimensionInfoMap.put("accountorg",
                        "null".equals(ruleDetailObj.getString("accountorg")) ? "0" : ruleDetailObj.getString(
                                "accountorg"));
                dimensionInfoMap.put("bizdimension", ruleDetailObj.getString("bizdimension"));
                dimensionInfoMap.put("taxplan", ruleDetailObj.getString("taxplan"));
                ruleDetailObj.set("taxaccountserialno", serialno);
                if (ruleDetailObj.containsProperty("sbbid")) {
                    ruleDetailObj.set("sbbid", draftmainid);
                }
            }
        }
        return totalSaleAmountOrTaxAmount;
    }

    /**
     * Creates one summary object and copies onto it the rule settings and the fetched amounts. It
     * then adds saved edit deltas found under the row's unique key prefix and recomputes the
     * totals. The prefix includes the account org and business dimension, so dimensionInfoMap must
     * already be filled by the amount sums.
     */
    private DynamicObject buildAccountSummary(TcvatEngineModel model,
                                              DraftMetaDataDTO draftMetaDataDTO,
                                              String orgId, String date, DynamicObject rule, JSONObject incomerule,
                                              String serialno, MainEntityType entityType, Object deadLine,
                                              BigDecimal invoiceamount, BigDecimal otherAccount,
                                              BigDecimal accountingamount, BigDecimal initaccountingamount,
                                              BigDecimal invoiceTax, BigDecimal otherTax, BigDecimal wkpTax,
                                              DynamicObject[] draftEditArr, Map<String, String> dimensionInfoMap) {
        DynamicObject summary =
                BusinessDataServiceHelper.newDynamicObject(entityType.getName());
        // sbbid is set only when the summary entity has that property; it takes the draft id, or 0
        // when there is none.
        if (summary.containsProperty("sbbid")) {
            summary.set("sbbid", model.getCustom().getOrDefault(
                    "draftid", 0L));
        }

        // 根据规则设置按钮状态
        StringBuilder buttonStatus = new StringBuilder();
        // Each enabled flag adds its name followed by '#'; with only the special and uninvoiced
        // flags set the result is "specialtaxamount#nonetaxamount#".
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

        summary.set("serialno", serialno);
        //取规则的即征即退设置
        summary.set("jzjt", rule.get("jzjt"));
        summary.set("nrjzjtjs", rule.get("nrjzjtjs"));
        //用规则的是否出口
        summary.set("exporting", rule.get("exporting"));
        summary.set("org", orgId);
        // taxperiod is the period text from dateList, which buildSummaryList matched against
        // detail dates.
        summary.set("taxperiod", date);

        //税金计提草稿类型，需要填写所属期末日
        if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
            // For sjjt drafts the period is parsed as yyyy-MM, and the last day of that month is
            // stored.
            Date taxperioddate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM"));
            summary.set("taxperioddate", taxperioddate);

        }

        //申报草稿类型，税款所属期起始日期
        if ("nssb".equals(draftMetaDataDTO.getDraftPurpose())) {
            // For nssb drafts the skssqq text from custom data is parsed into a date.
            summary.set("extendtaxperiod",
                    DateUtils.stringToDate2((String) model.getCustom().get("skssqq")));
        }

        summary.set("ruleid", incomerule.getLong("id"));
        //添加行业规则
        DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
        // Only the first business type entry of the rule is used.
        if (businesstypeList.size() > 0) {
            DynamicObject businesstype = businesstypeList.get(0);
            summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
        }

        //取数摘要设置
        summary.set("description", incomerule.getJSONObject("name").getString("zh_CN"));
        //规则里配置的计税方法
        JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
        // The display name and the id of the rule's taxation both go onto the row.
        summary.set("taxmethod", taxmethodValue.getJSONObject("name").getString("zh_CN"));
        summary.set("taxmethodtype", taxmethodValue.get("id"));

        //税目税率取规则里的税率
        String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
        // Stored untrimmed, unlike the text ruleCalc uses to compute the rate.
        summary.set("taxrate", taxrate);

        //差额征收时 获取差额扣除
        if (StringUtils.equals((CharSequence) TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number").toString())) {
            // Deduction details are copied only when the taxation number equals the mapped value
            // for the exclude-tax method, and only if the rule has a deduction type.
            DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
            if (null != deductionRule) {
                summary.set("taxreductionid", deductionRule.get("id"));
                summary.set("taxreductioncode", deductionRule.get("number"));
                summary.set("taxreductionname", deductionRule.getString("name"));
                summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
            }
        }

        //开票金额
        summary.set("invoiceamount", invoiceamount);
        //含税合计
        summary.set("invoicetaxamount",
                BigDecimalUtil.addObject(invoiceamount, invoiceTax));
        //专用发票金额、税额
        summary.set("specialinvoiceamount", invoiceamount);
        // invoiceamount and invoicetaxamount keep these fetched values. Only the specific amount
        // fields below are overwritten once edit deltas are added.
        summary.set("specialtaxamount", invoiceTax);

        //其他发票金额
        summary.set("otherinvoiceamount", otherAccount);
        //其他发票税额
        summary.set("othertaxamount", otherTax);
        //未开票金额
        summary.set("accountingamount", accountingamount);
        //取数时的未开票金额
        summary.set("initaccountingamount", initaccountingamount);
        //未开票税额
        summary.set("nonetaxamount", wkpTax);
        summary.set("deadline", deadLine);
        //每一行的维度信息
        summary.set("accountorg", Long.valueOf(dimensionInfoMap.getOrDefault("accountorg", "0")));
        // The "0" defaults apply only when no detail row matched; getOrDefault does not replace a
        // key that was stored with a null value.
        summary.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension", "0"));
        summary.set("taxplan", dimensionInfoMap.getOrDefault("taxplan", "0"));
        List<DynamicObject> editList = new ArrayList<>(10);
        //构建uniquekey前缀
        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) model.getCustom().getOrDefault("draftnumber", ""), orgId, date, dimensionInfoMap.getOrDefault("accountorg", "0"), dimensionInfoMap.getOrDefault("bizdimension", "0"), incomerule.getString("id"));
        //获取对应行的编辑数据
        if (draftEditArr.length > 0) {
            // An edit belongs to this row when its rowcode starts with the prefix built from draft
            // number, org, period, account org, business dimension and rule id.
            editList =
                    Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
        }
        // The delta map is keyed by prefix plus field name, as the lookups below show; missing
        // keys add zero.
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        // Runs before any delta is added, so it sees the fetched amounts on the summary.
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

        //叠加编辑金额：专用发票金额
        invoiceamount = invoiceamount
                .add(rowEditAmountMap.getOrDefault(uniquekeyprefix + "specialinvoiceamount", BigDecimal.ZERO));
        // A fetched 1000 with a delta of 50 under prefix + "specialinvoiceamount" gives 1050.
        summary.set("specialinvoiceamount", invoiceamount);

        //专用发票税额
        invoiceTax = invoiceTax.add(rowEditAmountMap.getOrDefault(uniquekeyprefix + "specialtaxamount", BigDecimal.ZERO));
        summary.set("specialtaxamount", invoiceTax);

        //其他发票金额
        otherAccount = otherAccount
                .add(rowEditAmountMap.getOrDefault(uniquekeyprefix + "otherinvoiceamount", BigDecimal.ZERO));
        summary.set("otherinvoiceamount", otherAccount);

        //其他发票税额
        otherTax = otherTax.add(rowEditAmountMap.getOrDefault(uniquekeyprefix + "othertaxamount", BigDecimal.ZERO));
        summary.set("othertaxamount", otherTax);

        //未开票金额
        accountingamount = accountingamount
                .add(rowEditAmountMap.getOrDefault(uniquekeyprefix + "noneinvoiceamount", BigDecimal.ZERO));
        // Both uninvoiced amounts take the delta stored under noneinvoiceamount, so an edit moves
        // the current and the initial value together.
        summary.set("accountingamount", accountingamount);

        //取数时的未开票金额
        initaccountingamount = initaccountingamount
                .add(rowEditAmountMap.getOrDefault(uniquekeyprefix + "noneinvoiceamount", BigDecimal.ZERO));
        summary.set("initaccountingamount", initaccountingamount);

        //未开票税额
        wkpTax = wkpTax.add(rowEditAmountMap.getOrDefault(uniquekeyprefix + "nonetaxamount", BigDecimal.ZERO));
        summary.set("nonetaxamount", wkpTax);

        //合计金额
        BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(invoiceamount, otherAccount, accountingamount);
        // Despite its name, taxamount holds the sum of the three sales amounts (e.g. 1050 + 200 +
        // 0 = 1250), while totaltaxamount holds the sum of the three taxes; both sums go through
        // addWithHalfUp.
        summary.set("taxamount", totalAmount);
        BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(invoiceTax, otherTax, wkpTax);
        summary.set("totaltaxamount", totaltaxamount);
        //价税合计设置
        summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));
        return summary;
    }

    /**
     * 按规则取数，构造收入及重分组的 dynamicRowList
     *
     * @param model
     * @param draftDynamicRowDTO
     * @throws Exception
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        // Runs the same fetch and filtering as execute, but hands the summary and regrouped lists
        // to the DTO, together with their column names, instead of saving them. Only the
        // accounting and invoice detail lists are submitted for saving.
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> summaryInvoiceList = new ArrayList<>();
        List<DynamicObject> groupSummaryDataList = new ArrayList<>();
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);

        executeRuleFetch(model, summaryList, summaryAccountingList, summaryInvoiceList, groupSummaryDataList);

        // 过滤税款所属期不能为空，草稿保存按照税款所属期排序
        summaryList = summaryList.stream()
                .filter(s -> StringUtils.isNotBlank(s.getString("taxperiod")))
                .sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());
        // 取数原始数据
        ruleFetchMap.put(DraftDynamicRowDTO.INCOME_DYNAMIC_ROW_LIST_KEY, summaryList);
        // Column names for income rows come from the income account entity; for regrouped rows
        // they come from the tcvat_taxdeduce_sum detail entity of the income metadata.
        collnameMap.put(DraftDynamicRowDTO.INCOME_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(
                model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName()));

        // 重分组相关的原始数据
        ruleFetchMap.put(DraftDynamicRowDTO.TAXDEDUCE_DYNAMIC_ROW_LIST_KEY, groupSummaryDataList);
        collnameMap.put(DraftDynamicRowDTO.TAXDEDUCE_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(
                model.getDraftMetaDataDTO().getIncome().getDetailMetaDataNameMap().get(
                        "tcvat_taxdeduce_sum")));

        // 将 map 的内容加到 DraftDynamicRowDTO 中
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        // putAll merges into the DTO's maps and replaces any earlier lists stored under the same
        // keys.
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        // As in execute, both saves are submitted without waiting.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
    }

}
