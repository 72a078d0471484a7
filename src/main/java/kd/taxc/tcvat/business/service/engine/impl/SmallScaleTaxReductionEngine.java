/*
 * Builds the small-scale tax-reduction ledger for one engine run. It picks the periods to process:
 * every month of the real quarter when the payer type is zzsxgmnsr, otherwise the single
 * taxperiod. It then loads the org's REDUCE rules. For each period before taxenddate and each
 * rule, a SmallScaleRuleSettingTask produces detail rows, and one summary row is built that keeps
 * amounts users had edited on the previously saved draft, matched by ruleid. Afterwards the old
 * reductions are deleted, detail, summary and grouped rows are submitted for saving, and draft ids
 * are re-linked; with no rules only the deletion runs.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.SmallScaleRuleSettingTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 小规模纳税人自动取数
 */
public class SmallScaleTaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static final Log logger = LogFactory.getLog(SmallScaleTaxReductionEngine.class);


    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行减免税台账引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");

        // 小规模纳税人按实际季度取数，其他类型按单期取数
        List<String> dateList = new ArrayList<>();
        // The check is exact string equality, so any other payer type, including a missing one, is
        // processed for taxperiod alone.
        if ("zzsxgmnsr".equals(model.getCustom().get("taxPayerType"))) {
            // 小规模：取申报期内的全部月份
            dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        } else {
            // 其他类型，单期处理
            dateList.add(model.getCustom().get("taxperiod").toString());
        }

        // 规则初始化
        List<DynamicObject> rules = (List) RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.REDUCE, ((String) model.getCustom().get("taxPayerType")).replace("zzs", ""), rulePurpose).get(RuleTypeEnum.REDUCE);

        // Collects detail rows across every period and rule, so one save task covers them all.
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        if (rules != null && rules.size() > 0) {
            List<DynamicObject> summaryList = new ArrayList<>(rules.size());
            List<DynamicObject> groupSummaryDataList = new ArrayList<>(rules.size());
            //获取已保存的减免税草稿分录行
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getTaxReduction());
            // The saved draft rows and their edit records are loaded once, before the loop, and
            // shared by every summary match and by the id re-link at the end.
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            // When taxenddate is absent this is null and no period is skipped.
            Date taxEndDate = DateUtils.stringToDate2((String) model.getCustom().get("taxenddate"));
            for (String taxperiod : dateList) {
                // Periods are treated as year-month strings, which become the first day of that
                // month here.
                Date currentDate = DateUtils.stringToDate2(taxperiod + "-01");
                // The comparison is strict, so a period whose first day equals taxEndDate is
                // skipped as well.
                if (null != taxEndDate && !currentDate.before(taxEndDate)) {
                    continue;
                }
                for (DynamicObject rule : rules) {
                    // Rules whose deduction type id equals this constant produce no detail or
                    // summary rows.
                    if (rule.getLong("deductiontype.id") == 790468283538082818L) {
                        continue;
                    }
                    // The same serial number goes to the task and to setCommon, tying the summary
                    // row to its detail rows; it is regenerated per rule per period.
                    String serialno = UUID.randomUUID();

                    SmallScaleRuleSettingTask ruleSettingTask = new SmallScaleRuleSettingTask(
                            rule/* 规则*/,
                            model,
                            rule.getDynamicObjectCollection("entryentity"),
                            serialno,
                            taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"),
                            null,
                            taxperiod);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // The results are gathered right after submitting, so each summary is built
                    // from its own rule's detail rows.
                    List<DynamicObject> accountingList = getFutureList(futures);

                    summaryAccountingList.addAll(accountingList);

                    DynamicObject summary = ReductionUtils.setCommon(model, accountingList, rule, serialno, taxReductionMetaData);
                    summary.set("taxperiod", taxperiod);
                    // Edit records are matched to this summary through the ruleid field.
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // 保留重新取数前的变更金额
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);

                    // Origin amounts on the edit records must be updated before addEditAmount
                    // applies the kept edit amounts to the new summary.
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

                    DraftEditService.addEditAmount(summary, rowEditAmountMap);

                    summaryList.add(summary);
                }
            }

            //分组求和
            groupSummaryDataList.addAll(ReductionUtils.groupSummaryData("zzsxgmnsr", model, summaryList));
            // Deletion happens only after all new rows are built, and before the save tasks are
            // submitted to the thread pool.
            DraftEngineEnum.XGMNSR.deleteTaxReduce(model);
            // 存明细台账
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            // 存汇总台账
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            // 存结构分组后的台账
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
            // 重新关联草稿数据id，尽可能保留原有变更数据
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            // Even with no rules, old reductions are removed so no stale rows remain.
            DraftEngineEnum.XGMNSR.deleteTaxReduce(model);
        }
        logger.info("结束执行减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
