/*
 * Builds the group VAT summary income draft rows for one taxpayer and its sub-organisations. It
 * loads the income confirmation plan and indexes the previous drafts and their user edits, then
 * deletes the old income drafts. For each distinct sub-organisation and month it submits one
 * IncomeRuleFetchTask per plan row that is in the summary filing, and waits for that batch. All
 * tasks receive the same concurrent maps of used invoice items and duplicate entries. The
 * collected rows are then saved together with a grouped roll-up, and the earlier edits are
 * relinked to the new drafts.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.helper.TaxcThreadPoolHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.IncomeRuleFetchTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class YbhzIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzIncomeEngine.class);
    //超时时间（秒）
    private int timeOut = 900;

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总收入引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo income = draftMetaDataDTO.getIncome();
        //获取账目名称(收入确认方案/取数规则)
        String incomeSummary = income.getAccountMetaDataName();
        //获取明细账目名称(收入明细/取数规则)
        Map<String, String> incomeSummaryDetailMap = income.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String deadLine = (String) model.getCustom().get("deadLine");
        String orgId = model.getOrgId();
        //获取收入方案
        DynamicObject dynamicObject = TcvatDraftService.loadPolicyConfirm(draftMetaDataDTO.getDraftPurpose(), draftMetaDataDTO.getTaxPayerType(), draftMetaDataDTO.getTemplateType(), orgId, model.getStartDate(), model.getEndDate());
        // Returning here happens before the delete below, so the old income drafts remain when no
        // plan matches.
        if (dynamicObject == null) {
            return null;
        }

        DynamicObjectCollection list = dynamicObject.getDynamicObjectCollection("entryentity");

        //汇总方案子表
        DynamicObjectCollection hzPlanCollection = dynamicObject.getDynamicObjectCollection("hzentryentity");
        // Maps an assigned org id (as a string) to its level name; if an org appears twice, the
        // merge function keeps the first row instead of letting toMap throw on the duplicate key.
        Map<String, String> orgToLeveMap = hzPlanCollection.stream().collect(Collectors.toMap(
                hz -> hz.getDynamicObject("assignorg").getString("id"),
                hz -> hz.getString("levelname"),
                (existing, replacement) -> existing));
        //获取所有子公司
        List<Long> orglist = JSON.parseArray(model.getCustom().get("orglist").toString(), Long.class);
        // Removing duplicate ids stops an org listed twice from producing a second set of summary
        // rows.
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        //全局使用过的发票map，控制公司间发票只能使用一次
        Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>();
        Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>();
        // 存放重复录入ItemsDto的集合
        Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>();
        //已经存在的草稿数据
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getIncome());
        //明细流水和组织的map
        Map<String, Long> oldDetailSerialnoMap = DraftEditService.getDetailSerialnoMap(oldDraftList);
        //已经存在的明细
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        //返回签报日期区间的所有月份
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // 旧草稿索引：明细组织#子组织#规则#开始日期#结束日期 -> 旧草稿
        Map<String, DynamicObject> oldDraftIndexMap = new HashMap<>();
        // Old drafts are indexed by detail org, sub-org, rule and start/end epoch millis, for
        // example "100#200#5#<startMs>#<endMs>". Rows with no detail org for their serial number,
        // or with no rule or dates, cannot be matched and are left out.
        if (oldDraftList != null) {
            for (DynamicObject od : oldDraftList) {
                Long detailOrg = oldDetailSerialnoMap.get(od.getString("serialno"));
                if (detailOrg == null) {
                    continue;
                }
                Object ruleId = od.get("ruleid");
                Date odStart = od.getDate("startdate");
                Date odEnd = od.getDate("enddate");
                if (ruleId == null || odStart == null || odEnd == null) {
                    continue;
                }
                String key = detailOrg + "#" + od.getString("suborg") + "#" + ruleId + "#" + odStart.getTime() + "#" + odEnd.getTime();
                oldDraftIndexMap.put(key, od);
            }
        }
        // Groups the existing edit records by the draft they belong to, so a task that matches an
        // old draft through the index can find that draft's edits.
        Map<Long, List<DynamicObject>> editByDraftIdMap = Arrays.stream(draftEditArr)
                .collect(Collectors.groupingBy(draftEdit -> draftEdit.getLong("draftid")));
        //删除旧的草稿数据
        DraftEngineEnum.YBHZ.deleteIncome(model);
        // Month bounds are computed once and reused for every sub-org: the first day of the month
        // and the truncated last day.
        Map<String, Date[]> dateBoundaryMap = new HashMap<>(3);
        //期间月份
        for (String date : dateList) {
            dateBoundaryMap.put(date,new Date[] { DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM")),
                    DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM")))});
        }
        List<DynamicObject> summaryList = new ArrayList<>();
        //遍历子公司
        for (Long suborgid : orglist) {
            //该公司收入取数规则
            List<DynamicObject> incomeRuleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.INCOME, "ybnsr", rulePurpose).get(RuleTypeEnum.INCOME);
            //日期循环
            for (String date : dateList) {
                Date firstDayOfMonth = dateBoundaryMap.get(date)[0];
                Date lastDayOfMonth = dateBoundaryMap.get(date)[1];
                // Futures are collected for one sub-org and month and drained before the next
                // month starts, so only one such batch is queued at a time.
                List<Future<List<DynamicObject>>> ruleFutures = new ArrayList<>(50);
                for (DynamicObject confirmRule : list) {
                    // Only plan rows that belong to the current sub-org are used.
                    if (suborgid.equals(confirmRule.getDynamicObject("suborg").getLong("id"))) {
                        //只处理纳入汇总申报的行
                        if (confirmRule.getBoolean("nrhzsb")) {
                            DynamicObject rule = IncomeUtils.getIncomeRule(confirmRule.getLong("ruleid"), incomeRuleList);
                            // A plan row whose rule id is not among this org's shared or own
                            // income rules is skipped silently.
                            if (rule == null) {
                                continue;
                            }
                            IncomeRuleFetchTask call = new IncomeRuleFetchTask(suborgid,
                                    rule, confirmRule, model,
                                    orgId, deadLine, date, firstDayOfMonth, lastDayOfMonth, orgToLeveMap, incomeSummary, incomeSummaryDetailMap,
                                    allInvoiceItemIdBeUsedByIncomeRuleXseMap, allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, oldDraftIndexMap, editByDraftIdMap, getCtx());
                            Future<List<DynamicObject>> ruleFuture = TaxcThreadPoolHelper.submit(call,
                                    ThreadPoolEnum.TAXC_TCVAT_ENGINE_DISPATCH_TASK, getCtx(), OperationContext.get());
                            ruleFutures.add(ruleFuture);
                        }
                    }
                }
                for (Future<List<DynamicObject>> ruleFuture : ruleFutures) {
                    // Results are read in submission order. A null result adds nothing, and a
                    // failed task rethrows from get, which aborts the engine.
                    List<DynamicObject> result = ruleFuture.get(timeOut, TimeUnit.SECONDS);
                    if (result == null) {
                        continue;
                    }
                    summaryList.addAll(result);
                }
                ruleFutures.clear();
            }
        }

        // Duplicate invoice entries are reported to the model only after every task has finished
        // writing to the shared map.
        model.addErrorMap(repeatInvoiceDataMap);
        repeatInvoiceDataMap.clear();
        // Merges the tax-amount invoice ids into the sales-amount map, so the entry ids set on the
        // model cover both kinds of usage.
        allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
        allInvoiceItemIdBeUsedByIncomeRuleSeMap.clear();
        model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());
        //先保存总账，获取总账数据
        Future<List<Future<Object>>> summarySaveFuture = ThreadPoolsService.getInstance().submitReturnFutureList(new PartitionSaveTask(summaryList), ThreadPoolEnum.DEAFAULT, ThreadPoolEnum.DEAFAULT);
        List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData(Long.valueOf(model.getOrgId()), model, summaryList);
        //分组汇总当前纳税人及下级公司的申报数据后保存
        Future<List<Future<Object>>> groupSummarySaveFuture = ThreadPoolsService.getInstance().submitReturnFutureList(new PartitionSaveTask(groupSummaryDataList), ThreadPoolEnum.DEAFAULT, ThreadPoolEnum.DEAFAULT);
        // Waits for the summary rows to be stored before the new drafts are relinked to the old
        // edits. The group save is awaited last.
        getFutureList(summarySaveFuture);
        DraftEditService.updateNewYbhzIncomeDraftId(summaryList, oldDraftList, oldDetailSerialnoMap, draftEditArr, "ruleid");
        model.getDraftMetaDataDTO().getIncome().setDynamicRowList(summaryList);
        getFutureList(groupSummarySaveFuture);
        long end = System.currentTimeMillis();
        logger.info("结束执行收入引擎，耗时：" + (end - start));
        // Output is passed through the model (error map, entry ids, dynamic row list), not through
        // the return value.
        return null;
    }
}
