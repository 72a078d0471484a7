/*
 * Rebuilds the input-tax roll-out (进项转出) summary draft rows for a summarized-declaration
 * organization and its branches. It first computes inputs shared by every rule. These are the
 * period's immediate-refund (即征即退) and total tax sums, the income rows, the per-branch refund
 * parameter, and the split scale and rate. It also indexes old drafts by branch, rule and month,
 * and edit records by draft id. For each month it submits one RollOutRuleFetchTask per branch and
 * date-valid rule, then waits for all of that month's results before moving on. The results give
 * summary rows plus refund edit records to add or remove. Old drafts are deleted only after every
 * month is collected. Then summaries are saved, stale refund edits are deleted, and edits are
 * repointed once the save has finished.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.helper.TaxcThreadPoolHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.EngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.RollOutRuleFetchTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 一般纳税人-汇总进项转出引擎Task
 */
public class YbhzRollOutEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzRollOutEngine.class);

    /**
     * Supplies getHzIncomePeriodAmount, which derives the sell amounts and split rate from the
     * income rows.
     */
    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();

    /**
     * Supplies the date-range predicate used to keep only the rules that apply to each month.
     */
    private kd.taxc.tcvat.business.service.engine.impl.service.EngineService rolloutEngineService = new EngineService();

    //支持最大 15分钟
    private static final int TIME_OUT = 15 * 60;

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        Long orgid = Long.parseLong(model.getOrgId());
        //获取一般的元数据维护
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        //获取一般的销售额元数据维护
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        DraftMetaDataInfo rollOut = draftMetaDataDTO.getRollOut();
        String summaryEntity = rollOut.getAccountMetaDataName();
        Map<String, String> detailMap = rollOut.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        // 月末
        Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
        Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
        QFilter skssqqzFilter = new QFilter("startdate", ">=", lastMonthFirstDay).and(new QFilter("startdate", "<=", lastMonthLastDay));

        String deadLine = (String) model.getCustom().get("deadLine");
        // Income rows count only when their deadline equals this run's deadline.
        QFilter deadlineFilter = new QFilter("deadline", "=", deadLine);
        //当前机构的多个申报组织
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        // A non-empty hzsbOrgList wins over orglist. The chosen value's text is parsed as a JSON
        // long array and then de-duplicated.
        if (!CollectionUtils.isEmpty((Collection) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist").toString();
        }
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        //获取声明申报表map
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        // 即征即退税额合计
        QFilter jzjtFilter = new QFilter("jzjt", "=", "1");
        // Tax sum over income rows flagged jzjt = 1. An empty query result falls back to zero.
        DynamicObjectCollection sumQueryResult = QueryServiceHelper.query(incomeSummary, "sum(taxamount) as taxamount", new QFilter[]{orgFilter, skssqqzFilter, jzjtFilter, deadlineFilter});
        BigDecimal jzjtSum = sumQueryResult.size() > 0 ? sumQueryResult.get(0).getBigDecimal(0) : new BigDecimal(0);
        // 税额合计
        DynamicObjectCollection sumQueryTotalResult = QueryServiceHelper.query(incomeSummary, "sum(taxamount) as taxamount", new QFilter[]{orgFilter, skssqqzFilter, deadlineFilter});
        BigDecimal totalSum = sumQueryTotalResult.size() > 0 ? sumQueryTotalResult.get(0).getBigDecimal(0) : new BigDecimal(0);

        // 历史底稿及修改记录
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getRollOut());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        // 查询销售额底稿数据
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount,jzjt,nrjzjtjs,suborg", new QFilter[]{orgFilter.and(skssqqzFilter), taxpayertypeFilter, deadlineFilter});

        // 即征即退参数，key：分支机构id，value：参数值
        Map<Long, Object> jzjttsclBatch = SystemParamUtil.getAppParameterBatch("tcvat", "jzjttscl", orglist);

        // The decimal scale comes from the head organization and is applied to split rates for
        // every branch.
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);

        // Any key missing from the result map is read as zero on the following lines.
        Map<String, BigDecimal> resultMap = engineService.getHzIncomePeriodAmount(incomeAccountCollection, jzjttsclBatch, splitRateScale);
        BigDecimal jzjtSellAmount = resultMap.getOrDefault("jzjtSellAmount", BigDecimal.ZERO);
        BigDecimal totalSellAmount = resultMap.getOrDefault("totalSellAmount", BigDecimal.ZERO);
        BigDecimal splitRate = resultMap.getOrDefault("splitRate", BigDecimal.ZERO);

        // Resolved once and shared by all tasks, which use it to create the summary rows.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);

        Map<String, DynamicObject> oldDraftIndexMap = new HashMap<>();
        for (DynamicObject draft : oldDraftList) {
            // The key joins branch, rule id and the start and end times in milliseconds, for
            // example "101_55_<startMs>_<endMs>". A task can then find the prior draft for its
            // exact branch, rule and month.
            String key =
                    draft.getString("suborg") + "_"
                            + draft.get("ruleid") + "_"
                            + draft.getDate("startdate").getTime() + "_"
                            + draft.getDate("enddate").getTime();
            oldDraftIndexMap.put(key, draft);
        }

        // Groups edit records by the draft they belong to, so a matched old draft leads straight
        // to its edits.
        Map<Long, List<DynamicObject>> editByDraftIdMap = new HashMap<>();
        for (DynamicObject edit : draftEditArr) {
            Long draftId = edit.getLong("draftid");
            editByDraftIdMap.computeIfAbsent(draftId, k -> new ArrayList<>()).add(edit);
        }

        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                model.getOrgId(),(String)model.getCustom().get("skssqq"),(String)model.getCustom().get("skssqz"));
        // 获取每个月的 firstDayOfMonth 和 lastDayOfMonth
        Map<String, Date[]> dateBoundaryMap = new HashMap<>(3);
        // First and last day are computed once per month and reused for every branch. The last day
        // is truncated by DateUtils.trunc.
        for (String date : dateList) {
            // 为日期添加起始日期和结束日期映射信息
            dateBoundaryMap.put(date, new Date[]{
                    DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM")),
                    DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM")))
            });
        }
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> addJzjtDraftEditList = new ArrayList<>();  // 批量新增的修改记录
        List<Long> delJzjtDraftEditList = new ArrayList<>();      // 批量删除的 editId

        List<Future<RollOutRuleFetchTask.RollOutRuleResult>> ruleFutures = new ArrayList<>();
        // The caller's request context is captured here and passed to the pool, so worker threads
        // run under the same context.
        RequestContext ctx = getCtx();
        // 分月
        for (String date : dateList) {
            Date firstDayOfMonth = dateBoundaryMap.get(date)[0];
            Date lastDayOfMonth = dateBoundaryMap.get(date)[1];
            for (Long suborgid : orglist) {
                // Rules are narrowed to those the predicate accepts for this month's boundaries on
                // rollouttype, then sorted.
                List<DynamicObject> rules = (List) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.ROLL_OUT, "ybnsr", rulePurpose).get(RuleTypeEnum.ROLL_OUT);
                rules = rules.stream()
                        .filter(rolloutEngineService.dateRangePredicate(firstDayOfMonth, lastDayOfMonth, "rollouttype"))
                        .collect(Collectors.toList());
                List<DynamicObject> sortedRules = RuleUtils.sortRolloutRules(rules);

                // A branch with no applicable rule this month contributes no task.
                if (sortedRules == null || sortedRules.isEmpty()) {
                    continue;
                }

                // 每条规则提交一个取数任务
                for (DynamicObject rule : sortedRules) {
                    // Each task gets everything it needs precomputed: period totals, split values,
                    // the old-draft index and the edit index. No shared query runs inside the
                    // loop.
                    RollOutRuleFetchTask task = new RollOutRuleFetchTask(suborgid, rule, entityType, model, deadLine, date, firstDayOfMonth, lastDayOfMonth, suborgDeclarationMap, detailMap, jzjtSum, totalSum, splitRateScale, jzjtSellAmount, totalSellAmount, splitRate, oldDraftIndexMap, editByDraftIdMap, ctx);
                    // Runs on the engine dispatch pool with both the request and operation
                    // contexts attached.
                    Future<RollOutRuleFetchTask.RollOutRuleResult> future = TaxcThreadPoolHelper.submit(task, ThreadPoolEnum.TAXC_TCVAT_ENGINE_DISPATCH_TASK, ctx, OperationContext.get());
                    ruleFutures.add(future);

                }
            }
            // 收集当月所有规则任务结果
            for (Future<RollOutRuleFetchTask.RollOutRuleResult> future : ruleFutures) {
                // 获取当月每个规则任务结果
                RollOutRuleFetchTask.RollOutRuleResult result = future.get(TIME_OUT, TimeUnit.SECONDS);
                // If any future exceeds TIME_OUT or fails, get throws out of execute before
                // anything is deleted, so the old drafts survive. A null result just adds nothing.
                if (result == null) {
                    continue;
                }
                summaryList.add(result.summary);
                addJzjtDraftEditList.addAll(result.addJzjtList);
                delJzjtDraftEditList.addAll(result.delJzjtList);
            }
            // 清空，准备提交下一个 date 月的任务
            ruleFutures.clear();
        }

        // 删除旧底稿后保存新数据
        DraftEngineEnum.YBHZ.deleteRollOut(model);

        // The summary save is started asynchronously, so the refund edit deletion below can
        // overlap with it.
        Future<List<Future<Object>>> summarySaveFuture = ThreadPoolsService.getInstance().submitReturnFutureList(new PartitionSaveTask(summaryList), ThreadPoolEnum.DEAFAULT, ThreadPoolEnum.DEAFAULT);

        // 批量删除之前的即征即退修改记录
        if (!CollectionUtils.isEmpty(delJzjtDraftEditList)) {
            // Removes by id the refund edit records that the tasks marked as obsolete.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DraftConstant.TCVAT_DRAFT_EDIT), delJzjtDraftEditList.toArray());
        }

        // 等待结果落库完成
        getFutureList(summarySaveFuture);
        // Runs only after getFutureList has waited for the summary save. Old edit records are then
        // pointed at the new summary rows, matched by ruleid.
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        // 更新新增的即征即退修改记录的草稿id
        if (!CollectionUtils.isEmpty(addJzjtDraftEditList)) {
            // Refund edit records newly created by the tasks are repointed the same way, so they
            // too reference the saved summaries.
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, addJzjtDraftEditList.toArray(new DynamicObject[0]), "ruleid");
        }
        long end = System.currentTimeMillis();
        logger.info("结束执行进项转出引擎，耗时：" + (end - start));
        // The engine's output is the persisted data, and the return value is always null.
        return null;
    }

}
