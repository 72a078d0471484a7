/*
 * Runs a rule-driven fetch for the perpre draft. For each sorted PERPRE rule of the organisation
 * it submits a YbnsrNewRuleSettingTask to the shared thread pool, collects the detail rows it
 * returns, and groups them by dimension. It then builds one account summary per tax period and
 * dimension key, adjusting each summary by earlier draft edits matched through a unique key
 * prefix. executeRuleFetch appends to two lists owned by the caller and saves the detail rows in
 * the background. execute then saves the sorted summaries, while dynamicRowListFetch hands them to
 * a DraftDynamicRowDTO instead.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.YbnsrNewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * An engine task whose execute result is always null; all of its output goes to the save tasks and
 * to the model's perpre metadata.
 */
public class PerpreEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(PerpreEngine.class);

    private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行独立分次预缴引擎");
        long start = System.currentTimeMillis();
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        TcvatEngineModel model = getEngineModel();

        executeRuleFetch(model, summaryList, summaryAccountingList);

        // Summaries with a blank taxperiod are dropped, and the rest are ordered by comparing the
        // period strings lexically, so this matches date order only when every period uses one
        // fixed-width format.
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod")))
                .sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());
        // 保存
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        logger.info("结束执行独立分次预缴引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Appends to both lists and never clears them. The custom map must hold taxPayerType, or the
     * replace call throws a NullPointerException.
     */
    private void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList) throws Exception {
        DraftMetaDataInfo perpreDraftMetaData = model.getDraftMetaDataDTO().getPerpre();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // 去掉纳税人类型中的zzs
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");
        String deadLine = (String) model.getCustom().get("deadLine");
        // When draftid is absent this defaults to 0L; a value that is not a Long throws a
        // ClassCastException on the cast.
        Long draftmainid = (Long) model.getCustom().getOrDefault("draftid",0L);

        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())),
                RuleTypeEnum.PERPRE, taxpayertype, rulePurpose).get(RuleTypeEnum.PERPRE);
        List<DynamicObject> sortedRules = RuleUtils.sortPerpreRules(rules);
        //取规则的维度
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);
        // With no rules, no task runs and no detail save is submitted, but the perpre row list is
        // still set and the delete below still runs.
        if (CollectionUtils.isNotEmpty(sortedRules)) {
            // Each rule yields at most dateList.size() times the number of dimension keys
            // summaries; for example, 3 periods and 2 keys give 6 summaries per rule.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // Draft edits are loaded once for all rules, with draftnumber defaulting to "" and
            // datastatus defaulting to FINAL.
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String) model.getCustom().getOrDefault("draftnumber",""),(String)model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));

            for (DynamicObject rule : sortedRules) {
                //每条规则的维度集合
                Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
                // A fresh serial number is made for each rule and passed to that rule's task.
                String serialno = UUID.randomUUID();
                //规则取数
                YbnsrNewRuleSettingTask ruleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap(), new ConcurrentHashMap(), rule,
                        model, rule.getDynamicObjectCollection("entryentity"),
                        serialno, perpreDraftMetaData.getDetailMetaDataNameMap()
                        .get(DraftConstant.YBNSR_PERPRE_DETAIL), null,
                        "","currentamount", dateList);
                // The rule's detail rows are gathered from the futures before grouping, so every
                // summary for this rule is built from complete results.
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                List<DynamicObject> accountingList = getFutureList(futures);
                summaryAccountingList.addAll(accountingList);
                //按规则的维度集合分组
                Map<String, List<DynamicObject>> salesAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList, dimensionMap, groupByFunction);
                for (String date : dateList) {
                    // Cleared before each dimension entry so one key's accountorg, bizdimension or
                    // taxplan does not carry into the next. buildAccountSummary copies the values
                    // out at once, which lets this map be reused.
                    Map<String,String> dimensionInfoMap=new HashMap<>(8);
                    for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                        //每条规则的每个税期每个维度的汇总  序列号

                        dimensionInfoMap.clear();
                        // A new serial number for each period and dimension pair. It is passed to
                        // the amount lookup and also becomes the summary's serialno.
                        String summaryAndDetailRelationSerialno = UUID.randomUUID();
                        BigDecimal accountingamount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, salesAmountDetailMap,
                                entry, "amount", dimensionInfoMap,draftmainid,"skssqq", date);
                        DynamicObject summary =buildAccountSummary(model, deadLine, draftEditArr, date, rule, summaryAndDetailRelationSerialno, perpreDraftMetaData, accountingamount, dimensionInfoMap);
                        summaryList.add(summary);
                    }
                }
            }
            // Detail rows from all rules go out in one save task, submitted after the rule loop
            // ends.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        }
        // The summaries are attached to the perpre metadata before the delete call below runs.
        model.getDraftMetaDataDTO().getPerpre().setDynamicRowList(summaryList);
        //清空预缴数据
        DraftEngineEnum.YBNSR.deletePerpre(model);
    }

    private DynamicObject buildAccountSummary(TcvatEngineModel model, String deadLine, DynamicObject[] draftEditArr, String date, DynamicObject rule, String serialno, DraftMetaDataInfo perpreDraftMetaData, BigDecimal accountingamount, Map<String, String> dimensionInfoMap) {
        // The summary's entity type comes from the account metadata name, not from the detail
        // metadata used by the task.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(perpreDraftMetaData.getAccountMetaDataName());
        DynamicObject summary = new DynamicObject(entityType);
        // sbbid is set only when the entity has that property, and defaults to 0L when no draftid
        // is present.
        if(summary.containsProperty("sbbid")){
            summary.set("sbbid",model.getCustom().getOrDefault("draftid",0L));
        }
        summary.set("ruleid", rule.getLong("id"));
        summary.set("serialno", serialno);
        summary.set("org", model.getOrgId());
        summary.set("bizname", rule.get("name"));
        summary.set("perpreproject", rule.get("perpreproduct"));
        summary.set("taxperiod",date);
        summary.set("deadline", deadLine);
        summary.set("currentamount", accountingamount);
        // Missing dimension values default to "0". accountorg is parsed as a Long, so a value that
        // is not numeric throws a NumberFormatException.
        summary.set("accountorg",Long.valueOf(dimensionInfoMap.getOrDefault("accountorg","0")));
        summary.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension","0"));
        summary.set("taxplan", dimensionInfoMap.getOrDefault("taxplan","0"));
        List<DynamicObject> editList = new ArrayList<>(10);
        // The prefix is built from draft number, org, period, accountorg, bizdimension and rule
        // id. taxplan is not part of it, so summaries that differ only in taxplan match the same
        // edits.
        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String)model.getCustom().getOrDefault("draftnumber",""),
                model.getOrgId(), date,dimensionInfoMap.getOrDefault("accountorg","0"),dimensionInfoMap.getOrDefault("bizdimension","0"),rule.getString("id"));

        // With no edits, editList stays empty and the three edit calls below still run on that
        // empty input.
        if(draftEditArr.length > 0){
            editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
        }
        // The three edit calls run in this order on the same editList and amount map, after
        // currentamount has already been set.
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
        DraftEditService.addEditAmount(summary, rowEditAmountMap);
        return summary;
    }

    /**
     * Runs the same fetch as execute, but hands the sorted summaries to the DTO under the prepay
     * key. Only the detail rows are saved, by executeRuleFetch.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>(10);
        // These are filled locally and then merged with putAll, so any entry the DTO already holds
        // under the prepay key is replaced.
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);

        executeRuleFetch(model, summaryList, summaryAccountingList);

        // The same period filter and lexical sort as in execute.
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod")))
                .sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());

        ruleFetchMap.put(DraftDynamicRowDTO.PREPAY_DYNAMIC_ROW_LIST_KEY, summaryList);
        // The column names come from the perpre account metadata, the same entity type that
        // buildAccountSummary uses for each summary.
        collnameMap.put(DraftDynamicRowDTO.PREPAY_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getPerpre().getAccountMetaDataName()));
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
    }
}
