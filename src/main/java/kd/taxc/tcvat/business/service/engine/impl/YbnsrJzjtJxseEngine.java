/*
 * Builds the summary and detail rows for the 即征即退进项税额 section of a VAT draft. The entry point is
 * execute or dynamicRowListFetch, and both go through calcData. calcData loads the JZJTSE rules
 * and runs one setting task per rule in the shared thread pool to get detail rows. It groups those
 * rows by dimension and calls buildAccountSummary once per period and dimension key, which applies
 * saved draft edits and the tax calculation. Detail rows are saved asynchronously. Summaries are
 * either saved by executeRuleFetch or handed to a DraftDynamicRowDTO.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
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
 * @description: 即征即退进项税额
 **/
public class YbnsrJzjtJxseEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbnsrJzjtJxseEngine.class);

    /**
     * Stateless helpers kept per engine instance; engineService supplies the income split and the
     * final tax calculation.
     */
    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();

    private DimensionServiceHelper dimensionServiceHelper =  new DimensionServiceHelper();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行即征即退进项税额引擎");
        TcvatEngineModel model = getEngineModel();
        executeRuleFetch(model);
        return null;
    }

    /**
     * Drops summaries with a blank taxperiod and sorts the rest by period text before saving.
     * Periods order by time only when they share one fixed-width format.
     */
    public void executeRuleFetch(TcvatEngineModel model) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        calcData(model, summaryList, detailList);
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod")))
                .sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());
        // The save runs on the pool and no handle is kept, so this method returns before the rows
        // are stored.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
    }

    /**
     * Fills the two caller-supplied lists: detailList gets every rule's detail rows, and
     * summaryList gets one row per period per dimension key per rule. The model keeps summaryList
     * as built here, before the callers filter it.
     */
    public void calcData(TcvatEngineModel model, List<DynamicObject> summaryList, List<DynamicObject> detailList) throws Exception {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        // Saved edits default to the FINAL data status and to an empty draft number when the
        // custom map lacks them.
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String) model.getCustom().getOrDefault("draftnumber", ""),
                (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
        DraftMetaDataInfo deductionMetaData = draftMetaDataDTO.getJzjtjxse();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        Long orgid = Long.parseLong(model.getOrgId());
        Long draftmainid = (Long) model.getCustom().getOrDefault("draftid", 0L);
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);
        // The rule query uses the taxpayer type with "zzs" removed, plus the draft purpose. Shared
        // and org-specific rules come back together under the JZJTSE key.
        List<DynamicObject> ruleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.JZJTSE, taxPayerType.replace("zzs",""), rulePurpose).get(RuleTypeEnum.JZJTSE);
        // Each period in this list gets its own summary rows for every rule and dimension.
        List<String> dateList = TaxDeclarationService.getRealQuarter(rulePurpose, model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // 获取收入账上面的即征即退主营业务收入金额
        List<DynamicObject> incomeAccountCollection = model.getDraftMetaDataDTO().getIncome().getDynamicRowList();

        // 系统参数 即征即退进项税额计算方式 是否按实际含税销售额计算
        Object jzjttscl = SystemParamUtil.getAppParameter("tcvat","jzjttscl",orgid);
        // A missing parameter counts as false. A non-null value is cast to boolean directly.
        boolean jzjttsclB = jzjttscl != null && (boolean)jzjttscl;
        // This scale is passed to the income calculation, which derives the split rate stored on
        // "wfhf" summaries.
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);

        Object deadLine = model.getCustom().get("deadLine");
        // 即征即退主营业务收入
        Map<String, BigDecimal> resultMap = engineService.getIncomePeriodAmount(incomeAccountCollection, jzjttsclB, splitRateScale, dateList);
        // The three income figures are computed once and shared by every rule and period. A
        // missing key yields null here.
        BigDecimal jzjtSellAmount = resultMap.get("jzjtSellAmount");
        BigDecimal totalSellAmount = resultMap.get("totalSellAmount");
        BigDecimal splitRate = resultMap.get("splitRate");

        for (DynamicObject rule : ruleList) {
            // Created fresh for each rule and filled by the grouping call below. Its entries drive
            // the inner loop, so an empty map produces no summaries for this rule.
            Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
            String uuid = UUID.randomUUID();
            String jzjtlx = rule.getString("jzjtlx");
            String entryentity = "entryentity";
            String suffix = "";
			// Rules of type "wfhf" read their settings from the second entry collection and pass
			// suffix "1" to the task. Every other type uses "entryentity" with no suffix.
			if ("wfhf".equals(jzjtlx)) {
				entryentity = "entryentity1";
				suffix = "1";
			}
            YbnsrNewRuleSettingTask settingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule,
					model, rule.getDynamicObjectCollection(entryentity), uuid, model.getDraftMetaDataDTO().getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL),
					null,suffix,null,dateList);
            // The task runs on the shared pool, and getFutureList turns its future results into
            // detail rows.
            List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
            List<DynamicObject> draftDetailList = getFutureList(futureList);
            detailList.addAll(draftDetailList);
            // Detail rows are grouped into lists keyed by dimension, while the same call records
            // the dimension keys in dimensionMap.
            Map<String, List<DynamicObject>> salesAmountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(draftDetailList, dimensionMap, groupByFunction);
            for (String date : dateList) {
                // 存储填报维度信息
                Map<String, String> dimensionInfoMap = new HashMap<>(8);
                for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                    // One map is reused for every entry. Clearing it here stops values from the
                    // previous dimension from leaking into this summary, which is safe because
                    // buildAccountSummary copies them out before the next pass.
                    dimensionInfoMap.clear();
                    // The same serial is given to the amount lookup and becomes the summary's
                    // serialno, which ties this summary to the detail rows behind its amount.
                    String summaryAndDetailRelationSerialno = UUID.randomUUID();
                    // 获取进项税额
                    BigDecimal amount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, salesAmountDetailMap, entry, "amount", dimensionInfoMap, draftmainid, "skssqq", date);
                    DynamicObject summary = buildAccountSummary(model, draftEditArr, deductionMetaData, orgid, deadLine, jzjtSellAmount, totalSellAmount, splitRate, date, rule, summaryAndDetailRelationSerialno, jzjtlx, amount, dimensionInfoMap);
                    // Only summary entities that declare sbbid get the draft id, which defaults to
                    // 0.
                    if (summary.containsProperty("sbbid")) {
                        summary.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));
                    }
                    summaryList.add(summary);
                }
            }
        }
        // The summaries are published on the model before the old rows are deleted and the new
        // details are saved.
        model.getDraftMetaDataDTO().getJzjtjxse().setDynamicRowList(summaryList);
        // 清除即征即退进项税额
        DraftEngineEnum.YBNSR.deleteJzjtJxse(model);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
    }

    /**
     * Creates one unsaved summary of the account entity. For "wfhf" rules it also stores the
     * shared sell amounts and split rate. Stored edits whose rowcode starts with this row's unique
     * prefix are then applied, and the tax is computed from the resulting input tax.
     */
    public DynamicObject buildAccountSummary(TcvatEngineModel model, DynamicObject[] draftEditArr, DraftMetaDataInfo deductionMetaData,
                                             Long orgid, Object deadLine, BigDecimal jzjtSellAmount, BigDecimal totalSellAmount,
                                             BigDecimal splitRate, String date, DynamicObject rule, String uuid, String jzjtlx,
                                             BigDecimal inputTax, Map<String, String> dimensionInfoMap) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()).getName());
        summary.set("taxperiod", date);
        summary.set("org", orgid);
        summary.set("serialno", uuid);
        summary.set("ruleid", rule.get("id"));
        summary.set("bizname", rule.getString("name"));
        summary.set("deadline", deadLine);
        summary.set("jzjtlx", jzjtlx);
        summary.set("inputtax", inputTax);
        if ("wfhf".equals(jzjtlx)) {
            summary.set("jzjtamount", jzjtSellAmount);
            summary.set("amountsum", totalSellAmount);
            summary.set("splitrate", splitRate);
        }
        // Dimension values missing from the map fall back to "0", and the same defaults go into
        // the unique key prefix. Rows without a dimension therefore still match edits saved under
        // "0".
        summary.set("accountorg", Long.valueOf(dimensionInfoMap.getOrDefault("accountorg", "0")));
        summary.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension", "0"));
        summary.set("taxplan", dimensionInfoMap.getOrDefault("taxplan", "0"));
        List<DynamicObject> editList = new ArrayList<>(10);
        // The prefix is built from draft number, org, period, account org, business dimension and
        // rule id. An edit matches only when all six agree.
        String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) model.getCustom().getOrDefault("draftnumber", ""),
                String.valueOf(orgid), date, dimensionInfoMap.getOrDefault("accountorg", "0"), dimensionInfoMap.getOrDefault("bizdimension", "0"), rule.getString("id"));
        // With no saved edits, editList stays empty and the edit steps below receive an empty
        // list.
        if (draftEditArr.length > 0) {
            editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
        }
        // The edit amounts are taken from the matched edits before the summary is changed. They
        // are then used to update the edits' origin amounts and to add the edit amounts onto the
        // summary.
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
        DraftEditService.addEditAmount(summary, rowEditAmountMap);
        // The input tax is read back from the summary so that any edit amount added to it is
        // included in the tax calculation.
        inputTax = summary.getBigDecimal("inputtax");
        engineService.calcJzjtjxTax(summary, inputTax);
        return summary;
    }

    /**
     * Runs the same calculation but hands the sorted summaries and their column names to the DTO
     * under the JZJT key, instead of saving summaries. calcData still saves the detail rows.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        calcData(model, summaryList, detailList);
        summaryList = summaryList.stream().filter(s -> StringUtils.isNotBlank(s.getString("taxperiod")))
                .sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());
        ruleFetchMap.put(DraftDynamicRowDTO.JZJT_DYNAMIC_ROW_LIST_KEY, summaryList);
        collnameMap.put(DraftDynamicRowDTO.JZJT_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getJzjtjxse().getAccountMetaDataName()));
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
    }
}
