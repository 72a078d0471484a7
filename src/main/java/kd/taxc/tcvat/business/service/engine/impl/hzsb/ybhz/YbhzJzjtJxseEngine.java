/*
 * Builds jzjt input-tax draft rows, one per sub-organisation, month and JZJTSE rule. It first
 * reads the old drafts and their user edits, then deletes them. It resolves the org list from the
 * taxpayer type, and for "wfhf" rules it adds sales split figures taken from the income account.
 * Each rule's amount comes from a NewHzRuleSettingTask whose detail rows are summed. Prior user
 * edits are then reapplied and the tax is computed. Summary and detail rows are saved in parallel,
 * and the edits are relinked to the new drafts afterwards.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class YbhzJzjtJxseEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzJzjtJxseEngine.class);

    /**
     * Computes the income-based split figures and the final tax for each summary row. It is shared
     * by every row this instance builds.
     */
    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行即征即退进项税额引擎");
        TcvatEngineModel model = getEngineModel();
        // All work is done in calcData; execute returns null, and the output is saved to the
        // database.
        calcData(model);
        return null;
    }

    /**
     * Order matters: the old drafts and edits are read before they are deleted, so
     * matchDraftEditList can still apply them to the rebuilt rows.
     */
    public void calcData(TcvatEngineModel model) throws Exception {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo deductionMetaData = draftMetaDataDTO.getJzjtjxse();
        //汇总账
        List<DynamicObject> summaryList = new ArrayList<>();
        //明细账
        List<DynamicObject> detailList = new ArrayList<>();

        //已存在的汇总账数据
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, deductionMetaData);
        //已存在的汇总账明细交互
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        //清理老汇总账数据和交互数据
        DraftEngineEnum.YBHZ.deleteJzjtJxse(model);
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        Object taxPayerType = model.getCustom().get("taxPayerType");

        Long orgid = Long.valueOf(model.getOrgId());

        List<Long> orglist = new ArrayList<>();
        // The three group or head-office taxpayer types work over the distinct orgs in "orglist".
        // Any other type computes only for the taxpayer's own org.
        if ("zzsybnsr_ybhz".equals(taxPayerType) || "zzsybnsr_hz_zjg".equals(taxPayerType) || "zzsybnsr_yz_zjg".equals(taxPayerType)) {
            String orglistStr = model.getCustom().get("orglist").toString();
            orglist = JSON.parseArray(orglistStr, Long.class).stream().distinct().collect(Collectors.toList());
        } else {
            orglist.add(Long.valueOf(Long.parseLong(model.getOrgId())));
        }
        // This return, and the one for a missing plan, come after the old jzjt drafts were
        // deleted, so the period is left with no jzjt rows.
        if (orglist.isEmpty()) {
            return;
        }

        //获取收入方案
        DynamicObject dynamicObject = TcvatDraftService.loadPolicyConfirm(draftMetaDataDTO.getDraftPurpose(), draftMetaDataDTO.getTaxPayerType(), draftMetaDataDTO.getTemplateType(), model.getOrgId(), model.getStartDate(), model.getEndDate());
        if (dynamicObject == null) {
            return;
        }
        //汇总方案子表
        DynamicObjectCollection hzPlanCollection = dynamicObject.getDynamicObjectCollection("hzentryentity");
        // Maps an assigned org id string to its level name; a duplicate org keeps the first level
        // instead of making toMap throw.
        Map<String, String> orgToLeveMap = hzPlanCollection.stream().collect(Collectors.toMap(
                hz -> hz.getDynamicObject("assignorg").getString("id"),
                hz -> hz.getString("levelname"),
                (existing, replacement) -> existing));
        String deadLine = (String) model.getCustom().get("deadLine");

        //构建过滤条件
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Selects income rows whose start date falls between the model's start and end dates, both
        // bounds inclusive.
        QFilter dateFilter = new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        QFilter deadlineFilter = new QFilter("deadline", "=", deadLine);

        //综合查询即征即退销售额收入账
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                "startdate,taxamount,jzjt,nrjzjtjs,suborg",
                new QFilter[]{orgFilter.and(dateFilter), taxpayertypeFilter, deadlineFilter});

        // 批量获取子公司即征即退参数
        Map<Long, Object> jzjttsclBatch = SystemParamUtil.getAppParameterBatch("tcvat", "jzjttscl", orglist);

        //即征即退销售额分摊比例保留位数
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);

        //未纳入汇总申报的子组织不计算
        Set<Long> skipSuborg = new HashSet<>();
        // Only the "zzsybnsr_ybhz" type skips sub-orgs, and only those whose plan row has nrhzsb
        // false. Sub-orgs that have no plan row are still computed.
        if ("zzsybnsr_ybhz".equals(taxPayerType)) {
            DynamicObjectCollection srEntryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            skipSuborg = srEntryentity.stream().filter(entry -> !entry.getBoolean("nrhzsb")).map(entry -> entry.getLong("suborg.id")).collect(Collectors.toSet());
        }

        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                model.getOrgId(),
                (String) model.getCustom().get("skssqq"),
                (String) model.getCustom().get("skssqz"));
        //遍历子公司
        for (Long suborg : orglist) {
            if (skipSuborg.contains(suborg)) {
                continue;
            }
            //该公司即征即退进项税额取数规则
            List<DynamicObject> ruleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(suborg, RuleTypeEnum.JZJTSE, "ybnsr", rulePurpose).get(RuleTypeEnum.JZJTSE);
            //遍历月份
            for (String date : dateList) {
                //期初日期
                Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM"));
                //期末日期
                Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM"));

                //遍历取数规则
                for (DynamicObject rule : ruleList) {
                    // The same uuid becomes the summary's serialno and is handed to the fetch
                    // task, which links the detail rows to this summary.
                    String uuid = UUID.randomUUID();
                    DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(deductionMetaData.getAccountMetaDataName());
                    //即征即退类型
                    String jzjtlx = rule.getString("jzjtlx");

                    //取数
                    BigDecimal inputTax = getExecuteCalculateTask(suborg, model, detailList, uuid, rule, jzjtlx, date);

                    summary.set("org", orgid);
                    summary.set("serialno", uuid);
                    summary.set("ruleid", rule.get("id"));
                    summary.set("bizname", rule.getString("name"));
                    summary.set("jzjtlx", jzjtlx);
                    summary.set("inputtax", inputTax);

                    if ("wfhf".equals(jzjtlx)) {
                        //计算分摊比例
                        Map<String, BigDecimal> resultMap = engineService.getHzIncomePeriodAmount(incomeAccountCollection, jzjttsclBatch, splitRateScale);
                        BigDecimal jzjtSellAmount = resultMap.get("jzjtSellAmount");
                        BigDecimal totalSellAmount = resultMap.get("totalSellAmount");
                        BigDecimal splitRate = resultMap.get("splitRate");
                        summary.set("jzjtamount", jzjtSellAmount);
                        summary.set("amountsum", totalSellAmount);
                        summary.set("splitrate", splitRate);
                    }
                    summary.set("suborg", suborg);
                    //汇总方案子表中对应的层级
                    String level = orgToLeveMap.get(suborg.toString());
                    summary.set("levelname", level);
                    summary.set("declaretype", "1".equals(level) ? "2" : "1");
                    summary.set("startdate", firstDayOfMonth);
                    summary.set("enddate", lastDayOfMonth);
                    summary.set("taxpayertype", taxPayerType);
                    summary.set("deadline", deadLine);

                    //匹配用户编辑的数据
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    //再计算之前获取编辑金额
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    //更新修改交互原始金额
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    //若发生变更 则修改金额 使用上一次修改的交互数据
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    // The amount is read again because addEditAmount may have replaced the fetched
                    // input tax with the user's earlier edit.
                    inputTax = summary.getBigDecimal("inputtax");
                    engineService.calcJzjtjxTax(summary, inputTax);
                    summaryList.add(summary);
                }
            }
        }

        // Both saves run in parallel, and are waited for before the draft ids are updated.
        List<? extends Future<?>> summarySaveFutures = ThreadPoolsService.getInstance().submitReturnFuture(new PartitionSaveTask(summaryList));
        List<? extends Future<?>> detailSaveFutures = ThreadPoolsService.getInstance().submitReturnFuture(new PartitionSaveTask(detailList));
        // Future.get rethrows a save failure as an ExecutionException, so draft ids are not
        // relinked when either save fails.
        for (Future<?> future : summarySaveFutures) {
            future.get();
        }
        for (Future<?> future : detailSaveFutures) {
            future.get();
        }

        // Relinks the old edit records, matched by rule id, to the newly saved summary rows.
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
    }

    /**
     * Runs one rule for one sub-org and month. It appends the detail rows to the caller's
     * detailList and returns the sum of their "amount".
     */
    private BigDecimal getExecuteCalculateTask(Long suborgid, TcvatEngineModel model, List<DynamicObject> detailList, String uuid, DynamicObject rule, String jzjtlx, String taxperiod) throws Exception {
        String entryentity = "entryentity";
        String suffix = "";
        // "wfhf" rules read their settings from "entryentity1" and use the "1" field suffix; all
        // other types use "entryentity" with no suffix.
        if ("wfhf".equals(jzjtlx)) {
            entryentity = "entryentity1";
            suffix = "1";
        }

        String meta = model.getDraftMetaDataDTO().getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL);

        // New one-entry maps are made for each call, so nothing is shared between rules or
        // sub-orgs through these arguments.
        NewHzRuleSettingTask settingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model, rule.getDynamicObjectCollection(entryentity), uuid, meta, null, suffix, null, taxperiod);
        //异步执行
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        detailList.addAll(draftDetailList);
        // Adds up the detail amounts starting from BigDecimal.ZERO, so a rule that yields no
        // detail rows gives an input tax of zero.
        BigDecimal resultSum = draftDetailList.stream()
                .map(detail -> detail.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;
    }
}
