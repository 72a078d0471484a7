/*
 * Builds the differential-deduction draft rows for a general-taxpayer VAT declaration from the
 * organisation's configured DIFF rules. executeRuleFetch runs YbnsrNewRuleSettingTask fetches
 * through the shared thread pool for each rule and entry collection. It groups the fetched detail
 * rows by dimension key and turns each dimension and period into a summary row, laying any manual
 * draft edits over it. After the rule loop it derives one deduction summary per general-taxpayer
 * diff type from those summaries, the model's income rows and prior schedule data. execute saves
 * the resulting lists asynchronously, while dynamicRowListFetch hands them to a
 * DraftDynamicRowDTO; both leave the lists on the model's diff and diff-deduct metadata.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DiffDeductionEngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * Engine task over a TcvatEngineModel whose execute produces its rows as side effects and returns
 * null; the two helper fields are per-instance and hold no per-run state.
 */
public class DiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject>{
    private static final Log logger = LogFactory.getLog(DiffDeductionEngine.class);

    private final DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();

    private final DiffDeductionService diffDeductionService = new DiffDeductionService();

    /**
     * Values of a rule's deductproject: bqfse rules fetch only current amounts, bqsjkce rules
     * fetch only deduction amounts, and fseandkce rules fetch both in one pass.
     */
    private static final String BQFSE = "bqfse";
    private static final String BQSJKCE = "bqsjkce";

