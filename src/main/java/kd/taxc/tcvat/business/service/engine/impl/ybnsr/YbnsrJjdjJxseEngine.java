/*
 * Builds the general-taxpayer ledger rows for addition-deduction input tax. For every period from
 * getRealQuarter and every rule whose configtype is jjdj_jxse, it gathers three amounts: input
 * tax, export sales and current-period sales. Each comes either from the income, roll-out,
 * deduction and jzjt rows already held in the model's draft metadata, or from formula tasks run on
 * the shared thread pool. execute calls insertData, which runs executeRuleFetch, submits the
 * summary and detail lists to PartitionSaveTask and then re-links user-edited draft rows by rule
 * id. buildSummaryList turns each dimension key into one summary row through getAmount and
 * buildSumAccountObj. dynamicRowListFetch reuses executeRuleFetch to fill a DraftDynamicRowDTO
 * without submitting save tasks.
 */
package kd.taxc.tcvat.business.service.engine.impl.ybnsr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.JjdjJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 一般纳税人-加计抵减台账进项税额引擎
 */
public class YbnsrJjdjJxseEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static final Log logger = LogFactory.getLog(YbnsrJjdjJxseEngine.class);
    /**
     * Filter field names used only by getDeductionRate when querying the policy table.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String REPORT_PERIOD = "reportperiod";
    /**
     * Supplies both the grouping function used on every source list and the regrouping of
     * formula-task results, so their keys match the keys written into dimensionMap.
     */
    private final DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();
    /**
     * Fills the per-dimension detail maps from the model's rows and computes the final jjdj_jxse
     * amount of each summary row.
     */
    private JjdjJxseEngineService jjdjJxseEngineService = new JjdjJxseEngineService();

    @Override
    public DynamicObject execute() throws Exception {
        logger.info("开始执行加计抵减台账进项税额引擎");
        long start = System.currentTimeMillis();

        // All results are written into the model and handed to save tasks inside insertData, which
        // is why execute returns null.
        insertData((TcvatEngineModel) this.getEngineModel());
        logger.info("结束执行加计抵减台账进项税额引擎，耗时：" + (System.currentTimeMillis() - start));

        return null;
    }


    /**
     * 按规则取数，保存汇总行和明细行，并更新编辑行关联的底稿
     *
     * @param model
     * @throws Exception
     */
    public void insertData(TcvatEngineModel model) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>(16);
        List<DynamicObject> detatilList = new ArrayList<>(16);

        // 先组装最小编辑中添加的编辑行
        DynamicObjectCollection oldJjdjJxseDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getJjdjJxse());
        // Read before executeRuleFetch runs, because that method ends by calling deleteJjdjJxse on
        // the model; these old rows and their edit rows are still needed afterwards by
        // updateNewDraftId.
        DynamicObject[] jjdjJxseDraftEditArr = DraftEditService.getDraftEditList(oldJjdjJxseDraftList);

        executeRuleFetch(model, summaryList, detatilList);
        // The save tasks are submitted without waiting on their futures, so insertData returns
        // while saving may still be in progress.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detatilList));

        // Matching between old edited rows and the new summary rows uses the "ruleid" field that
        // buildSumAccountObj sets from the rule id.
        DraftEditService.updateNewDraftId(summaryList, oldJjdjJxseDraftList, jjdjJxseDraftEditArr, "ruleid");
    }


    /**
     * 按加计抵减规则逐所属期取数，生成汇总行和明细行
     *
     * @param model
     * @param summaryList
     * @param detatilList
     * @throws Exception
     */
    private void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList, List<DynamicObject> detatilList) throws Exception {
        // 获取可以取数的规则
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        // Metadata of this ledger; its detail entity name is passed to the service calls and
        // formula tasks so that detail rows are created in that entity.
        DraftMetaDataInfo jjdjJxseDraftMetaData = model.getDraftMetaDataDTO().getJjdjJxse();
        // One grouping function is used for every source list, so a dimension key means the same
        // thing across income, roll-out, deduction and jzjt data.
        Function<DynamicObject, String> groupByFunction = this.dimensionServiceHelper.dimensionGroupByFunction(model);
        //获取所属季度日期数据
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));


        // 收入，按维度分组
        List<DynamicObject> incomeSummarys = model.getDraftMetaDataDTO().getIncome().getDynamicRowList();
        // Income is grouped by dimension only, not by taxperiod; the period is passed to
        // getFromIncome separately.
        Map<String, List<DynamicObject>> incomeSummarysGroupMap = incomeSummarys.stream().collect(Collectors.groupingBy(groupByFunction));
        // 转出，排除转出类型 5、10、11 后按所属期和维度分组
        List<DynamicObject> rollOutSummarys = model.getDraftMetaDataDTO().getRollOut().getDynamicRowList();
        // The exclusion calls equals on the literals, so a row whose rollouttype is null still
        // passes the filter; the outer key is the row's taxperiod, so the services look up the
        // current period directly.
        Map<String, Map<String, List<DynamicObject>>> rollOutSummarysGroupMap = rollOutSummarys.stream().filter(r -> !"5".equals(r.getString("rollouttype")) && !"10".equals(r.getString("rollouttype")) && !"11".equals(r.getString("rollouttype"))).collect(Collectors.groupingBy(r -> r.getString("taxperiod"),Collectors.groupingBy(groupByFunction)));
        // 扣减，按所属期和维度分组
        List<DynamicObject> deductionSummarys = model.getDraftMetaDataDTO().getDeduction().getDynamicRowList();
        // Same period-then-dimension nesting as roll-out, with no type filter.
        Map<String, Map<String, List<DynamicObject>>> deductionSummarysGroupMap = deductionSummarys.stream().collect(Collectors.groupingBy(r -> r.getString("taxperiod"),Collectors.groupingBy(groupByFunction)));
        // 即征即退进项税额，按所属期和维度分组
        List<DynamicObject> jzjtjxseSummarys = model.getDraftMetaDataDTO().getJzjtjxse().getDynamicRowList();
        // Also passed to getFromDeduction_jzjt together with the deduction map.
        Map<String, Map<String, List<DynamicObject>>> jzjtjxseSummarysGroupMap = jzjtjxseSummarys.stream().collect(Collectors.groupingBy(r -> r.getString("taxperiod"),Collectors.groupingBy(groupByFunction)));

        // The draft purpose also selects which shared and org rules apply.
        String ruleAndDraftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        // 查询一下编辑数据
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String) model.getCustom().getOrDefault("draftnumber", ""), (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
        // 获取加计扣减比例
        String deductionRate = (String) model.getCustom().get("deductionrate");
        // A blank or missing custom rate falls back to the policy table; that query path returns
        // "0" instead of "N" when no row matches or the stored rate is "N".
        if (StringUtils.isBlank(deductionRate)) {
            deductionRate = getDeductionRate(model.getOrgId(), model);
        }
        // Only a "%" sign is stripped here, so a custom "10%" becomes "10".
        deductionRate = deductionRate.replace("%", "");
        // "N" can reach this check only through the custom value. It ends the fetch before any
        // rule runs: the still-empty summaryList is set on the AddDeduction metadata, and the
        // jjdjJxse row list and deleteJjdjJxse are left untouched.
        if ("N".equals(deductionRate)) {
            model.getDraftMetaDataDTO().getAddDeduction().setDynamicRowList(summaryList);
            return;
        }

        // Shared and org-level rules of type JJDJ, keyed by the taxpayer type with "zzs" removed
        // and by the draft purpose; only the JJDJ entry of the returned map is used.
        List<DynamicObject> JjdjRuleList = (List) RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.JJDJ, taxPayerType.replace("zzs", ""), ruleAndDraftPurpose).get(RuleTypeEnum.JJDJ);
        String detailEntryName = jjdjJxseDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL);

        // Every period is combined with every rule, so N periods and M matching rules call
        // buildSummaryList N×M times.
        for (String date:dateList) {
            for (DynamicObject rule : JjdjRuleList) {
                if (!"jjdj_jxse".equals(rule.getString("configtype"))) {
                    continue;
                }
                // 进项
                Map<String, List<DynamicObject>> inputTaxAmountDetailMap = new HashMap<>(8);
                // 出口
                Map<String, List<DynamicObject>> exportSaleAmountDetailMap = new HashMap<>(8);
                // 当期销售额
                Map<String, List<DynamicObject>> currentPeriodSalesDetailMap = new HashMap<>(8);

                // One serial number is shared by up to three formula tasks of this rule and
                // period.
                String serialno = UUID.randomUUID();
                // Filled by the service calls and by groupByAccountOrgAndDimension;
                // buildSummaryList creates exactly one summary row per key it ends up holding.
                Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
                List<Future<Object>>  inputTaxFutures = null;
                List<Future<Object>>  exportSaleAmountFutures = null;
                List<Future<Object>>  currentPeriodSalesFutures = null;
                // Records each source option that was switched on, each followed by '#', e.g.
                // "fromrollout1#fromincome1#"; the text is stored on the summary row as
                // buttonStatus.
                StringBuilder buttonStatus = new StringBuilder();
                // When wfhf is "1", options ending in 1 and formula entries entryentity1/3/2 are
                // used. In the other branch only input tax is fetched, so the export and
                // current-period maps stay empty and both amounts come out as zero.
                if ("1".equals(rule.getString("wfhf"))) {
                    // wfhf 为 1 时，根据带 1 后缀的按钮选项执行取数
                    if (rule.getBoolean("fromrollout1")) {
                        buttonStatus = buttonStatus.append("fromrollout1").append('#');
                        // The rule's jzjt value is passed through so that the roll-out fetch can
                        // select rows by service type.
                        jjdjJxseEngineService.getFromRollout(inputTaxAmountDetailMap,rollOutSummarysGroupMap,date, dimensionMap, detailEntryName, rule.getString("jzjt"));
                    }
                    if (rule.getBoolean("fromjzjt1")) {
                        buttonStatus = buttonStatus.append("fromjzjt1").append('#');
                        jjdjJxseEngineService.getFromJzjt(inputTaxAmountDetailMap,jzjtjxseSummarysGroupMap,date, dimensionMap, detailEntryName);
                    }
                    if (rule.getBoolean("fromdeduction1")) {
                        buttonStatus = buttonStatus.append("fromdeduction1").append('#');
                        jjdjJxseEngineService.getFromDeduction(inputTaxAmountDetailMap,deductionSummarysGroupMap,date, dimensionMap, detailEntryName);
                    }
                    // This else belongs only to fromdeduction_jzjt1, so the input-tax formula task
                    // runs whenever that option is off, regardless of the three options checked
                    // above.
                    if (rule.getBoolean("fromdeduction_jzjt1")) {
                        buttonStatus = buttonStatus.append("fromdeduction_jzjt1").append('#');
                        jjdjJxseEngineService.getFromDeduction_jzjt(inputTaxAmountDetailMap,deductionSummarysGroupMap,jzjtjxseSummarysGroupMap,date, dimensionMap, detailEntryName);
                    } else {
                        /**
                         * 通过规则判断公式进行取数,采用多线程执行
                         */
                        if (rule.getDynamicObjectCollection("entryentity1").size() > 0) {
                            // The task receives fresh concurrent maps, the rule's formula rows,
                            // the shared serial, the detail entity name, type "1", field
                            // "inputtax1" and the period; submitReturnFuture yields the futures
                            // collected below.
                            YbnsrNewRuleSettingTask yTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, jjdjJxseDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL), null, "1", "inputtax1",date);
                            inputTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(yTask);
                        }
                    }
                    // 出口销售额：取收入中出口的数据
                    if (rule.getBoolean("fromincome1")) {
                        buttonStatus = buttonStatus.append("fromincome1").append('#');
                        // Export sales take only income rows whose exporting flag is "1".
                        Predicate<DynamicObject> filter = i -> "1".equals(i.getString("exporting"));
                        jjdjJxseEngineService.getFromIncome(filter, exportSaleAmountDetailMap, incomeSummarysGroupMap, date, dimensionMap, detailEntryName);

                    } else {
                        /**
                         * 通过规则判断公式进行取数,采用多线程执行
                         */
                        if (rule.getDynamicObjectCollection("entryentity3").size() > 0) {
                            // Same task shape as the input-tax task, with type "3", field
                            // "exportsales1" and entryentity3.
                            YbnsrNewRuleSettingTask yTask2 = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity3"), serialno, jjdjJxseDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL), null, "3", "exportsales1",date);
                            exportSaleAmountFutures = ThreadPoolsService.getInstance().submitReturnFuture(yTask2);
                        }
                    }
                    // 当期销售额：取收入中出口与非出口的数据
                    if (rule.getBoolean("fromincome")) {
                        buttonStatus = buttonStatus.append("fromincome").append('#');
                        // Current-period sales take rows flagged "1" or "0", so income rows with
                        // any other or empty exporting value are left out.
                        Predicate<DynamicObject> filter1 = i -> "1".equals(i.getString("exporting")) || "0".equals(i.getString("exporting"));
                        jjdjJxseEngineService.getFromIncome(filter1, currentPeriodSalesDetailMap, incomeSummarysGroupMap, date, dimensionMap, detailEntryName);
                    } else {
                        /**
                         * 通过规则判断公式进行取数,采用多线程执行
                         */
                        if (rule.getDynamicObjectCollection("entryentity2").size() > 0) {
                            // Same task shape, with type "2", field "currentperiodsales1" and
                            // entryentity2.
                            YbnsrNewRuleSettingTask yTask3 = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity2"), serialno, jjdjJxseDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL), null, "2", "currentperiodsales1",date);
                            currentPeriodSalesFutures = ThreadPoolsService.getInstance().submitReturnFuture((yTask3));
                        }
                    }
                } else {
                    // wfhf 不为 1 时，根据不带后缀的按钮选项执行取数
                    if (rule.getBoolean("fromrollout")) {
                        buttonStatus = buttonStatus.append("fromrollout").append('#');
                        jjdjJxseEngineService.getFromRollout(inputTaxAmountDetailMap,rollOutSummarysGroupMap,date, dimensionMap, detailEntryName, rule.getString("jzjt"));
                    }
                    if (rule.getBoolean("fromjzjt")) {
                        buttonStatus = buttonStatus.append("fromjzjt").append('#');
                        jjdjJxseEngineService.getFromJzjt(inputTaxAmountDetailMap,jzjtjxseSummarysGroupMap,date, dimensionMap, detailEntryName);
                    }
                    if (rule.getBoolean("fromdeduction")) {
                        buttonStatus = buttonStatus.append("fromdeduction").append('#');
                        jjdjJxseEngineService.getFromDeduction(inputTaxAmountDetailMap,deductionSummarysGroupMap,date, dimensionMap, detailEntryName);
                    }
                    if (rule.getBoolean("fromdeduction_jzjt")) {
                        buttonStatus = buttonStatus.append("fromdeduction_jzjt").append('#');
                        jjdjJxseEngineService.getFromDeduction_jzjt(inputTaxAmountDetailMap,deductionSummarysGroupMap,jzjtjxseSummarysGroupMap,date, dimensionMap, detailEntryName);
                    } else {
                        /**
                         * 通过规则判断公式进行取数,采用多线程执行
                         */
                        if (rule.getDynamicObjectCollection("entryentity").size() > 0) {
                            // Without wfhf "1", the formula rows come from entryentity with an
                            // empty type, but the field name is still "inputtax1".
                            YbnsrNewRuleSettingTask yTask0 = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, jjdjJxseDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL), null, "", "inputtax1",date);
                            inputTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(yTask0);
                        }
                    }
                }
                // 汇集多线程取数结果，并按维度分组
                if (inputTaxFutures != null) {
                    List<DynamicObject> inputTaxList = getFutureList(inputTaxFutures);
                    detatilList.addAll(inputTaxList);
                    // Task rows join detatilList for saving, and the regrouped map replaces the
                    // map filled by the service calls above; the regrouping also adds the task's
                    // dimension keys to dimensionMap.
                    inputTaxAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(inputTaxList, dimensionMap, groupByFunction);
                }
                if (exportSaleAmountFutures != null) {
                    List<DynamicObject> exportSaleAmountList = getFutureList(exportSaleAmountFutures);
                    detatilList.addAll(exportSaleAmountList);
                    exportSaleAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(exportSaleAmountList, dimensionMap, groupByFunction);
                }
                if (currentPeriodSalesFutures != null) {
                    List<DynamicObject> currentPeriodSalesList = getFutureList(currentPeriodSalesFutures);
                    detatilList.addAll(currentPeriodSalesList);
                    currentPeriodSalesDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(currentPeriodSalesList, dimensionMap, groupByFunction);
                }

                // Called once for every rule and period, even when no option was on; in that case
                // dimensionMap is usually empty and no summary row is added.
                buildSummaryList(buttonStatus.toString(), date, rule, summaryList, model, dimensionMap, inputTaxAmountDetailMap, exportSaleAmountDetailMap, currentPeriodSalesDetailMap, draftEditArr);
            }
        }

        // Summary rows from all periods and rules are stored on the model before deleteJjdjJxse
        // runs, and the same list is later saved by insertData.
        model.getDraftMetaDataDTO().getJjdjJxse().setDynamicRowList(summaryList);
        DraftEngineEnum.YBNSR.deleteJjdjJxse(model);

    }

    /**
     * 通过维度构建汇总行
     * 以及全量数据-用于编辑
     *
     * @param buttonStatus                  加计抵减按钮设置
     * @param date                          所属期
     * @param rule                          规则
     * @param summaryList                   汇总行
     * @param model                         模型
     * @param dimensionMap                  维度集合
     * @param inputTaxAmountDetailMap       进项（用于进项取数）
     * @param exportSaleAmountDetailMap     出口（用于出口取数）
     * @param currentPeriodSalesDetailMap   当期销售额（用于当期销售额取数）
     * @param draftEditArr                  编辑明细行
     */
    private void buildSummaryList(String buttonStatus, String date, DynamicObject rule, List<DynamicObject> summaryList, TcvatEngineModel model, Map<String, String> dimensionMap, Map<String, List<DynamicObject>> inputTaxAmountDetailMap, Map<String, List<DynamicObject>> exportSaleAmountDetailMap, Map<String, List<DynamicObject>> currentPeriodSalesDetailMap, DynamicObject[] draftEditArr) {
        // Reused across dimension keys and cleared on each pass; the three getAmount calls write
        // into it in order, so values from a later map overwrite earlier ones for the same key.
        Map<String, String> dimensionInfoMap = new HashMap<>(8);
        // 填充汇总
        Long draftmainid =  (Long) model.getCustom().getOrDefault("draftid", 0L);
        for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
            logger.info("dimensionMap:{}", entry.getKey());
            dimensionInfoMap.clear();
            // A fresh serial for each summary row is stamped on its detail rows as
            // taxaccountserialno, linking them to the row.
            String summaryAndDetailRelationSerialno = UUID.randomUUID();

            BigDecimal inputTaxAmount = getAmount(summaryAndDetailRelationSerialno, inputTaxAmountDetailMap, entry, "amount", dimensionInfoMap,draftmainid);
            // If the export map holds an entry under the literal key "fromincome", the first row's
            // amount is used directly; those rows then get neither the link serial nor any
            // dimension values.
            BigDecimal exportSaleAmount = null != exportSaleAmountDetailMap.get("fromincome") ? exportSaleAmountDetailMap.get("fromincome").get(0).getBigDecimal("amount") : getAmount(summaryAndDetailRelationSerialno, exportSaleAmountDetailMap, entry, "amount", dimensionInfoMap,draftmainid);
            // Same "fromincome" shortcut for current-period sales.
            BigDecimal currentPeriodSalesAmount = null != currentPeriodSalesDetailMap.get("fromincome") ? currentPeriodSalesDetailMap.get("fromincome").get(0).getBigDecimal("amount") : getAmount(summaryAndDetailRelationSerialno, currentPeriodSalesDetailMap, entry, "amount", dimensionInfoMap,draftmainid);
            // Built after the three getAmount calls, because its accountorg, bizdimension and
            // taxplan come from dimensionInfoMap, which those calls fill.
            DynamicObject summary = buildSumAccountObj(summaryAndDetailRelationSerialno, model, date, rule, dimensionInfoMap);
            List<DynamicObject> editList = new ArrayList<>(10);
            // Edited rows belong to this summary when their rowcode starts with a prefix made from
            // draft number, org, period, account org, business dimension (each defaulting to "0")
            // and rule id.
            String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) model.getCustom().getOrDefault("draftnumber", ""), model.getOrgId(), date, dimensionInfoMap.getOrDefault("accountorg", "0"), dimensionInfoMap.getOrDefault("bizdimension", "0"), rule.getString("id"));
            if (draftEditArr.length > 0) {
                editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
            }
            summary.set("buttonStatus", buttonStatus);
            summary.set("inputtax", inputTaxAmount);
            summary.set("exportsales", exportSaleAmount);
            summary.set("currentperiodsales", currentPeriodSalesAmount);
            // The edit amounts are captured before updating origin amounts and adding edits onto
            // the fetched totals; jjdj_jxse below reads the amounts back from the row, so it
            // reflects user edits.
            Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
            DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
            DraftEditService.addEditAmount(summary, rowEditAmountMap);
            // The final amount depends on wfhf, the org and the three possibly edited amounts.
            summary.set("jjdj_jxse", jjdjJxseEngineService.calcjjdjJxse(summary.getString("wfhf"), Long.valueOf(model.getOrgId()), summary.getBigDecimal("inputtax"), summary.getBigDecimal("exportsales"), summary.getBigDecimal("currentperiodsales")));
            summaryList.add(summary);
        }
    }

    /**
     * 通过维度聚合取数，得到取数的数据（因为一个数据行对应多个维度）
     *
     * @param summaryAndDetailRelationSerialno 明细和汇总关联字段
     * @param inputTaxAmountDetailMap          取数明细数据集合
     * @param entry                            当前维度
     * @param invoiceamount                    要聚合的字段
     * @param dimensionInfoMap                 缓存的维度中获取到的维度信息（用于组装加计汇总数据）
     * @param draftmainid                      底稿id
     * @return 聚合值
     */
    private BigDecimal getAmount(String summaryAndDetailRelationSerialno, Map<String, List<DynamicObject>> inputTaxAmountDetailMap, Map.Entry<String, String> entry, String invoiceamount, Map<String, String> dimensionInfoMap,Long draftmainid) {
        // A dimension key missing from the map yields zero and leaves dimensionInfoMap unchanged,
        // so buildSumAccountObj falls back to "0" values.
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (null == inputTaxAmountDetailMap.get(entry.getKey())) {
            return totalAmount;
        }
        // Example: two rows with amount 100 and 50 under this key return 150. A row without the
        // field adds nothing but still sets dimensions and gets the link serial.
        for (DynamicObject ruleDetailObj : inputTaxAmountDetailMap.get(entry.getKey())) {
            if (ruleDetailObj.containsProperty(invoiceamount)) {
                totalAmount = totalAmount.add(ruleDetailObj.getBigDecimal(invoiceamount));
            }
            // Each row overwrites the dimension values, so the last row of the list decides them;
            // the text "null" becomes "0".
            dimensionInfoMap.put("accountorg", "null".equals(ruleDetailObj.getString("accountorg")) ? "0" : ruleDetailObj.getString("accountorg"));
            dimensionInfoMap.put("bizdimension", ruleDetailObj.getString("bizdimension"));
            dimensionInfoMap.put("taxplan", ruleDetailObj.getString("taxplan"));
            ruleDetailObj.set("taxaccountserialno", summaryAndDetailRelationSerialno);
            // sbbid is set only on entities that define the field; the same check appears in
            // buildSumAccountObj.
            if(ruleDetailObj.containsProperty("sbbid")) {
                ruleDetailObj.set("sbbid",draftmainid);
            }
        }
        return totalAmount;
    }

    /**
     * 构建台账对象
     *
     * @param serialno         台账的序列号
     * @param model            模型对象
     * @param date             所属期(yyyy-MM)
     * @param rule             加计抵减的规则
     * @param dimensionInfoMap 加计抵减取出来的维度和层级
     * @return 台账对象
     */
    public DynamicObject buildSumAccountObj(String serialno, TcvatEngineModel model, String date, DynamicObject rule, Map<String, String> dimensionInfoMap) {
        // A new, unsaved object of the ledger's account entity; the amount fields are set later by
        // buildSummaryList.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(model.getDraftMetaDataDTO().getJjdjJxse().getAccountMetaDataName());
        if(entity.containsProperty("sbbid")){
            entity.set("sbbid",model.getCustom().getOrDefault("draftid", 0L));
        }
        entity.set("serialno", serialno);
        entity.set("ruleid", rule.getLong("id"));
        entity.set("org", model.getOrgId());
        entity.set("taxperiod", date);
        entity.set("description", rule.getString("name"));
        entity.set("servicetype", rule.getString("jzjt"));
        entity.set("jjdj", rule.getString("jjdj"));
        // A rule without a not_jjdj_type reference stores 0.
        entity.set("not_jjdj_type", null == rule.getDynamicObject("not_jjdj_type") ? 0L : rule.getDynamicObject("not_jjdj_type").getLong("id"));
        entity.set("calcjjdj", rule.getString("calcjjdj"));
        entity.set("wfhf", rule.getString("wfhf"));
        // The deadline is copied from the model's custom "deadLine" value, which may be null.
        entity.set("deadline", model.getCustom().get("deadLine"));
        // The "0" defaults apply when getAmount found no detail rows for the dimension.
        entity.set("accountorg", dimensionInfoMap.getOrDefault("accountorg", "0"));
        entity.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension", "0"));
        entity.set("taxplan", dimensionInfoMap.getOrDefault("taxplan", "0"));
        return entity;
    }


    /**
     * 根据政策适用表获取加计抵减比例
     *
     * @param orgId
     * @param model
     * @return
     */
    private String getDeductionRate(String orgId, TcvatEngineModel model) {
        // The query window runs from the first day of the start month to the last day of the end
        // month, both parsed as yyyy-MM.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate(), "yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate(), "yyyy-MM"));
        QFilter orgFilter = new QFilter(ORGID_KEY, "=", Long.parseLong(orgId));
        QFilter taxperiodFilter = new QFilter(REPORT_PERIOD, ">=", DateUtils.getDayFirst(startDate)).and(new QFilter(REPORT_PERIOD, "<=", DateUtils.getDayLast(endDate)));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
        // Without a policy row for the org, period range and draft purpose the rate is "0".
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(), "deductionrate", new QFilter[]{orgFilter, taxperiodFilter, draftPurposeFilter});
        if (dynamicObject == null) {
            return "0";
        }
        // 获取加计扣减比例
        return "N".equals(dynamicObject.getString("deductionrate")) ? "0" : BigDecimalUtil.divideObject(BigDecimalUtil.toBigDecimal(dynamicObject.getString("deductionrate").replace("%", "")), Integer.valueOf(100), 2).toPlainString();

    }

    /**
     * Runs the same rule fetch as insertData but saves nothing; the summary rows are returned
     * through the DTO under the add-row key, and the detail rows are discarded.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> detailList = new ArrayList<>(10);
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);

        executeRuleFetch(model, summaryList, detailList);
        ruleFetchMap.put(DraftDynamicRowDTO.ADD_DYNAMIC_ROW_LIST_KEY, summaryList);
        // Column names are taken from the AddDeduction metadata, not from the jjdjJxse metadata
        // the rows were built with.
        collnameMap.put(DraftDynamicRowDTO.ADD_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName()));

        // putAll replaces any earlier entry under the same key in the DTO's maps.
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
    }

}
