/*
 * Builds input-tax roll-out summary rows for a tax draft from the roll-out rules that apply to the
 * organisation, taxpayer type and period. executeRuleFetch does the work and fills four
 * caller-supplied lists: summary rows, accounting detail rows, and draft edit rows to add or
 * delete. For each rule, a YbnsrNewRuleSettingTask on the thread pool returns detail rows, which
 * are grouped by dimension. handleJzjtRolloutAmount fills the jzjt fields on those details. One
 * summary per period and dimension key is then built by setCommon, merged with saved draft edits,
 * and adjusted by handleJzjtAmountFinal. execute and dynamicRowListFetch both call
 * executeRuleFetch and sort the summaries by taxperiod; they differ in what they save or hand
 * back.
 */
package kd.taxc.tcvat.business.service.engine.impl;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.EngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.YbnsrNewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * Engine task over a TcvatEngineModel; its declared DynamicObject result is always null, because
 * the output goes to the model and to asynchronous saves.
 */
public class RollOutEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(RollOutEngine.class);

    /**
     * Supplies the dimension group-by key function and groups detail rows by accounting org and
     * dimension.
     */
    private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();


    /**
     * Used for the income split amounts, the per-detail jzjt amount and the split-then-merge tax
     * on summaries.
     */
    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();

    /**
     * Supplies the predicate that keeps only rules whose rollouttype is valid inside the tax
     * period.
     */
    private EngineService rolloutEngineService = new EngineService();

    /**
     * Runs the fetch, then queues saves of accounting rows, sorted summaries and new edit rows,
     * and deletes obsolete jzjt edit rows synchronously.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        // These four lists start empty and are filled by executeRuleFetch; the method itself keeps
        // no state between calls.
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> addJzjtDraftEditList = new ArrayList<>();
        List<Long> delJzjtDraftEditList = new ArrayList<>();
        TcvatEngineModel model = this.getEngineModel();
        executeRuleFetch(model, summaryList, summaryAccountingList, addJzjtDraftEditList, delJzjtDraftEditList);
        // 根据税款所属期从小到大进行排序
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod"))).sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());
        // These saves run on the pool and are not waited on, so execute can return before the rows
        // are stored.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        // summaryList here is the filtered copy, so summaries with a blank taxperiod are never
        // saved.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(addJzjtDraftEditList));

        // Delete runs only when handleJzjtAmountFinal queued edit ids for rules with jzjt flag
        // "0".
        if (!CollectionUtils.isEmpty(delJzjtDraftEditList)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DraftConstant.TCVAT_DRAFT_EDIT), delJzjtDraftEditList.toArray());
        }

        logger.info("结束执行进项转出引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Fetches, filters and orders the roll-out rules, then appends one summary per period and
     * dimension key for each rule, plus each rule's detail rows. Finally it stores the unsorted
     * summary list on the model's roll-out metadata. If there are no rules, the lists stay empty
     * but the model is still updated.
     */
    public void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList,
                                 List<DynamicObject> addJzjtDraftEditList, List<Long> delJzjtDraftEditList) throws Exception {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        // Long.parseLong throws NumberFormatException if the org id is not numeric.
        Long orgid = Long.parseLong(model.getOrgId());
        Long draftmainid = (Long) model.getCustom().getOrDefault("draftid", 0L);
        // 获取进项转出
        DraftMetaDataInfo rolloutMetaData = draftMetaDataDTO.getRollOut();
        // 获取纳税人类型
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");
        // 获取起始日期
        Date skssqq = DateUtils.stringToDate2(model.getStartDate());
        // 获取结束日期
        Date skssqz = DateUtils.stringToDate2(model.getEndDate());
        // 获取所有规则
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(
                Long.parseLong(model.getOrgId()), RuleTypeEnum.ROLL_OUT, taxpayertype, model.getDraftMetaDataDTO().getDraftPurpose()).get(RuleTypeEnum.ROLL_OUT);
        // 对规则按照起始日期和结束日期的时间范围进行过滤
        rules = rules.stream().filter(
                rolloutEngineService.dateRangePredicate(skssqq, skssqz, "rollouttype")).collect(Collectors.toList());

        // Later rules are processed in the order returned here, so summaries are appended in rule
        // order before the callers sort them.
        List<DynamicObject> sortedRules = RuleUtils.sortRolloutRules(rules);

        // 维度分组处理
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);

        // Only this branch can add rows; with no matching rules the method goes straight to
        // storing an empty list.
        if (sortedRules != null && sortedRules.size() > 0) {
            // Periods to produce summaries for; each rule yields one summary per entry here per
            // dimension key.
            List<String> dateList = TaxDeclarationService.getRealQuarter(
                    model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgid);
            // The parameter counts as true only when it is present and a Boolean true.
            boolean jzjttsclB = jzjttscl != null && (Boolean) jzjttscl;
            int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);
            // Saved draft edits are read once here and then filtered per summary by rowcode
            // prefix.
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String) model.getCustom().getOrDefault("draftnumber", ""),
                    (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
            List<DynamicObject> incomeAccountCollection = model.getDraftMetaDataDTO().getIncome().getDynamicRowList();
            // Sums taxamount of income rows marked jzjt, and below of all income rows. For
            // example, rows of 100 (jzjt) and 300 give 100 and 400; no rows give zero.
            BigDecimal jzjtSum = incomeAccountCollection.stream().filter(income -> income.getBoolean("jzjt")).map(o -> o.getBigDecimal("taxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal totalSum = incomeAccountCollection.stream().map(o -> o.getBigDecimal("taxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // These three values are used only by the summary-level calculation for jzjt flag "2".
            Map<String, BigDecimal> resultMap = engineService.getIncomePeriodAmount(incomeAccountCollection, jzjttsclB, splitRateScale, dateList);
            BigDecimal jzjtSellAmount = resultMap.get("jzjtSellAmount");
            BigDecimal totalSellAmount = resultMap.get("totalSellAmount");
            BigDecimal splitRate = resultMap.get("splitRate");

            // 遍历所有规则
            for (DynamicObject rule : sortedRules) {
                // 构造catch
                Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
                // Flag values "0", "1" and "2" select the jzjt handling for details and summaries;
                // other values leave the jzjt fields as fetched.
                String jzjtflag = rule.getString("jzjt");
                // 创建流水号，用于汇总表与明细表关联关系
                String serialno = UUID.randomUUID();
                // 获取动态表单
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(rolloutMetaData.getAccountMetaDataName());
                // 获取进项转出类型
                String rollouttype = rule.getDynamicObject("rollouttype").getString("number");
                // 获取明细按纳税主体和维度分组的结果集合
                YbnsrNewRuleSettingTask settingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap(), new ConcurrentHashMap(), rule, model, rule.getDynamicObjectCollection("entryentity")
                        , serialno, rolloutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"), null, "", null, dateList);
                // 获取核算数据
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
                // The detail rows produced for this rule come back through the submitted task's
                // futures.
                List<DynamicObject> accountingList = getFutureList(futures);
                // dimensionMap is empty before this call and nothing else fills it, so the keys
                // looped over below come only from this grouping.
                Map<String, List<DynamicObject>> salesAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap, groupByFunction);
                // 维度
                Map<String, String> dimensionInfoMap = new HashMap<>(8);
                // Sets the jzjt fields on the details before they are queued for saving with the
                // other rules' details.
                handleJzjtRolloutAmount(jzjtflag, accountingList, jzjtSum, totalSum, splitRateScale, splitRate);
                summaryAccountingList.addAll(accountingList);
                // 汇总基础明细信息
                for (String date : dateList) {
                    for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                        // The map is reused across keys, so it is cleared so that one key's
                        // dimension values do not carry into the next summary.
                        dimensionInfoMap.clear();
                        // One serial number is passed to both amount calls and to the summary,
                        // linking the summary with the details it totals.
                        String summaryAndDetailRelationSerialno = UUID.randomUUID();
                        BigDecimal amount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, salesAmountDetailMap, entry, "amount", dimensionInfoMap, draftmainid, "skssqq", date);
                        BigDecimal jzjtrolloutamount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, salesAmountDetailMap, entry, "jzjtrolloutamount", dimensionInfoMap, draftmainid, "skssqq", date);
                        DynamicObject summary = setCommon(model, amount, jzjtrolloutamount, rule
                                , summaryAndDetailRelationSerialno, rollouttype, entityType, date, dimensionInfoMap);
                        List<DynamicObject> editList = new ArrayList<>(10);
                        // The prefix combines draft number, org, period, accountorg, bizdimension
                        // and rule id. Edit rows whose rowcode starts with it belong to this
                        // summary.
                        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) model.getCustom().getOrDefault("draftnumber", ""), model.getOrgId(), date,
                                dimensionInfoMap.getOrDefault("accountorg", "0"), dimensionInfoMap.getOrDefault("bizdimension", "0"), rule.getString("id"));
                        // With no saved edits, editList stays empty and the edit calls below get
                        // an empty list.
                        if (draftEditArr.length > 0) {
                            editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
                        }
                        // Order matters: the edited amounts are read first, then the edit rows'
                        // origin amounts are updated from the fresh summary, and then the edits
                        // are applied to the summary. Only after that does the jzjt adjustment
                        // read the final accountingamount.
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        DraftEditService.addEditAmount(summary, rowEditAmountMap);
                        handleJzjtAmountFinal(uniquekeyprefix, jzjtflag, summary, editList, addJzjtDraftEditList, delJzjtDraftEditList,
                                jzjtSellAmount, totalSellAmount, splitRate);
                        // Summaries accumulate across all rules; sorting by taxperiod happens in
                        // the callers.
                        summaryList.add(summary);
                    }
                }

            }
        }
        // 引擎结果封装
        model.getDraftMetaDataDTO().getRollOut().setDynamicRowList(summaryList);
        DraftEngineEnum.YBNSR.deleteRollOut(model);
    }

    /**
     * 处理纳入加计扣除类别
     */
    private void handleJzjtAmountFinal(String uniquekeyprefix, String jzjtFlag, DynamicObject summary,
                                       List<DynamicObject> editList, List<DynamicObject> addJzjtDraftEditList, List<Long> delJzjtDraftEditList,
                                       BigDecimal jzjtSellAmount, BigDecimal totalSellAmount, BigDecimal splitRate) {
        if ("1".equals(jzjtFlag)) {

            // Both values already include applied edits, so a difference here means an edit
            // changed one of them.
            BigDecimal accountingamount = summary.getBigDecimal("accountingamount");
            BigDecimal jzjtrolloutamount = summary.getBigDecimal("jzjtrolloutamount");
            // 纳入加计扣除计算后不等于税额
            if (!accountingamount.equals(jzjtrolloutamount)) {
                // Only an edit whose rowcode is exactly the prefix plus "accountingamount" is
                // copied.
                List<DynamicObject> rowEditList = editList.stream().filter(e -> (uniquekeyprefix + "accountingamount").equals(e.getString("rowcode"))).collect(Collectors.toList());

                // Without such an edit, the summary keeps its computed jzjt amount.
                if (CollectionUtils.isEmpty(rowEditList)) {
                    return;
                }
                List<DynamicObject> newRowEditList = new ArrayList<>(rowEditList.size());

                rowEditList.forEach(r -> {
                    // Each copy is a new object of the same entity with the data copied minus the
                    // entity id, so saving it adds rows rather than overwriting the source edits.
                    DynamicObject t = BusinessDataServiceHelper.newDynamicObject(r.getDataEntityType().getName());
                    BeanCopyUtils.copyDynamicObjectWithoutEntityid(r, t);
                    t.set("rowcode", uniquekeyprefix + "jzjtrolloutamount");
                    newRowEditList.add(t);
                });
                addJzjtDraftEditList.addAll(newRowEditList);
                // Copies of the edit rows are queued with the prefixed rowcode "jzjtrolloutamount", and the
                // summary's jzjt amount is set to the edited accounting amount.
                summary.set("jzjtrolloutamount", accountingamount);
            }
        } else if ("0".equals(jzjtFlag)) {
            // With flag "0", the jzjt amount is forced to zero, and any edits previously saved for
            // it are queued for deletion in execute.
            summary.set("jzjtrolloutamount", 0);
            List<Long> rowEditIdList = editList.stream().filter(e -> (uniquekeyprefix + "jzjtrolloutamount").equals(e.getString("rowcode"))).map(
                    e -> e.getLong("id")
            ).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(rowEditIdList)) {
                return;
            }
            delJzjtDraftEditList.addAll(rowEditIdList);
        }

        // A separate check; the "0" and "1" branches never reach it with a matching flag, so only
        // flag "2" sets these fields.
        if ("2".equals(jzjtFlag)) {
            // 对纳入加计扣除主表添加以下字段
            summary.set("jzjtamount", jzjtSellAmount);
            // 总收入
            summary.set("amountsum", totalSellAmount);
            // 分割比例
            summary.set("splitrate", splitRate);
            // 通过先分再合进行计算
            BigDecimal jzjtrolloutamount = engineService.calcJzjtjxTax(summary, summary.getBigDecimal("accountingamount"), splitRate, "wfhf");
            summary.set("jzjtrolloutamount", jzjtrolloutamount);
        }
    }

    /**
     * Builds a summary row of the roll-out account entity, filling the period, rule, amount and
     * dimension fields. Dimension values missing from the map default to "0".
     */
    private DynamicObject setCommon(EngineModel model, BigDecimal accountingamount, BigDecimal jzjtRolloutAmount, DynamicObject rule
            , String serialno, String rollouttype, MainEntityType entityType, String taxperiod, Map<String, String> dimensionInfoMap) {

        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("taxperiod", taxperiod);
        // Only for rule purpose "sjjt" is a period end date added: taxperiod is parsed as yyyy-MM
        // and the last day of that month is stored.
        if (model.getCustom().get("rulePurpose").equals("sjjt")) {
            dynamicObject.set("taxperioddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(taxperiod, "yyyy-MM")));
        }
        // sbbid is written only when the entity type defines it, so entity types without that
        // field still work.
        if (dynamicObject.containsProperty("sbbid")) {
            dynamicObject.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));
        }

        dynamicObject.set("ruleid", rule.get("id"));

        dynamicObject.set("rollouttype", rollouttype);
        dynamicObject.set("description", rule.getString("name"));
        dynamicObject.set("jzjt", rule.getString("jzjt"));
        dynamicObject.set("accountingamount", accountingamount);
        dynamicObject.set("jzjtrolloutamount", jzjtRolloutAmount);
        Object deadLine = model.getCustom().get("deadLine");
        dynamicObject.set("deadline", deadLine);
        // 核算组织维度
        dynamicObject.set("accountorg", dimensionInfoMap.getOrDefault("accountorg", "0"));
        // 业务维度
        dynamicObject.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension", "0"));
        // 计税方案
        dynamicObject.set("taxplan", dimensionInfoMap.getOrDefault("taxplan", "0"));
        return dynamicObject;
    }


    /**
     * Sets the jzjt fields on each detail row according to the rule's flag. Flag "2" applies the
     * income split, flag "1" takes the whole amount, flag "0" takes nothing. Any other flag leaves
     * the rows unchanged.
     */
    private void handleJzjtRolloutAmount(String jzjt, List<DynamicObject> accountingList,
                                         BigDecimal jzjtIncomeAccountSum, BigDecimal incomeAccountSum, int splitRateScale, BigDecimal splitRate) {

        for (DynamicObject t : accountingList) {
            if (StringUtils.equals("2", jzjt)) {
                t.set("jzjtxse", jzjtIncomeAccountSum);
                t.set("xsehe", incomeAccountSum);
                // intValue truncates, so a total below 1 in absolute value, such as 0.5, is also
                // treated as zero, and the division is skipped with zero ratio and amount.
                if (incomeAccountSum.intValue() == 0) {
                    t.set("hfbl", 0);
                    t.set("jzjtrolloutamount", 0);
                    continue;
                }
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP; for example, 100 / 400 at scale 4
                // gives 0.2500.
                t.set("hfbl", jzjtIncomeAccountSum.divide(incomeAccountSum, splitRateScale, 4));

                Long orgid = t.getLong("org");
                // The detail's jzjt share is computed from its own amount with the income totals
                // and the period split rate.
                BigDecimal jzjtrolloutamount = engineService.calc(orgid, t.getBigDecimal("amount"), jzjtIncomeAccountSum, incomeAccountSum, splitRate);
                t.set("jzjtrolloutamount", jzjtrolloutamount);
            } else if (StringUtils.equals("1", jzjt)) {
                t.set("jzjtxse", 0);
                t.set("xsehe", 0);
                t.set("hfbl", 0);
                // With flag "1", the full detail amount counts as the jzjt roll-out amount.
                t.set("jzjtrolloutamount", t.getBigDecimal("amount"));
            } else if (StringUtils.equals("0", jzjt)) {
                t.set("jzjtxse", 0);
                t.set("xsehe", 0);
                t.set("hfbl", 0);
                t.set("jzjtrolloutamount", 0);
            }
        }
    }

    /**
     * Runs the same fetch for a draft dynamic-row request and hands the sorted summaries and their
     * column names to the DTO. It saves only the accounting rows; summaries and edit changes are
     * neither saved nor deleted here.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> addJzjtDraftEditList = new ArrayList<>();
        List<Long> delJzjtDraftEditList = new ArrayList<>();
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        executeRuleFetch(model, summaryList, summaryAccountingList, addJzjtDraftEditList, delJzjtDraftEditList);
        // 根据税款所属期从小到大进行排序
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod"))).sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());
        // Like execute, this uses the filtered and sorted list, so summaries with a blank
        // taxperiod are left out of the DTO.
        ruleFetchMap.put(DraftDynamicRowDTO.ROLLOUT_DYNAMIC_ROW_LIST_KEY, summaryList);
        // Column names come from the roll-out account metadata that the summary rows are built on.
        collnameMap.put(DraftDynamicRowDTO.ROLLOUT_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getRollOut().getAccountMetaDataName()));
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        // Queued without waiting, so the method can return before the detail rows are stored.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
    }

}