    private static final String FSEANDKCE = "fseandkce";


    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行差额扣除引擎");
        long start = System.currentTimeMillis();
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        TcvatEngineModel model = getEngineModel();
        List<DynamicObject> deductSummaryList = new ArrayList<>(16);
        // Old draft rows and their edit entries are read before deleteDiff removes the stored
        // rows, so that updateNewDraftId can later map edits onto the new rows by ruleid.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiff());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        DynamicObjectCollection oldDeductDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiffDeduct());
        DynamicObject[] deductDraftEditArr = DraftEditService.getDraftEditList(oldDeductDraftList);
        // Fills all three lists in place; the summary list is then rebuilt, so later steps must
        // use the reassigned local.
        executeRuleFetch(model, summaryList, summaryAccountingList,deductSummaryList);
        // Rows without a taxperiod are dropped and the rest ordered by the period string, so
        // summaries of one period sit together.
        summaryList = summaryList.stream().filter(s->StringUtils.isNotBlank(s.getString("taxperiod"))).sorted(Comparator.comparing(s->s.getString("taxperiod"))).collect(Collectors.toList());
        // Existing diff rows are deleted before the new rows are submitted for saving, otherwise
        // the new rows would sit next to the old ones.
        DraftEngineEnum.YBNSR.deleteDiff(model);
        // Saves are submitted without waiting on them, so the method returns before they finish
        // and this code gives them no order among themselves.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductSummaryList));
        // Runs straight after submission and rewires the draft edit entries to the freshly built
        // rows, matched through ruleid.
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        DraftEditService.updateNewDraftId(deductSummaryList, oldDeductDraftList, deductDraftEditArr, "ruleid");
        logger.info("结束执行差额扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Runs the same fetch as execute but persists only the accounting detail rows; the summary and
     * deduction rows are handed to the DTO for dynamic-row display instead of being saved.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        logger.info("开始执行差额扣除动态行取数");
        long start = System.currentTimeMillis();
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> deductSummaryList = new ArrayList<>(16);
        executeRuleFetch(model, summaryList, summaryAccountingList,deductSummaryList);
        summaryList = summaryList.stream().filter(s->StringUtils.isNotBlank(s.getString("taxperiod"))).sorted(Comparator.comparing(s->s.getString("taxperiod"))).collect(Collectors.toList());
        DraftEngineEnum.YBNSR.deleteDiff(model);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        Map<String,List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String,List<String>> collnameMap = new HashMap<>(16);
        // Rows of bqsjkce rules are removed only from the displayed diff list; they were already
        // counted when executeRuleFetch built the deduction summaries.
        summaryList = summaryList.stream().filter(s-> !"bqsjkce".equals(s.getString("deductproject"))).collect(Collectors.toList());
        ruleFetchMap.put(DraftDynamicRowDTO.DIFFDEDUCTION_DYNAMIC_ROW_LIST_KEY,summaryList);
        // Each row list is registered under its DTO key together with the column names of its own
        // account entity, diff rows with the diff entity and deduction rows with the diff-deduct
        // entity.
        collnameMap.put(DraftDynamicRowDTO.DIFFDEDUCTION_DYNAMIC_ROW_LIST_KEY,draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName()));
        ruleFetchMap.put(DraftDynamicRowDTO.DEDUCT_DYNAMIC_ROW_LIST_KEY,deductSummaryList);
        collnameMap.put(DraftDynamicRowDTO.DEDUCT_DYNAMIC_ROW_LIST_KEY,draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName()));
        // Merges into the DTO's existing maps, so entries under other keys stay and these two keys
        // are overwritten.
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        logger.info("结束执行差额扣除动态行取数，耗时：" + (System.currentTimeMillis() - start));
    }

    /**
     * 执行取数并且将结果填入到行取数集合中
     *
     * @param model
     * @param summaryList
     * @param summaryAccountingList
     * @throws Exception
     */
    public void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList, List<DynamicObject> deductSummaryList) throws Exception {
        DraftMetaDataInfo diffDraftMetaData = model.getDraftMetaDataDTO().getDiff();
        // All of these come from the model's custom map; taxPayerType must be present, since
        // replace is called on it directly, and every occurrence of zzs is stripped before the
        // rule lookup.
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");
        String deadLine = (String) model.getCustom().get("deadLine");
        // Draft id defaults to 0 and is written into sbbid of matched detail rows.
        Long draftmainid = (Long) model.getCustom().getOrDefault("draftid", 0L);
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);
        // Loads shared and organisation-level rules of the DIFF type for this payer type and
        // purpose, then takes the DIFF entry of the returned map.
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.DIFF, taxpayertype, rulePurpose)
                .get(RuleTypeEnum.DIFF);
        List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
        // With no rules nothing is fetched, yet both lists, possibly empty, are still stored on
        // the model at the end.
        if(CollectionUtils.isNotEmpty(sortedRules)){
            // Every summary row is produced per period in this list, so it fixes how many rows
            // each dimension key yields.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // One base serial for the whole run; suffixed with the diff type number, it also
            // becomes the deduction summary's serialno, tying bqsjkce detail rows of a type to
            // that summary.
            String bqsjkceFlexSerialnoBase = UUID.randomUUID();
            // Edit entries are looked up by draft number and data status, defaulting to an empty
            // number and the FINAL status.
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(
                    (String) model.getCustom().getOrDefault("draftnumber", ""),
                    (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
            for (DynamicObject rule : sortedRules) {
                // Serial used to tag detail rows fetched for bqfse and fseandkce rules of this
                // rule only.
                String serialno = UUID.randomUUID();
                // dimensionMap collects the dimension keys of the current-amount phase and
                // dimensionMap2 those of the bqsjkce phase; each loop below iterates only its own
                // map.
                Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
                Map<String, String> dimensionMap2 = new ConcurrentHashMap<>(64);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(diffDraftMetaData.getAccountMetaDataName());
                // The diff type number selects the rate passed to every fetch task and becomes the
                // summary's rowno.
                String diffType = rule.getDynamicObject("difftype").getString("number");
                String bqsjkceFlexSerialno = bqsjkceFlexSerialnoBase + diffType;
                Map<String, List<DynamicObject>> bqfseAmountDetailMap = new HashMap<>(10);
                Map<String, List<DynamicObject>> bqsjkceAmountDetailMap = new HashMap<>(10);
                if (BQFSE.equals(rule.getString("deductproject"))) {
                    // Fetches the rule's entryentity lines into currentamount with an empty entry
                    // suffix.
                    YbnsrNewRuleSettingTask ruleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                            rule.getDynamicObjectCollection("entryentity"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                            IncomeUtils.getDiffRates().get(diffType), "", "currentamount", dateList);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    // Groups the fetched rows by the model's dimension function, passing
                    // dimensionMap into the grouping; the keys then drive the loop over
                    // dimensionMap below.
                    bqfseAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap, groupByFunction);
                }
                if(FSEANDKCE.equals(rule.getString("deductproject"))){
                    YbnsrNewRuleSettingTask ruleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                            rule.getDynamicObjectCollection("entryentity"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                            IncomeUtils.getDiffRates().get(diffType), "", "currentamount", dateList);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    bqfseAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap, groupByFunction);
                    // Without qzkce the deduction side comes from entryentity1 with suffix 1; with
                    // it the same entryentity used for the current amount is fetched again into
                    // deductamount.
                    if(!rule.getBoolean("qzkce")){
                        YbnsrNewRuleSettingTask deductRuleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                                rule.getDynamicObjectCollection("entryentity1"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "1", "deductamount", dateList);
                        List<Future<Object>> futures1 = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                        List<DynamicObject> accountingList1 = getFutureList(futures1);
                        summaryAccountingList.addAll(accountingList1);
                        // Grouped with the same dimensionMap and function as the current amount,
                        // so both maps share keys and each summary row pairs amounts of one
                        // dimension.
                        bqsjkceAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList1, dimensionMap, groupByFunction);
                    }else{
                        YbnsrNewRuleSettingTask deductRuleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                                rule.getDynamicObjectCollection("entryentity"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "", "deductamount", dateList);
                        List<Future<Object>> futures1 = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                        List<DynamicObject> accountingList1 = getFutureList(futures1);
                        summaryAccountingList.addAll(accountingList1);
                        bqsjkceAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList1, dimensionMap, groupByFunction);
                    }
                }
                // One summary per period and dimension key, even when nothing matches; with 3
                // periods and 2 keys, 6 rows are added. For a bqsjkce rule this adds nothing,
                // since dimensionMap was never handed to a grouping call.
                for(String date : dateList) {
                    Map<String, String> dimensionInfoMap = new HashMap<>(8);
                    for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                        // The map is refilled by the amount lookups for each key; after clearing
                        // it, a key with no matched detail falls back to the builder's defaults,
                        // such as accountorg 0.
                        dimensionInfoMap.clear();
                        // Fresh serial per row, stamped on every matched detail row so the details
                        // link back to this summary.
                        String summaryAndDetailRelationSerialno = UUID.randomUUID();
                        BigDecimal bqfseAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, bqfseAmountDetailMap, entry, "amount", dimensionInfoMap,
                                draftmainid, "skssqq", date);
                        BigDecimal bqsjkceSaleAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, bqsjkceAmountDetailMap, entry, "amount", dimensionInfoMap,
                                draftmainid, "skssqq", date);
                        DynamicObject summary = buildDiffDeductionSummary(bqfseAmount, bqsjkceSaleAmount, model, deadLine, date, rule, summaryAndDetailRelationSerialno,
                                entityType, draftEditArr, dimensionInfoMap);
                        summaryList.add(summary);
                    }
                }
                // Both maps are emptied after the current-amount rows are built, so the bqsjkce
                // phase starts without leftover groups.
                bqfseAmountDetailMap.clear();
                bqsjkceAmountDetailMap.clear();
                // For bqsjkce rules the map named bqfse carries deductamount lines and the bqsjkce
                // map carries jzjtdeductamount lines; both are grouped into dimensionMap2.
                if (BQSJKCE.equals(rule.getString("deductproject"))) {
                    // Without minswitch the ordinary deduction amount comes from entryentity1.
                    if(!rule.getBoolean("minswitch")){
                        YbnsrNewRuleSettingTask deductRuleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                                rule.getDynamicObjectCollection("entryentity1"), bqsjkceFlexSerialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "1", "deductamount", dateList);
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                        List<DynamicObject> accountingList = getFutureList(futures);
                        summaryAccountingList.addAll(accountingList);
                        bqfseAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap2, groupByFunction);
                    }
                    // Without equalsjkce the jzjt amount comes from entryentity11 with suffix 11;
                    // with it, and only when minswitch is off, entryentity1 is fetched again into
                    // jzjtdeductamount. With both switches on nothing is fetched and no rows
                    // follow.
                    if(!rule.getBoolean("equalsjkce")){
                        YbnsrNewRuleSettingTask deductRuleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                                rule.getDynamicObjectCollection("entryentity11"), bqsjkceFlexSerialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "11", "jzjtdeductamount", dateList);
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                        List<DynamicObject> accountingList = getFutureList(futures);
                        summaryAccountingList.addAll(accountingList);
                        bqsjkceAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap2, groupByFunction);
                    }else{
                        if(!rule.getBoolean("minswitch")) {
                            YbnsrNewRuleSettingTask deductRuleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                                    rule.getDynamicObjectCollection("entryentity1"), bqsjkceFlexSerialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                    IncomeUtils.getDiffRates().get(diffType), "1", "jzjtdeductamount", dateList);
                            List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                            List<DynamicObject> accountingList = getFutureList(futures);
                            bqsjkceAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap2, groupByFunction);
                        }
                    }
                }
                // Builds bqsjkce rows per period and dimension key; for other rules dimensionMap2
                // stays empty and this loop adds nothing.
                for(String date : dateList){
                    Map<String, String> dimensionInfoMap2 = new HashMap<>(8);
                    for (Map.Entry<String, String> entry : dimensionMap2.entrySet()) {
                        dimensionInfoMap2.clear();
                        String dimensionBqsjkceFlexSerialno = UUID.randomUUID();
                        BigDecimal bqfseAmount = getSaleAmountOrTaxAmount(dimensionBqsjkceFlexSerialno, bqfseAmountDetailMap, entry, "amount", dimensionInfoMap2,
                                draftmainid, "skssqq", date);
                        BigDecimal bqsjkceSaleAmount = getSaleAmountOrTaxAmount(dimensionBqsjkceFlexSerialno, bqsjkceAmountDetailMap, entry, "amount", dimensionInfoMap2,
                                draftmainid, "skssqq", date);
                        // Uses the base builder, so these rows get no currentamount and their
                        // amounts are not rounded.
                        DynamicObject summary = buildDiffDeductionSummary(model, deadLine, date, rule, dimensionBqsjkceFlexSerialno,
                                entityType, draftEditArr, dimensionInfoMap2);
                        // The first map's total goes to deductamount and the second's to
                        // jzjtdeductamount.
                        summary.set("deductamount", bqfseAmount);
                        summary.set("jzjtdeductamount", bqsjkceSaleAmount);

                        List<DynamicObject> editList = new ArrayList<>(10);
                        // Edits belong to this row when their rowcode starts with a prefix built
                        // from draft number, org, period, account org, business dimension and rule
                        // id, with 0 standing in for a missing dimension.
                        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(
                                (String) model.getCustom().getOrDefault("draftnumber", ""),
                                model.getOrgId(),
                                date,
                                dimensionInfoMap2.getOrDefault("accountorg", "0"),
                                dimensionInfoMap2.getOrDefault("bizdimension", "0"),
                                rule.getString("id"));
                        if (draftEditArr.length > 0) {
                            editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
                        }
                        // Edit amounts are read first, then the edits' origin amounts are updated
                        // from the freshly fetched row, and only then are the edit amounts added
                        // onto the row.
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        DraftEditService.addEditAmount(summary, rowEditAmountMap);
                        summaryList.add(summary);
                    }
                }
            }
            // Runs after every rule is processed, because the deduction summaries aggregate the
            // complete summary list of both phases.
            deductSummaryList.addAll(getDeductSummaryList(sortedRules,model,dateList,summaryList,bqsjkceFlexSerialnoBase,deadLine, draftEditArr));
        }

        model.getDraftMetaDataDTO().getDiff().setDynamicRowList(summaryList);
        model.getDraftMetaDataDTO().getDiffDeduct().setDynamicRowList(deductSummaryList);
    }

    /**
     * Builds one deduction summary per general-taxpayer diff type in enum order; the loop index
     * also selects that type's prior schedule row, so the list order and the fb3 rows must line
     * up.
     */
    private List<DynamicObject> getDeductSummaryList(List<DynamicObject> sortedRules,TcvatEngineModel model,List<String> dateList,List<DynamicObject> summaryList,String bqsjkceFlexSerialnoBase,
                                                     String deadLine, DynamicObject[] deductDraftEditArr){
        List<DynamicObject> deductSummaryList = new ArrayList<>(16);
        if(sortedRules.size() > 0){
            // Relies on income dynamic rows already placed on the model by an earlier engine.
            List<DynamicObject> incomeAccountCollection = model.getDraftMetaDataDTO().getIncome().getDynamicRowList();
            // Prior schedule rows for the period, read to obtain each type's opening balance.
            DynamicObjectCollection fb3List = diffDeductionService.getPreFb3(model.getOrgId(), (String) model.getCustom().get("taxPayerType"), model.getStartDate(),
                    model.getEndDate());
            List<DiffRuleTypeEnum> ybnsrDiffTypeList = DiffRuleTypeEnum.getYbnsrDiffTypeList();
            for (int i = 0; i < ybnsrDiffTypeList.size(); i++) {
                DiffRuleTypeEnum diffType = ybnsrDiffTypeList.get(i);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName());
                DynamicObject deductSummary = new DynamicObject(entityType);
                if (deductSummary.containsProperty("sbbid")) {
                    deductSummary.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));
                }
                deductSummary.set("ruleid", diffType.getId());
                // Matches the serial given at fetch time to detail rows of bqsjkce rules with this
                // diff type.
                deductSummary.set("serialno",bqsjkceFlexSerialnoBase+diffType.getNumber());
                deductSummary.set("org", model.getOrgId());
                // Period is the first seven characters of the model's start date.
                deductSummary.set("taxperiod", model.getStartDate().substring(0,7));
                deductSummary.set("difftype", diffType.getId());
                deductSummary.set("deadline", deadLine);
                // Income rows of this diff type, excluding the jzjt ones, supply the sum stored as
                // notaxamount; with no rows the field keeps its entity default.
                List<DynamicObject> incomeList = DiffDeductionEngineService.doGetIncomeList(reBuildDynamicObject(incomeAccountCollection).toArray(new DynamicObject[0]),diffType,false);
                if(CollectionUtils.isNotEmpty(incomeList)){
                    deductSummary.set("notaxamount", incomeList.stream().map(e->e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }
                // In January the TYPE6 type starts from zero; every other case takes the qmye
                // value of the prior schedule row at this index.
                if (1 == DateUtils.getMonthOfDate(DateUtils.stringToDate2(model.getStartDate())) && DiffRuleTypeEnum.TYPE6.getNumber().equals(diffType.getNumber())) {
                    deductSummary.set("beginamount", BigDecimal.ZERO);
                } else {
                    deductSummary.set("beginamount", diffDeductionService.doGetQcyeFromFb3(fb3List, i, "qmye"));
                }
                // Current amount is the total over all summary rows whose diff type number equals
                // this type's number.
                deductSummary.set("currentamount", diffDeductionService.sumCurrentAmount(summaryList, s -> s.getDynamicObject("difftype").getString("number").equals(diffType.getNumber())));
                // Amount available for deduction is opening plus current, e.g. 100 plus 50 gives
                // 150; endamount holds that value until it is recomputed after the edits.
                deductSummary.set("predeductamount", deductSummary.getBigDecimal("beginamount").add(deductSummary.getBigDecimal("currentamount")));
                deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount"));
                // Only the first sorted rule of this type that deducts (fseandkce or bqsjkce) sets
                // the deduction fields; without one, deductamount, jzjtdeductamount and
                // rulecheckbox keep their defaults and ruleid stays the enum id.
                Optional<DynamicObject> ruleOp = sortedRules.stream().filter(s -> s.getDynamicObject("difftype").get("number").equals(diffType.getNumber())
                        && Arrays.asList(FSEANDKCE,BQSJKCE).contains(s.getString("deductproject"))).findFirst();
                if(ruleOp.isPresent()){
                    DynamicObject rule = ruleOp.get();
                    // Summary rows carry the diff type number in rowno, so this selects the
                    // deducting rows of this type.
                    Predicate<DynamicObject> summaryFilterPredicate = s -> s.getString("rowno").equals(diffType.getNumber())
                            && Arrays.asList(FSEANDKCE, BQSJKCE).contains(s.getString("deductproject"));
                    deductSummary.set("deductamount", diffDeductionService.doGetDeductAmount(rule, summaryList, deductSummary, diffType, summaryFilterPredicate));
                    deductSummary.set("ruleid", rule.getLong("id"));
                    deductSummary.set("jzjtdeductamount", diffDeductionService.doGetJzjtDeductAmount(rule, summaryList, deductSummary, diffType, summaryFilterPredicate));
                    // Records the rule's switches as minswitch,, equalsjkce, minswitch,equalsjkce
                    // or an empty string.
                    String ruleCheckBox = "";
                    if(rule.getBoolean("minswitch")){
                        ruleCheckBox = ruleCheckBox+"minswitch,";
                    }
                    if(rule.getBoolean("equalsjkce")){
                        ruleCheckBox = ruleCheckBox+"equalsjkce";
                    }
                    deductSummary.set("rulecheckbox", ruleCheckBox);
                }
                // Same income lookup restricted to jzjt rows, summed into jzjtsumamount.
                List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(reBuildDynamicObject(incomeAccountCollection).toArray(new DynamicObject[0]),diffType,true);
                if(CollectionUtils.isNotEmpty(jzjtIncomeList)){
                    deductSummary.set("jzjtsumamount", jzjtIncomeList.stream().map(e->e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }

                List<DynamicObject> editList = new ArrayList<>(10);
                // Deduction summaries have no dimensions, so the rule id fills the account org,
                // business dimension and rule positions of the edit prefix.
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(
                        (String) model.getCustom().getOrDefault("draftnumber", ""),
                        model.getOrgId(),
                        model.getStartDate().substring(0,7),
                        deductSummary.getString("ruleid"),
                        deductSummary.getString("ruleid"),
                        deductSummary.getString("ruleid"));
                if (deductDraftEditArr.length > 0) {
                    editList = Arrays.stream(deductDraftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
                }
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                DraftEditService.updateDraftEditOriginAmount(deductSummary, rowEditAmountMap, editList);
                DraftEditService.addEditAmount(deductSummary, rowEditAmountMap);
                // Closing balance is taken after the edits are applied, e.g. 150 available minus
                // 30 deducted leaves 120.
                deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount").subtract(deductSummary.getBigDecimal("deductamount")));

                // Tax payable adds the computed amount from this type's total income tax onto the
                // row's current ynse, which may already hold an edit amount; an empty income list
                // contributes zero total tax.
                deductSummary.set("ynse",deductSummary.getBigDecimal("ynse")
                        .add(DiffDeductionEngineService.calYnse(incomeList.stream().map(e->e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), deductSummary,
                                diffType)));

                // Same accumulation for the jzjt tax payable, based on the jzjt income rows.
                deductSummary.set("jzjtynse",deductSummary.getBigDecimal("jzjtynse")
                        .add(DiffDeductionEngineService.calJzjtYnse(jzjtIncomeList.stream().map(e->e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), deductSummary, diffType)));
                deductSummaryList.add(deductSummary);
            }
        }
        return deductSummaryList;
    }

    /**
     * Swaps a string businesstype id for the loaded tax-rate entry object, or null when it is
     * empty or 0, changing the rows in place. A second call over the same list finds objects
     * instead of strings and loads nothing again.
     */
    private List<DynamicObject> reBuildDynamicObject(List<DynamicObject> list) {
        if (list == null || list.size() == 0) {
            return list;
        }
        for (DynamicObject i : list) {
            Object object = i.get("businesstype");
            if ((object instanceof String)) {
                DynamicObject dynamicObject = null;
                if (object != null && !"".equals(object) && !"0".equals(object)) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(i.get("businesstype"), "tpo_tcvat_taxrateentry");
                }
                i.set("businesstype", dynamicObject);
            }
        }
        return list;
    }

    /**
     * Row for the current-amount phase: current amount rounded to two places half up, e.g. 12.345
     * becomes 12.35, while the deduction amount is stored as summed.
     */
    private DynamicObject buildDiffDeductionSummary(BigDecimal bqfseAmount, BigDecimal bqsjkceSaleAmount, TcvatEngineModel model, String deadLine, String date,
                                                    DynamicObject rule, String serialno, MainEntityType entityType, DynamicObject[] draftEditArr, Map<String, String> dimensionInfoMap) {
        DynamicObject summary = buildDiffDeductionSummary(model, deadLine, date, rule, serialno, entityType, draftEditArr, dimensionInfoMap);
        summary.set("currentamount", bqfseAmount.setScale(2, RoundingMode.HALF_UP));
        summary.set("deductamount", bqsjkceSaleAmount);

        List<DynamicObject> editList = new ArrayList<>(10);
        // The prefix reads ruleid back from the built row, so edits match only when the row entity
        // has that property.
        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(
                (String) model.getCustom().getOrDefault("draftnumber", ""),
                model.getOrgId(),
                date,
                dimensionInfoMap.getOrDefault("accountorg", "0"),
                dimensionInfoMap.getOrDefault("bizdimension", "0"),
                summary.getString("ruleid"));
        if (draftEditArr.length > 0) {
            editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
        }
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
        DraftEditService.addEditAmount(summary, rowEditAmountMap);
        return summary;
    }

    /**
     * Fills the identity and dimension fields shared by both row kinds; rowno carries the diff
     * type number that the deduction summary's filter relies on.
     */
    private DynamicObject buildDiffDeductionSummary(TcvatEngineModel model, String deadLine, String date,
                                                    DynamicObject rule, String serialno, MainEntityType entityType, DynamicObject[] draftEditArr, Map<String, String> dimensionInfoMap2) {
        DynamicObject summary = new DynamicObject(entityType);
        summary.set("serialno", serialno);
        summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
        summary.set("org", model.getOrgId());
        summary.set("project", rule.get("name"));
        if (summary.containsProperty("ruleid")) {
            summary.set("ruleid", rule.getLong("id"));
        }
        if (summary.containsProperty("sbbid")) {
            summary.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));
        }
        summary.set("difftype", rule.get("difftype"));
        summary.set("deductproject", rule.get("deductproject"));
        summary.set("deductiontype", rule.get("deductiontype"));
        summary.set("taxperiod", date);
        summary.set("deadline", deadLine);
        summary.set("jzjt", rule.get("jzjt"));
        // Account org is parsed as a Long and defaults to 0; taxplan defaults to 0, while
        // bizdimension stays null when absent.
        summary.set("accountorg", Long.valueOf(dimensionInfoMap2.getOrDefault("accountorg", "0")));
        summary.set("bizdimension", dimensionInfoMap2.get("bizdimension"));
        summary.set("taxplan", dimensionInfoMap2.getOrDefault("taxplan", "0") );
        return summary;
    }

    /**
     * Sums the named amount over the detail rows grouped under the entry's key whose date field
     * contains the period. A missing key yields zero and leaves dimensionInfoMap untouched.
     */
    private BigDecimal getSaleAmountOrTaxAmount(String serialno, Map<String,List<DynamicObject>> amountDetailMap, Map.Entry<String, String> entry, String invoiceamount, Map<String, String> dimensionInfoMap,Long draftmainid,String dateField,String date) {
        BigDecimal totalSaleAmountOrTaxAmount = BigDecimal.ZERO;
        if(null == amountDetailMap.get(entry.getKey())){
            return totalSaleAmountOrTaxAmount;
        }
        for (DynamicObject ruleDetailObj : amountDetailMap.get(entry.getKey())){
            String dateStr = "";
            // Date values are formatted as yyyy-MM, string values are used as stored, and rows
            // without the field get an empty string that matches no period.
            if (ruleDetailObj.containsProperty(dateField) && ruleDetailObj.get(dateField) != null) {
                Object dateValue = ruleDetailObj.get(dateField);
                if (dateValue instanceof Date) {
                    dateStr = DateUtils.format((Date) dateValue, "yyyy-MM");
                } else if (dateValue instanceof String) {
                    dateStr = (String) dateValue;
                }
            }
            if(dateStr.contains(date) && ruleDetailObj.containsProperty(invoiceamount)){
                totalSaleAmountOrTaxAmount = totalSaleAmountOrTaxAmount.add(ruleDetailObj.getBigDecimal(invoiceamount));
                // Each matched row overwrites the dimension info, so the last match wins; a
                // literal null account org is stored as 0.
                dimensionInfoMap.put("accountorg",
                        "null".equals(ruleDetailObj.getString("accountorg")) ? "0" : ruleDetailObj.getString("accountorg"));
                dimensionInfoMap.put("bizdimension", ruleDetailObj.getString("bizdimension"));
                dimensionInfoMap.put("taxplan", ruleDetailObj.getString("taxplan"));
                // Stamps the summary's serial on each matched detail row so the row can be traced
                // to the summary it was counted in.
                ruleDetailObj.set("taxaccountserialno",serialno);
                ruleDetailObj.set("sbbid", serialno);
                if (ruleDetailObj.containsProperty("sbbid")) {
                    ruleDetailObj.set("sbbid", draftmainid);
                }
            }
        }
        return totalSaleAmountOrTaxAmount;
    }

}
