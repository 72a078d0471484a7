/*
 * Builds the input-tax deduction summary rows for a general VAT taxpayer draft, together with the
 * detail rows behind them. executeRuleFetch loads the org's deduction rules whose deduct type
 * number starts with VAT_JXDK_BQDK. For each rule it runs YbnsrNewRuleSettingTask to fetch count,
 * amount and tax amount detail rows. It then groups those rows by dimension and builds one summary
 * object per period date and dimension, storing the list on the model's deduction metadata.
 * execute filters and sorts the summaries by taxperiod and submits summaries and details to
 * PartitionSaveTask. dynamicRowListFetch instead places the sorted summaries in a
 * DraftDynamicRowDTO and submits only the other two lists.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.EngineService;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.YbnsrNewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 一般纳税人进项计提引擎
 */
public class YbnsrDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private  static Log logger = LogFactory.getLog(YbnsrDeductionEngine.class);
    /**
     * Builds each summary DynamicObject from the totals computed in executeRuleFetch.
     */
    private DeductEngineService deductEngineService = new DeductEngineService();
    /**
     * Supplies the dimension group-by function and groups detail rows by account org and
     * dimension, filling a shared dimension key map.
     */
    private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();

    /**
     * Provides the predicate that keeps only rules whose deduct type is valid within the tax
     * period start and end dates.
     */
    private EngineService engineService = new EngineService();

    /**
     * Runs the fetch, keeps only summaries with a non-blank taxperiod and sorts them by that value
     * as strings, so the order is lexicographic. It then submits the three lists to the thread
     * pool without waiting on the submissions. The engine result is always null.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行独立计提进项抵扣引擎");
        TcvatEngineModel model = this.getEngineModel();
        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();

        executeRuleFetch(model, deductionSummaryList, inputPTServicesList, detailList);

        //按taxperiod排序
        deductionSummaryList = deductionSummaryList.stream()
                //根据税款属期起，不为null过滤
                .filter(s->StringUtils.isNotBlank(s.getString("taxperiod")))
                .sorted(Comparator.comparing(s->s.getString("taxperiod")))
                .collect(Collectors.toList());

        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSummaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        return null;
    }

    /**
     * Fills the three caller-supplied lists in place. The custom map must hold taxPayerType,
     * because its replace call has no null guard. draftid defaults to 0 and datastatus defaults to
     * FINAL when absent.
     */
    private void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> deductionSummaryList, List<DynamicObject> inputPTServicesList, List<DynamicObject> detailList) throws Exception {
        Long draftmainid  = (Long) model.getCustom().getOrDefault("draftid",0l);
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String) model.getCustom().getOrDefault("draftnumber",""),
                (String) model.getCustom().getOrDefault("datastatus",DraftDynamicRowDTO.FINAL));

        DraftMetaDataInfo deductionMetaData = model.getDraftMetaDataDTO().getDeduction();
        String rulePurpose=((String)model.getCustom().get("rulePurpose"));
        String taxPayerType=(String)model.getCustom().get("taxPayerType");
        Date skssqq=DateUtils.stringToDate2(model.getStartDate());
        Date skssqz=DateUtils.stringToDate2(model.getEndDate());
        // The DEDUCT rule type is queried with the taxpayer type stripped of "zzs". Only the
        // DEDUCT entry of the returned map is used.
        List<DynamicObject> ruleList = (List) RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.DEDUCT, taxPayerType.replace("zzs",""), rulePurpose).get(RuleTypeEnum.DEDUCT);
        // Rules are grouped by deduct type number, so each group yields its own set of summaries.
        // Deduct types in DeductionService.DOWN_DEDUCTION are excluded even when they carry the
        // prefix.
        Map<String,List<DynamicObject>> deductRuleMap=ruleList.stream().filter(d->d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK")&&!DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number")))
                .filter(engineService.dateRangePredicate(skssqq,skssqz,"deducttype")).collect(Collectors.groupingBy(d->d.getDynamicObject("deducttype").getString("number")));

        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);
        // The list of period dates drives the outer loop below. Each date produces one summary per
        // dimension key.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String)model.getCustom().get("skssqz"));

        for (List<DynamicObject> value : deductRuleMap.values()) {
            // One uuid is shared by every task of this deduct type group, linking all of its
            // detail rows.
            String uuid = UUID.randomUUID();
            // Filled by the three grouping calls after the rule loop. Its keys are the union of
            // dimensions found in the count, amount and tax amount rows.
            Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);


            Map<String, List<DynamicObject>> countDetailMap = new HashMap<>(16);
            Map<String, List<DynamicObject>> amountDetailMap = new HashMap<>(16);
            Map<String, List<DynamicObject>> taxAmountDetailMap = new HashMap<>(16);


            List<DynamicObject> countDetailTotalList = new ArrayList<>(10);
            List<DynamicObject> amountDetaiTotallList = new ArrayList<>(10);
            List<DynamicObject> taxAmountDetailTotalList = new ArrayList<>(10);
            for (DynamicObject deductRule : value) {
                String vat_jxdk_bqdk_24 = deductRule.getDynamicObject("deducttype").getString("number");
                // Rules of type VAT_JXDK_BQDK_24 skip the count and amount fetches. They
                // contribute only tax amount rows, so their count and amount totals come only from
                // other rules in the same group.
                if(!"VAT_JXDK_BQDK_24".equals(vat_jxdk_bqdk_24)){
                    // The count fetch reads the rule's entryentity11 settings with entry suffix
                    // "11". The amount fetch that follows uses entryentity with an empty suffix.
                    YbnsrNewRuleSettingTask settingTask = new YbnsrNewRuleSettingTask(
                            new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), deductRule, model, deductRule.getDynamicObjectCollection("entryentity11"), uuid,
                            model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL), null, "11", "count", dateList);
                    // Each task is submitted and its futures are converted to detail rows by
                    // getFutureList before the next task is created.
                    List<Future<Object>> countFutureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
                    List<DynamicObject> countDetailList = getFutureList(countFutureList);
                    countDetailTotalList.addAll(countDetailList);

                    YbnsrNewRuleSettingTask amountTask = new YbnsrNewRuleSettingTask(
                            new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), deductRule, model, deductRule.getDynamicObjectCollection("entryentity"), uuid,
                            model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL), null, "", "amount", dateList);
                    List<Future<Object>> amountTaskFutureList = ThreadPoolsService.getInstance().submitReturnFuture(amountTask);
                    List<DynamicObject> amountDetailList = getFutureList(amountTaskFutureList);
                    amountDetaiTotallList.addAll(amountDetailList);

                }
                // 分录1 可抵扣金额去查询taxamount
                YbnsrNewRuleSettingTask taxAmountTask = new YbnsrNewRuleSettingTask(

                        new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), deductRule, model, deductRule.getDynamicObjectCollection("entryentity1"), uuid,
                        model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL), null, "1", "taxamount", dateList);
                List<Future<Object>> taxAmountTaskFutureList = ThreadPoolsService.getInstance().submitReturnFuture(taxAmountTask);
                List<DynamicObject> taxAmountDetailList = getFutureList(taxAmountTaskFutureList);
                taxAmountDetailTotalList.addAll(taxAmountDetailList);

            }
            // All fetched detail rows go to the caller's detail list before grouping, whatever
            // dimension they fall in.
            detailList.addAll(countDetailTotalList);
            detailList.addAll(amountDetaiTotallList);
            detailList.addAll(taxAmountDetailTotalList);

            countDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(countDetailTotalList, dimensionMap,groupByFunction);
            amountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(amountDetaiTotallList, dimensionMap,groupByFunction);
            taxAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(taxAmountDetailTotalList, dimensionMap,groupByFunction);


            // Produces dates × dimensions summaries for this group. For example, 3 period dates
            // and 2 dimension keys give 6 summary rows.
            for (String date : dateList) {

                Map<String, String> dimensionInfoMap = new HashMap<>(8);
                for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                    //清空内容
                    dimensionInfoMap.clear();
                    //生成 YbnsrNewRuleSettingUtils 查询需要
                    String summaryAndDetailRelationSerialno = UUID.randomUUID();
                    // All three lookups sum the "amount" field of their grouped rows for this
                    // dimension entry and date.
                    BigDecimal count = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, countDetailMap
                            , entry, "amount", dimensionInfoMap, draftmainid,"skssqq",date);

                    BigDecimal amount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, amountDetailMap
                            , entry, "amount", dimensionInfoMap, draftmainid,"skssqq",date);

                    BigDecimal taxAmount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, taxAmountDetailMap
                            , entry, "amount", dimensionInfoMap, draftmainid,"skssqq",date);

                    DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                    // The name and deduct type id come from the group's first rule. groupingBy
                    // never creates an empty group, so get(0) always has a value. The count is
                    // passed as a long, so any fraction is dropped.
                    deductionSummary = deductEngineService.buildSummaryObject(model, value.get(0).getString("name"),
                            value.get(0).getDynamicObject("deducttype").getString("id"),
                            summaryAndDetailRelationSerialno, deductionSummary, count.longValue(), amount, taxAmount, date, draftEditArr ,dimensionInfoMap);
                    deductionSummaryList.add(deductionSummary);

                }
            }
        }

        // The model receives the list as built here, before the taxperiod filter and sort that
        // both callers apply to their own copy.
        model.getDraftMetaDataDTO().getDeduction().setDynamicRowList(deductionSummaryList);
        DraftEngineEnum.YBNSR.deleteDeduction(model);

    }


    /**
     * Runs the same fetch and taxperiod filter and sort as execute. The sorted summaries are not
     * submitted for saving. They are merged into the DTO's rule fetch map under the deduction key,
     * and the account metadata's column names are added under the same key.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception{
        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();

        Map<String,List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String,List<String>> collnameMap = new HashMap<>(16);
        executeRuleFetch(model, deductionSummaryList, inputPTServicesList, detailList);

        //按taxperiod排序
        deductionSummaryList = deductionSummaryList.stream()
                //根据税款属期起，不为null过滤
                .filter(s->StringUtils.isNotBlank(s.getString("taxperiod")))
                .sorted(Comparator.comparing(s->s.getString("taxperiod")))
                .collect(Collectors.toList());
        ruleFetchMap.put(DraftDynamicRowDTO.DEDUCTION_DYNAMIC_ROW_LIST_KEY,deductionSummaryList);
        collnameMap.put(DraftDynamicRowDTO.DEDUCTION_DYNAMIC_ROW_LIST_KEY,draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getDeduction().getAccountMetaDataName()));
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        // Only the service and detail lists are submitted here. The summaries reach the caller
        // through the DTO.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
    }


}
