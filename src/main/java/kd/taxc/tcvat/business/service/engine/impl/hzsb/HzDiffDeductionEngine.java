/*
 * Builds the difference-deduction drafts for the organizations of a declaration. For each distinct
 * organization and each declaration month, every sorted difference rule runs through rule-setting
 * tasks on a thread pool. The accounting rows those tasks return are summed into per-rule summary
 * rows, and the main organization also gets actual-deduction rows that share one serial number per
 * diff type. The summaries then feed one deduction row per type from getYbnsrDiffTypeList for the
 * main organization. Each such row combines an opening balance from getPreFb3, income ledger
 * totals, rule-derived deduction amounts and earlier draft edits. Finally the old diff drafts are
 * deleted and the accounting rows, summaries and deduction rows are handed to save tasks.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DiffDeductionEngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * Engine task whose output is the persisted draft rows rather than a return value;
 * buildSumaryObject is the shared constructor for every per-rule summary row.
 */
public class HzDiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(HzDiffDeductionEngine.class);

    /**
     * One service instance per engine, used only in the main-organization deduction step to read
     * earlier fb3 rows, opening balances, current sums and the two deduct amounts.
     */
    private DiffDeductionService diffDeductionService = new DiffDeductionService();

    /**
     * Reads its inputs from the engine model and its custom map; orglist must be present when
     * hzsbOrgList is empty, and declaremap must be present and keyed by organization id text. The
     * per-organization loop must finish before the deduction rows are built, because those rows
     * draw on the complete summaryList.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行差额扣除引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo diffDraftMetaData = draftMetaDataDTO.getDiff();
        String summaryEntity = diffDraftMetaData.getAccountMetaDataName();
        Map<String, String> detailMap = diffDraftMetaData.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();
        String deadLine = (String) model.getCustom().get("deadLine");
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        // A non-empty hzsbOrgList takes priority, and null or empty falls back to orglist. Either
        // way the value's toString is parsed as a JSON array of longs, so a list printing as [101,
        // 102] parses directly.
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist").toString();
        }
        @SuppressWarnings("unchecked")
        Map<String, String> declareMap = (Map<String, String>) model.getCustom().get("declaremap");

        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);

        // 数组去重
        orglist = orglist.stream().distinct().collect(Collectors.toList());

        // summaryList collects the per-rule summary rows of every organization and month;
        // summaryAccountingList collects the accounting rows returned by every rule task and is
        // only saved.
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // Old drafts and their edits are read now, before deleteDiff removes the existing diff
        // drafts at the end, so manual edits can still be matched onto the regenerated rows.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiff());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

        // 申报年月，格式：yyyy-MM
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

        // One base value per run. Appending a diff type number gives the serial shared by the
        // actual-deduction summary rows of that type and by the matching deduction row (base plus
        // "01" on both sides), which links the two tables.
        String bqsjkceFlexSerialnoBase = UUID.randomUUID();

        // 差额扣除行数据
        DynamicObjectCollection oldDeductDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiffDeduct());
        DynamicObject[] deductDraftEditArr = DraftEditService.getDraftEditList(oldDeductDraftList);

        // Organizations are processed in list order; only those whose sorted rule list is
        // non-empty contribute rows.
        for (Long suborgid : orglist) {
            List<DynamicObject> rules = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.DIFF, "ybnsr", rulePurpose).get(RuleTypeEnum.DIFF);
            List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
            // 跳过无差额扣除规则的机构
            if (CollectionUtils.isNotEmpty(sortedRules)) {

                String levelName = declareMap.get(suborgid.toString());
                // Level name "1" maps to declare type "2"; any other value, including a missing
                // map entry (null), maps to "1".
                String declaretype = "1".equals(levelName) ? "2" : "1";

                // 根据申报月执行规则
                for (String date : dateList) {
                    for (DynamicObject rule : sortedRules) {
                        // A fresh serial per rule and month, so this rule's ordinary summary row
                        // and its accounting rows share an id that no other row uses.
                        String serialno = UUID.randomUUID();
                        String diffType = rule.getDynamicObject("difftype").getString("number");
                        // 本期实际扣除额的单据序列号：公共前缀加差额类型
                        String bqsjkceFlexSerialno = bqsjkceFlexSerialnoBase + diffType;

                        // Both amounts stay zero for deduct projects not handled below, such as
                        // bqsjkce, whose first summary row is therefore written with zero amounts.
                        BigDecimal currentAmount = BigDecimal.ZERO;
                        BigDecimal deductAccountingAmount = BigDecimal.ZERO;

                        // 当期扣除本期发生额（金额）
                        if ("bqfse".equals(rule.getString("deductproject"))) {
                            // Runs the rule's entryentity rows for this organization and month in
                            // the pool. The returned accounting rows are summed into currentAmount
                            // and also kept for saving. Throughout, the suffix argument "" pairs
                            // with entryentity, "1" with entryentity1 and "11" with entryentity11.
                            NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "", "currentamount", date);
                            List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                            List<DynamicObject> accountingList = getFutureList(futures);
                            currentAmount = IncomeUtils.getAccountingAmount(accountingList);
                            summaryAccountingList.addAll(accountingList);
                        }
                        // 发生额可扣除额的最小值（金额）
                        if ("fseandkce".equals(rule.getString("deductproject"))) {
                            // 发生额
                            NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "", "currentamount", date);
                            List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                            List<DynamicObject> accountingList = getFutureList(futures);
                            currentAmount = IncomeUtils.getAccountingAmount(accountingList);
                            summaryAccountingList.addAll(accountingList);

                            // 扣除额
                            if (!rule.getBoolean("qzkce")) {
                                // Without qzkce the deduction side comes from entryentity1 under
                                // suffix "1". With qzkce the next branch reuses the same
                                // entryentity as the occurrence side, under suffix "", and stores
                                // the result as deductamount.
                                NewHzRuleSettingTask deductRuleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "1", "deductamount", date);
                                List<Future<Object>> futures1 = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                                List<DynamicObject> accountingList1 = getFutureList(futures1);
                                deductAccountingAmount = IncomeUtils.getAccountingAmount(accountingList1);
                                summaryAccountingList.addAll(accountingList1);
                            } else {
                                // 勾选qzkce时取entryentity
                                NewHzRuleSettingTask deductRuleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "", "deductamount", date);
                                List<Future<Object>> futures1 = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                                List<DynamicObject> accountingList1 = getFutureList(futures1);
                                deductAccountingAmount = IncomeUtils.getAccountingAmount(accountingList1);
                                summaryAccountingList.addAll(accountingList1);
                            }
                        }

                        // Each rule of an organization that has rules yields this row for every
                        // month, whatever its deduct project, with the jzjt deduct amount fixed at
                        // zero.
                        DynamicObject summary = buildSumaryObject(model, summaryEntity, taxPayerType, suborgid, levelName, declaretype, date, rule, serialno, oldDraftList, draftEditArr, currentAmount, deductAccountingAmount, BigDecimal.ZERO, deadLine);
                        summaryList.add(summary);
                        // The comparison is by string, so only the organization whose id text
                        // equals model.getOrgId() goes on to the actual-deduction step.
                        if (!suborgid.toString().equals(model.getOrgId())) {
                            continue;
                        }
                        BigDecimal deductamount = BigDecimal.ZERO;
                        BigDecimal jzjtdeductamount = BigDecimal.ZERO;

                        // 本期实际扣除额仅在主机构计算
                        if ("bqsjkce".equals(rule.getString("deductproject"))) {
                            // 扣除金额
                            if (!rule.getBoolean("minswitch")) {
                                // With minswitch on, deductamount stays zero and only the jzjt
                                // amount below can be computed.
                                NewHzRuleSettingTask deductRuleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection("entryentity1"), bqsjkceFlexSerialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "1", "deductamount", date);
                                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                                List<DynamicObject> accountingList = getFutureList(futures);
                                deductamount = IncomeUtils.getAccountingAmount(accountingList);
                                summaryAccountingList.addAll(accountingList);
                            }
                            // 未勾选equalsjkce时取entryentity11
                            if (!rule.getBoolean("equalsjkce")) {
                                // When equalsjkce is off, the jzjt amount is read from
                                // entryentity11. When equalsjkce is on and minswitch off,
                                // entryentity1 is read again, so deductamount and jzjtdeductamount
                                // come from the same entries. When both are on, jzjtdeductamount
                                // stays zero.
                                NewHzRuleSettingTask deductRuleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection("entryentity11"), bqsjkceFlexSerialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "11", "jzjtdeductamount", date);
                                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                                List<DynamicObject> accountingList = getFutureList(futures);
                                jzjtdeductamount = IncomeUtils.getAccountingAmount(accountingList);
                                summaryAccountingList.addAll(accountingList);
                            } else if (!rule.getBoolean("minswitch")) {
                                // 勾选equalsjkce且未勾选minswitch时取entryentity1
                                NewHzRuleSettingTask deductRuleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection("entryentity1"), bqsjkceFlexSerialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "1", "jzjtdeductamount", date);
                                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                                List<DynamicObject> accountingList = getFutureList(futures);
                                jzjtdeductamount = IncomeUtils.getAccountingAmount(accountingList);
                                summaryAccountingList.addAll(accountingList);
                            }
                            // 单一(主)机构
                            DynamicObject summary2 = buildSumaryObject(model, summaryEntity, taxPayerType, suborgid, levelName, declaretype, date, rule, bqsjkceFlexSerialno, oldDraftList, draftEditArr, BigDecimal.ZERO, deductamount, jzjtdeductamount, deadLine);
                            summaryList.add(summary2);
                        }
                    }
                }
            }
        }

        String orgId = model.getOrgId();
        // Rules are fetched again for the main organization alone; when it has none, the deduction
        // table stays empty even if other organizations produced summaries.
        List<DynamicObject> rules = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(Long.valueOf(orgId), RuleTypeEnum.DIFF, "ybnsr", rulePurpose).get(RuleTypeEnum.DIFF);
        List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);

        // 获取单一(主)机构差额扣除表
        List<DynamicObject> deductSummaryList = new ArrayList<>(16);
        if (sortedRules.size() > 0) {

            // 所属期内的收入台账
            QFilter skssqqzFilter = new QFilter("startdate", ">=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(model.getStartDate()))).and(new QFilter("startdate", "<=", DateUtils.stringToDate2(model.getEndDate())));
            // 纳税人类型同时匹配带zzs与不带zzs的写法
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));

            // Only ledger rows with the same deadline as this run are loaded, and the field list
            // limits what each loaded row carries.
            QFilter deadlineFilter = new QFilter("deadline", "=", deadLine);
            DynamicObject[] incomeAccountCollection = BusinessDataServiceHelper.load(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                    "businesstype,taxrate,taxmethodtype,pricetaxamount,jzjt,totaltaxamount",
                    new QFilter[]{
                            new QFilter("org", "=", Long.valueOf(Long.parseLong(model.getOrgId()))),
                            skssqqzFilter,
                            payerTypeFilter,
                            deadlineFilter});

            // Earlier fb3 rows for the same organization and period; they are used only to seed
            // opening balances outside January.
            DynamicObjectCollection fb3List = diffDeductionService.getPreFb3(model.getOrgId(), (String) model.getCustom().get("taxPayerType"), model.getStartDate(), model.getEndDate());
            List<DiffRuleTypeEnum> ybnsrDiffTypeList = DiffRuleTypeEnum.getYbnsrDiffTypeList();
            // The loop index, not the type, is passed to doGetQcyeFromFb3, so the order of
            // getYbnsrDiffTypeList decides which opening balance each type receives.
            for (int i = 0; i < ybnsrDiffTypeList.size(); i++) {
                DiffRuleTypeEnum diffType = ybnsrDiffTypeList.get(i);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName());
                DynamicObject deductSummary = new DynamicObject(entityType);
                // ruleid starts as the diff type id and is replaced by the matching rule's id when
                // one exists; edit matching below keys on whichever value is left.
                deductSummary.set("ruleid", diffType.getId());
                // Same composition as bqsjkceFlexSerialno, which ties this row to the main
                // organization's actual-deduction summaries of the same type.
                deductSummary.set("serialno", bqsjkceFlexSerialnoBase + diffType.getNumber());
                deductSummary.set("org", model.getOrgId());
                deductSummary.set("startdate", DateUtils.stringToDateInAnyFormat(model.getStartDate()));

                deductSummary.set("enddate", DateUtils.stringToDateInAnyFormat(model.getEndDate()));
                deductSummary.set("difftype", diffType.getId());
                deductSummary.set("taxpayertype", taxPayerType);
                deductSummary.set("deadline", deadLine);
                List<DynamicObject> incomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffType, false);
                if (CollectionUtils.isNotEmpty(incomeList)) {
                    // Sum of pricetaxamount over the non-jzjt income rows of this type;
                    // notaxamount is left unset when there are none.
                    deductSummary.set("notaxamount", incomeList.stream().map(e -> e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }
                // 1月期初余额为0，其余月份取上期附表三的期末余额
                if (1 == DateUtils.getMonthOfDate(DateUtils.stringToDate2(model.getStartDate()))) {
                    deductSummary.set("beginamount", BigDecimal.ZERO);
                } else {
                    deductSummary.set("beginamount", diffDeductionService.doGetQcyeFromFb3(fb3List, i, "qmye"));
                }
                // Passes every summary row whose difftype number matches this type, across all
                // organizations and months, to sumCurrentAmount. The actual-deduction rows in that
                // set carry a zero current amount.
                deductSummary.set("currentamount", diffDeductionService.sumCurrentAmount(summaryList, s -> s.getDynamicObject("difftype").getString("number").equals(diffType.getNumber())));
                // Example: a begin amount of 100 plus a current amount of 50 gives a prededuct
                // amount of 150. endamount holds 150 until the deduction is subtracted after the
                // edits.
                deductSummary.set("predeductamount", deductSummary.getBigDecimal("beginamount").add(deductSummary.getBigDecimal("currentamount")));
                deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount"));

                // 查找该差额类型下扣除项目为fseandkce或bqsjkce的规则
                Optional<DynamicObject> ruleOp = sortedRules.stream()
                        .filter(s -> s.getDynamicObject("difftype").getString("number").equals(diffType.getNumber())
                                && Arrays.asList("fseandkce", "bqsjkce").contains(s.getString("deductproject")))
                        // 只取第一条
                        .findFirst();
                if (ruleOp.isPresent()) {
                    DynamicObject rule = ruleOp.get();
                    // Summary rows are matched by rowno, which buildSumaryObject fills with the
                    // diff type number, and are limited to the two deduct projects that carry
                    // deduction amounts.
                    Predicate<DynamicObject> summaryFilterPredicate = s -> s.getString("rowno").equals(diffType.getNumber())
                            && Arrays.asList("fseandkce", "bqsjkce").contains(s.getString("deductproject"));
                    deductSummary.set("deductamount", diffDeductionService.doGetDeductAmount(rule, summaryList, deductSummary, diffType, summaryFilterPredicate));
                    deductSummary.set("ruleid", rule.getLong("id"));
                    deductSummary.set("jzjtdeductamount", diffDeductionService.doGetJzjtDeductAmount(rule, summaryList, deductSummary, diffType, summaryFilterPredicate));

                    // Records which switches were on: both gives "minswitch,equalsjkce", only
                    // minswitch gives "minswitch,", only equalsjkce gives "equalsjkce", and
                    // neither gives an empty string.
                    String ruleCheckBox = "";
                    if (rule.getBoolean("minswitch")) {
                        ruleCheckBox += "minswitch,";
                    }
                    if (rule.getBoolean("equalsjkce")) {
                        ruleCheckBox += "equalsjkce";
                    }
                    deductSummary.set("rulecheckbox", ruleCheckBox);
                }

                List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffType, true);
                if (CollectionUtils.isNotEmpty(jzjtIncomeList)) {
                    // Same sum as notaxamount, taken over the jzjt income rows instead.
                    deductSummary.set("jzjtsumamount", jzjtIncomeList.stream().map(e -> e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }

                // 重新取数时重置编辑前的原始数据
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDeductDraftList, deductDraftEditArr, deductSummary, "ruleid");
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                // Runs before addEditAmount, so the row it receives still holds the freshly
                // computed amounts.
                DraftEditService.updateDraftEditOriginAmount(deductSummary, rowEditAmountMap, editList);

                // 加减草稿编辑值
                DraftEditService.addEditAmount(deductSummary, rowEditAmountMap);

                // 期末余额(扣除前余额-扣除额)
                deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount").subtract(deductSummary.getBigDecimal("deductamount")));

                // 应纳税额
                deductSummary.set("ynse", deductSummary.getBigDecimal("ynse").add(DiffDeductionEngineService.calYnse(incomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), deductSummary, diffType)));
                // jzjt应纳税额
                deductSummary.set("jzjtynse", deductSummary.getBigDecimal("jzjtynse").add(DiffDeductionEngineService.calJzjtYnse(jzjtIncomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), deductSummary, diffType)));

                deductSummaryList.add(deductSummary);
            }
        }

        // Existing diff drafts are removed before the new rows are submitted; the old drafts and
        // edits read at the start are still used below to remap draft ids.
        DraftEngineEnum.YBHZ.deleteDiff(model);
        // Three independent save tasks are submitted to the pool, and this method does not wait
        // for any of them.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductSummaryList));

        // Connects the earlier draft edits to the newly built rows, matched by ruleid, for both
        // the summary table and the deduction table.
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        DraftEditService.updateNewDraftId(deductSummaryList, oldDeductDraftList, deductDraftEditArr, "ruleid");

        logger.info("结束执行差额扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        // The result is always null; the engine's output is the saved rows.
        return null;
    }

    /**
     * Creates one unsaved summary row of the given entity from the rule and the passed amounts,
     * then applies any matching earlier draft edit. As a result, the stored amounts may differ
     * from the amounts passed in.
     */
    private DynamicObject buildSumaryObject(TcvatEngineModel model, String summaryEntity, String taxPayerType, Long suborgid,
                                            String levelName, String declaretype, String date, DynamicObject rule, String serialno,
                                            DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr,
                                            BigDecimal currentAmount, BigDecimal deductAccountingAmount, BigDecimal jzjtdeductamount,
                                            String deadLine) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
        DynamicObject summary = new DynamicObject(entityType);
        summary.set("serialno", serialno);
        // rowno holds the diff type number, which the deduction step's summary filter compares
        // against.
        summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
        summary.set("org", model.getOrgId());
        summary.set("suborg", suborgid);
        summary.set("levelname", levelName);
        summary.set("declaretype", declaretype);
        summary.set("project", rule.get("name"));
        // Not every summary entity has ruleid, so it is set only when the property exists; the
        // edit matching below keys on ruleid.
        if (summary.containsProperty("ruleid")) {
            summary.set("ruleid", rule.getLong("id"));
        }
        summary.set("difftype", rule.get("difftype"));
        summary.set("deductproject", rule.get("deductproject"));
        summary.set("deductiontype", rule.get("deductiontype"));
        // For a yyyy-MM month, the row spans from its first day to the truncated last day of that
        // same month.
        summary.set("startdate", DateUtils.stringToDateInAnyFormat(date));
        summary.set("enddate", DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM"))));
        summary.set("taxpayertype", taxPayerType);
        summary.set("jzjt", rule.get("jzjt"));
        summary.set("currentamount", currentAmount);
        summary.set("deductamount", deductAccountingAmount);
        summary.set("jzjtdeductamount", jzjtdeductamount);
        summary.set("deadline", deadLine);

        // 重新取数时重置编辑前的原始数据
        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

        // 加减草稿编辑值
        DraftEditService.addEditAmount(summary, rowEditAmountMap);

        return summary;
    }
}
