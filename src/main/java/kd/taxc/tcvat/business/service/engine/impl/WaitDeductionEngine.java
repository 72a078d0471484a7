/*
 * Builds the pending input-VAT deduction rows of a VAT return draft from the organisation's
 * deduction rules. executeRuleFetch does the work. It checks that the rule tag data holds
 * deduction rules, then runs each rule's count, amount and tax-amount calculations through
 * futures. It groups the resulting detail rows by accounting org and dimension, and turns each
 * period-and-dimension group into a summary row. That row goes to the wait-deduction list or, for
 * types in DeductionService.DOWN_DEDUCTION, to the deduction-split list, after edits saved on the
 * draft are re-applied by row-code prefix. execute queues all three lists for saving, while
 * dynamicRowListFetch hands the summaries to a DraftDynamicRowDTO and queues only the details.
 */
package kd.taxc.tcvat.business.service.engine.impl;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.EngineService;
import kd.taxc.tcvat.business.service.engine.impl.utils.WaitDeductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.YbnsrNewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class WaitDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(WaitDeductionEngine.class);

    /**
     * Shared helper that supplies the dimension key function and the org-and-dimension grouping
     * used for every deduction type group.
     */
    private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();

    /**
     * Supplies the predicate that filters rules against the tax period on their deducttype field.
     */
    private EngineService engineService = new EngineService();

    /**
     * Runs the whole fetch, then submits the detail, wait-deduction and deduction-split lists to
     * the shared thread pool without keeping the returned futures, so it returns null before the
     * saves finish.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行待进项抵扣引擎");
        long start = System.currentTimeMillis();

        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> deductionSplitSummaryList = new ArrayList<>(10);
        List<DynamicObject> detailList = new ArrayList<>();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        executeRuleFetch(model, summaryList, deductionSplitSummaryList, detailList);
        // Drops summary rows with a blank taxperiod and orders the rest by the lexical order of
        // the period string; only the wait-deduction list is filtered and sorted, not the split
        // list.
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod"))).sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());

        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));

        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));

        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSplitSummaryList));

        logger.info("结束执行进项待扣除引擎，耗时："+(System.currentTimeMillis() - start));
        return null;
    }

    /**
     * 规则取数
     *
     * @param model
     * @param summaryList
     * @param deductionSplitSummaryList
     * @param detailList
     * @throws Exception
     */
    public void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList, List<DynamicObject> deductionSplitSummaryList, List<DynamicObject> detailList) throws Exception {
        // Fills the three caller-owned lists in place; the period bounds widen the model's start
        // and end to whole months, so a start in mid-month becomes the first day of that month.
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
        // Passed to every amount helper call below; 0 when the model carries no draftid.
        Long draftmainid = (Long) model.getCustom().getOrDefault("draftid", 0L);
        //查规则引用
        String ruledata_tag =(String) model.getCustom().get("ruledata_tag");//参数获取
        // When the caller passed no ruledata_tag, it is read from this org's policy-confirm record
        // for general taxpayers and this draft purpose whose report period lies in the widened
        // range; if no record exists the tag stays blank.
        if(StringUtils.isBlank(ruledata_tag)
){
            QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
            QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", startDate).and(new QFilter("reportperiod", "<=", endDate));
            QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=","zzsybnsr");
            QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
            DynamicObject confirm = QueryServiceHelper.queryOne(draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName(), "id", new QFilter[] {orgidFilter , reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});
            if (confirm != null) {
                // The query only yields the id, so the full record is loaded to read ruledata_tag.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(confirm.getLong("id")), "tcvat_policy_confirm");
                ruledata_tag = dynamicObject.getString("ruledata_tag");
            }
        }
        JSONObject object = JSONObject.parseObject(ruledata_tag);
        JSONArray deductionRules = new JSONArray();
        if (object != null) {
            // getJSONArray returns null when the tag has no DEDUCT key, which the empty check
            // below treats like an empty array.
            deductionRules = object.getJSONArray(RuleTypeEnum.DEDUCT.name());
        }
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        Date skssqq = DateUtils.stringToDate2(model.getStartDate());
        Date skssqz = DateUtils.stringToDate2(model.getEndDate());
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);
        //计算,把计算结果写入明细
        List<DynamicObject> deductRuleList = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.DEDUCT,
                taxPayerType.replace("zzs", ""), rulePurpose).get(RuleTypeEnum.DEDUCT);
        // The rule lookup uses the taxpayer type without its zzs prefix, so zzsybnsr becomes
        // ybnsr; rules valid in the period are then grouped by deduction type number, giving one
        // pass of the main loop per number.
        Map<String, List<DynamicObject>> deductRuleMap = deductRuleList.stream()
                .filter(engineService.dateRangePredicate(skssqq,skssqz,"deducttype"))
                .collect(Collectors.groupingBy((DynamicObject k) -> k.getDynamicObject("deducttype").getString("number")));
        // The tag's DEDUCT array is only checked for content; the rules actually run come from
        // deductRuleMap. Returning here also skips setting the draft's row lists and the two
        // delete calls at the end.
        if (null == deductionRules || deductionRules.isEmpty()){
            return;
        }
        // Periods for which summary rows are built; every rule's calculation receives this same
        // list.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

        // Only these business-definition numbers count as deduction types; a rule whose type id is
        // not among the resulting rows is skipped in the loop.
        List<String> initList = Arrays.asList(new String[]{"VAT_JXDK_BQDK_11", "VAT_JXDK_BQDK_12", "VAT_JXDK_DDK_1", "VAT_JXDK_DDK_2", "VAT_JXDK_DDK_3", "VAT_JXDK_DDK_4", "VAT_JXDK_DDK_5", "VAT_JXDK_DDK_6", "VAT_JXDK_DDK_7", "VAT_JXDK_DDK_8", "VAT_JXDK_DDK_9", "VAT_JXDK_DDK_00", "VAT_JXDK_BQDK_15", "VAT_JXDK_BQDK_16", "VAT_JXDK_BQDK_17", "VAT_JXDK_BQDK_18"});
        DynamicObjectCollection query = QueryServiceHelper.query(
                "tpo_tcvat_bizdef",
                "id,number",
                new QFilter[]{new QFilter("number","in",initList)}
        );
        // Duplicate ids keep the first row, so toMap does not throw on them.
        Map<Long, DynamicObject> deductionTypeIdMap = query.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));

        //填报页面已编辑未重取行
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String) model.getCustom().getOrDefault("draftnumber", ""), (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
        //按抵扣类型分组的规则逐组计算
        for (Map.Entry<String, List<DynamicObject>> deductRuleEntry : deductRuleMap.entrySet()) {
            String key = deductRuleEntry.getKey();
            // Types in DeductionService.DOWN_DEDUCTION build rows of the deduction-split entity
            // and end in deductionSplitSummaryList; all other types use the wait-deduction entity.
            String accountMetaDataName = model.getDraftMetaDataDTO().getWaitDeduction().getAccountMetaDataName();
            if (DeductionService.DOWN_DEDUCTION.contains(key)) {
                accountMetaDataName = model.getDraftMetaDataDTO().getDeductionSplit().getAccountMetaDataName();
            }
            List<DynamicObject> value = deductRuleEntry.getValue();
            //实体数据行,承载汇总维度
            Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
            //明细表
            List<DynamicObject> amountDetaiTotallList = new ArrayList<>(10);
            List<DynamicObject> countDetailTotalList = new ArrayList<>(10);
            List<DynamicObject> taxAmountDetailTotalList = new ArrayList<>(10);
            // Both are overwritten by each rule before the business-definition check, so the last
            // rule of the group supplies the type stamped on every summary row and used in the
            // edit key, even if that rule itself was skipped.
            Long deductTypeId = 0L;
            String deductType = "";
            for (DynamicObject deductRule : value) {
                deductTypeId = deductRule.getLong("deducttype.id");
                deductType = deductRule.getString("deducttype.number");
                //只处理业务定义中存在的抵扣类型
                if (null == deductionTypeIdMap.get(deductTypeId)){
                    continue;
                }

                // A fresh UUID per rule is handed to the calculation; the futures read under
                // count, amount and taxamount are resolved by getFutureList into detail rows.
                Map<String, List<Future<Object>>> calMap = WaitDeductionUtils.calResult(deductRule, model, UUID.randomUUID(), dateList);
                List<Future<Object>> countFutures = calMap.get("count");
                List<Future<Object>> amountFutures = calMap.get("amount");
                List<Future<Object>> taxFutures = calMap.get("taxamount");
                List<DynamicObject> amountList = getFutureList(amountFutures);
                amountDetaiTotallList.addAll(amountList);
                List<DynamicObject> countList = getFutureList(countFutures);
                countDetailTotalList.addAll(countList);
                List<DynamicObject> taxList = getFutureList(taxFutures);
                taxAmountDetailTotalList.addAll(taxList);
            }
            // Details of every group accumulate in the caller's detailList, which the
            // summary-to-detail link check below searches.
            detailList.addAll(amountDetaiTotallList);
            detailList.addAll(countDetailTotalList);
            detailList.addAll(taxAmountDetailTotalList);
            //按核算组织和维度汇总明细
            Map<String, List<DynamicObject>> amountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(amountDetaiTotallList, dimensionMap, groupByFunction);
            //统计次数
            Map<String, List<DynamicObject>> countDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(countDetailTotalList, dimensionMap, groupByFunction);
            Map<String, List<DynamicObject>> taxAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(taxAmountDetailTotalList, dimensionMap, groupByFunction);
            //按期间和维度组装汇总行
            for (String date : dateList) {
                // Reused for each dimension and cleared at each step; after the helper calls it is
                // read for accountorg, bizdimension and taxplan, each defaulting to "0".
                Map<String, String> dimensionInfoMap = new HashMap<>(8);
                for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                    dimensionInfoMap.clear();
                    //汇总行与明细行关联的流水号
                    String summaryAndDetailRelationSerialno = UUID.randomUUID();
                    // Count reads the count details' amount field while amount and tax amount read
                    // fetchamount; all three calls get the same relation serial, the draft id and
                    // the current period.
                    BigDecimal count = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, countDetailMap, entry, "amount", dimensionInfoMap, draftmainid, "skssqq", date);
                    BigDecimal amount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, amountDetailMap, entry, "fetchamount", dimensionInfoMap, draftmainid, "skssqq", date);
                    BigDecimal taxAmount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, taxAmountDetailMap, entry, "fetchamount", dimensionInfoMap, draftmainid, "skssqq", date);
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(accountMetaDataName);
                    DynamicObject summary = new DynamicObject(entityType);
                    String serialno = UUID.randomUUID();
                    summary.set("org", model.getOrgId());
                    summary.set("serialno", serialno);
                    summary.set("taxperiod", date);
                    summary.set("deductiontype", deductTypeId);
                    summary.set("deadline", model.getCustom().get("deadLine"));
                    summary.set("amount", amount);
                    summary.set("count", count);
                    summary.set("taxamount", taxAmount);
                    // The relation serial replaces the random serialno set a few lines earlier; it
                    // is the value the detail lookup matches against.
                    summary.set("serialno",summaryAndDetailRelationSerialno);
                    summary.set("accountorg",dimensionInfoMap.getOrDefault("accountorg", "0"));
                    summary.set("bizdimension",dimensionInfoMap.getOrDefault("bizdimension", "0"));
                    summary.set("taxplan",dimensionInfoMap.getOrDefault("taxplan", "0"));
                    // sbbid is written only when the chosen entity defines it, falling back to 0
                    // without a draft id.
                    if(summary.containsProperty("sbbid")){
                        summary.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));
                    }
                    // Only a negative count drops the row: a count of -1 is skipped, while 0 is
                    // kept.
                    if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0) {
                        continue;
                    }

                    // Scans every detail gathered so far across all groups, matching
                    // taxaccountserialno to this row's relation serial.
                    List<DynamicObject> accountList = detailList.stream().filter(s -> summary.getString("serialno").equals(s.getString("taxaccountserialno"))).collect(Collectors.toList());
                    //没有关联明细的汇总行不保留
                    if(CollectionUtils.isEmpty(accountList)){
                       continue;
                    }
                    // Split rows key their edit prefix on the deduction type id, while the other
                    // branch uses the type number, so saved row codes must follow the same choice
                    // for edits to match.
                    if(DeductionService.DOWN_DEDUCTION.contains(key)){
                        List<DynamicObject> editList = new ArrayList<>(10);

                        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) model.getCustom().getOrDefault("draftnumber", ""), model.getOrgId(), date, dimensionInfoMap.getOrDefault("accountorg", "0"), dimensionInfoMap.getOrDefault("bizdimension", "0"), String.valueOf(deductTypeId));
                        // With no saved edits the list stays empty and the edit calls below
                        // receive an empty list.
                        if (draftEditArr.length>0){
                            editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
                        }

                        // The order matters: edited amounts are read from the matching edit rows
                        // first, the edit records are then updated against the fresh summary, and
                        // only then are the edited amounts added onto the summary.
                        Map<String, BigDecimal> rowEditAmountMap =DraftEditService.getEditAmountBeforeReFetch(editList);
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        DraftEditService.addEditAmount(summary, rowEditAmountMap);
                        deductionSplitSummaryList.add(summary);
                    }else{
                        List<DynamicObject> editList = new ArrayList<>(10);

                        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) model.getCustom().getOrDefault("draftnumber", ""), model.getOrgId(), date, dimensionInfoMap.getOrDefault("accountorg", "0"), dimensionInfoMap.getOrDefault("bizdimension", "0"), deductType);
                        if (draftEditArr.length>0){
                            editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
                        }
                        Map<String, BigDecimal> rowEditAmountMap =DraftEditService.getEditAmountBeforeReFetch(editList);
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        DraftEditService.addEditAmount(summary, rowEditAmountMap);
                        summaryList.add(summary);
                    }

                }
            }
        }
        // The draft metadata receives these exact list objects; execute and dynamicRowListFetch
        // later sort only their own filtered copy of the wait list, so the metadata keeps the
        // unsorted rows.
        model.getDraftMetaDataDTO().getWaitDeduction().setDynamicRowList(summaryList);
        model.getDraftMetaDataDTO().getDeductionSplit().setDynamicRowList(deductionSplitSummaryList);

        DraftEngineEnum.YBNSR.deleteWait(model);
        DraftEngineEnum.YBNSR.deleteDeductionSplit(model);
    }

    /**
     * 规则取数
     *
     * @param model
     * @param draftDynamicRowDTO
     * @throws Exception
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        // Runs the same fetch for a draft view: the summary rows are returned through the DTO
        // together with each entity's column names instead of being saved.
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> deductionSplitSummaryList = new ArrayList<>(10);
        List<DynamicObject> detailList = new ArrayList<>();

        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        executeRuleFetch(model, summaryList, deductionSplitSummaryList, detailList);
        // Same blank-period filter and period sort as execute; the split list is passed on
        // unsorted.
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod"))).sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());

        // Each list is stored under its DTO key next to the column list of its account entity;
        // putAll below replaces any earlier entries under the same keys.
        ruleFetchMap.put(DraftDynamicRowDTO.WAIT_DEDUCT_DYNAMIC_ROW_LIST_KEY, summaryList);
        collnameMap.put(DraftDynamicRowDTO.WAIT_DEDUCT_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getWaitDeduction().getAccountMetaDataName()));
        ruleFetchMap.put(DraftDynamicRowDTO.DEDUCT_SPLIT_DYNAMIC_ROW_LIST_KEY, deductionSplitSummaryList);
        collnameMap.put(DraftDynamicRowDTO.DEDUCT_SPLIT_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getDeductionSplit().getAccountMetaDataName()));
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);

        // Only the detail rows are queued for saving here, in the background and without waiting.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
    }

}
