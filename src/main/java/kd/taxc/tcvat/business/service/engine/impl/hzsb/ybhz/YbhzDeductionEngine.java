/*
 * Builds the monthly input-tax deduction summary drafts for a general taxpayer's consolidated
 * declaration, together with their detail rows and transfer rows. execute resolves the list of
 * sub-orgs and the set of deduct types. For each deduct type and month it walks every sub-org,
 * keeps the matching deduction rules and runs a calculation task per rule. The summed detail
 * amounts, plus a transfer amount taken from income totals, fill one summary row, and user edits
 * from the previous draft are merged into it. In one transaction, the old deduction drafts are
 * deleted and all new rows are saved before edit records are relinked.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.EngineService;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Engine task whose execute always returns null; its output is the rows it saves.
 */
public class YbhzDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static final Log logger = LogFactory.getLog(YbhzDeductionEngine.class);
    /**
     * Supplies the deduct type map, income totals and transfer-row building used inside the month
     * loop.
     */
    private final DeductEngineService deductEngineService = new DeductEngineService();
    private EngineService engineService = new EngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项抵扣引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        // Drafts with purpose "sjjt" return here, before any query, delete or save.
        if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
            return null;
        }
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo deduction = draftMetaDataDTO.getDeduction();
        // 进项抵扣
        List<DynamicObject> deductionSummaryList = new ArrayList<>(16);
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        List<Long> orglist = new ArrayList<>();
        Map<String, String> declareTypeMap = new HashMap<>();
        // For the three consolidated taxpayer types, sub-orgs come from hzsbOrgList when it is
        // non-empty (null counts as empty) and otherwise from orglist; for any other type only the
        // model's own org is used.
        if ("zzsybnsr_ybhz".equals(model.getCustom().get("taxPayerType"))
                || "zzsybnsr_hz_zjg".equals(model.getCustom().get("taxPayerType"))
                || "zzsybnsr_yz_zjg".equals(model.getCustom().get("taxPayerType"))) {
            Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
            String orglistStr;
            if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
                orglistStr = hzsbOrgList.toString();
            } else {
                orglistStr = model.getCustom().get("orglist").toString();
            }
            // The value's string form is parsed as a JSON array of Longs and duplicates are
            // dropped in first-seen order, e.g. "[5,7,5]" becomes [5,7].
            orglist = JSON.parseArray(orglistStr, Long.class).stream().distinct().collect(Collectors.toList());
            declareTypeMap = (Map<String, String>) model.getCustom().get("declaremap");
        } else {
            orglist.add(Long.parseLong(model.getOrgId()));
        }
        // Returning here leaves existing drafts untouched, because the delete happens only in the
        // save step.
        if (orglist.isEmpty()) {
            return null;
        }
        List<DynamicObject> detailList = new ArrayList<>();
        // 构建固定过滤条件
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        String deadLine = (String) model.getCustom().get("deadLine");
        QFilter deadlineFilter = new QFilter("deadline", "=", deadLine);
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // Read from the same custom key as declareTypeMap, but without regard to taxpayer type,
        // and passed on to each calculation task.
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");

        // 先获取编辑列表
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDeduction());
        // 先获取编辑列表的editAmount数据
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

        // Each entry is a "yyyy-MM" month string, parsed below, so each deduct type gets one
        // summary row per month.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),
                (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

        // The map spans the first day of the start month through the last day of the end month,
        // and its iteration order sets the order of the summary rows.
        LinkedHashMap<String, String> deductTypeMap = deductEngineService.getDeductTypeMap(
                DateUtils.getFirstDateOfMonth(DateUtils.stringToDate((String) model.getCustom().get("skssqq"))),
                DateUtils.trunc(DateUtils. getLastDateOfMonth(DateUtils.stringToDate((String) model.getCustom().get("skssqz"))))
        );
        // Sums reset for each deduct type and month pair and grow across sub-orgs; for example, 3
        // types over 3 months give 9 summary rows.
        for(Map.Entry<String,String> entry:deductTypeMap.entrySet()){
            String key = entry.getKey();
            String val = entry.getValue();
            for (String date : dateList) {
                BigDecimal countSum = BigDecimal.ZERO;
                BigDecimal amountSum = BigDecimal.ZERO;
                BigDecimal taxSum = BigDecimal.ZERO;
                String ruleName = "";
                // The same serial number is given to the summary row, its detail rows and its
                // transfer rows, which links them.
                String uuid = UUID.randomUUID();
                Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM"));
                Date lastDayOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM")));
                // Both bounds are inclusive, covering the whole calendar month of this date.
                QFilter dateFilter = new QFilter("startdate", ">=", firstDayOfMonth).and(new QFilter("startdate",  "<=", lastDayOfMonth));
                DynamicObject deductionSummary  = new DynamicObject(EntityMetadataCache.getDataEntityType(deduction.getAccountMetaDataName()));
                BigDecimal inputtaxamount = BigDecimal.ZERO;
                for (Long suborg : orglist) {
                    // A rule is kept only if its deduct type number starts with VAT_JXDK_BQDK, is
                    // not in DOWN_DEDUCTION and is effective for this month.
                    List<DynamicObject> allRuleList = RuleUtils.getSharingAndOrgRules(suborg, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose).get(RuleTypeEnum.DEDUCT);
                    List<DynamicObject> deductRuleList = allRuleList.stream().filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK")
                            && !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number")))
                            .filter(engineService.dateRangePredicate(firstDayOfMonth, lastDayOfMonth, "deducttype"))
                            .collect(Collectors.toList());
                    // A sub-org with no applicable rule adds nothing to this summary.
                    if (null == deductRuleList || deductRuleList.size() <= 0) {
                        continue;
                    }
                    // Rules are grouped by deduct type number, so the lookup by key below selects
                    // only rules of the current type.
                    Map<String, List<DynamicObject>> deductRuleMap = deductRuleList.stream().collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));

                    // The income totals feed the transfer amount computed after the rule loop.
                    DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount, jzjt",
                            new QFilter[]{orgFilter, dateFilter, taxpayertypeFilter, deadlineFilter});
                    Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection);
                    BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
                    BigDecimal taxAmountSum = resultMap.get("taxAmountSum");

                    List<DynamicObject> ruleList = deductRuleMap.get(key);
                    if (CollectionUtils.isNotEmpty(ruleList)) {
                        // The description is the first matching rule's name from the last sub-org
                        // that had any rules for this type.
                        ruleName = ruleList.get(0).getString("name");
                        for (DynamicObject deductRule : ruleList) {
                            String vat_jxdk_bqdk_24 = deductRule.getDynamicObject("deducttype").getString("number");
                            // Type VAT_JXDK_BQDK_24 contributes only to the tax sum; its count and
                            // amount tasks are skipped.
                            if (!"VAT_JXDK_BQDK_24".equals(vat_jxdk_bqdk_24)) {
                                countSum = countSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity11", "11", "count",suborg, suborgDeclarationMap ,val, date));
                                amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity", "", "amount",suborg, suborgDeclarationMap,val,date));
                            }
                            taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity1", "1", "taxamount",suborg, suborgDeclarationMap,val,date));
                        }
                        // Assigned rather than added, so the summary keeps the value from the last
                        // sub-org with rules of this type.
                        inputtaxamount = deductEngineService.getBuildHZJzjtAmount(model, declareTypeMap, inputPTServicesList, invoiceJzjtSum, taxAmountSum, ruleList.get(0), uuid, suborg);
                    }
                }
                // set通用字段值
                setCommon(firstDayOfMonth, lastDayOfMonth, model, ruleName, val, uuid, deductionSummary, countSum.longValue(), amountSum, taxSum, inputtaxamount, deadLine);
                // Edit records from the previous draft are matched to this row by deductiontype.
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, deductionSummary, "deductiontype");
                // 从draftEdit中获取编辑列表的editAmount数据
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                // 前端手动变更原始金额的则需特殊处理，处理新取的原始金额
                DraftEditService.updateDraftEditOriginAmount(deductionSummary, rowEditAmountMap, editList);
                // 增加有编辑项的金额
                DraftEditService.addEditAmount(deductionSummary, rowEditAmountMap);
                deductionSummaryList.add(deductionSummary);
            }
        }

        // 保存
        try (TXHandle h = TX.required()) {
            // The delete and the three saves share one transaction, so all of them either commit
            // or roll back together.
            try {
                // Old deduction drafts are deleted inside the same transaction before the new rows
                // are saved; a failure on this thread marks the transaction for rollback.
                DraftEngineEnum.YBHZ.deleteDeduction(model);
                SaveServiceHelper.save(deductionSummaryList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(inputPTServicesList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
                // New summary ids are linked back to the edit records by deductiontype after the
                // rows are saved.
                DraftEditService.updateNewDraftId(deductionSummaryList, oldDraftList, draftEditArr, "deductiontype");
            } catch (Throwable t) {
                // The rollback is marked before rethrowing, so the caller still receives the
                // original error.
                h.markRollback();
                throw t;
            }
        }
        // The logged duration covers rule calculation, edit merging and saving.
        logger.info("结束执行进项抵扣引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    // 计算规则抵扣进项明细，返回sum
    // suffix：后缀
    // type count/amount/taxamount
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, String uuid, DynamicObject deductRule, String entryentity, String suffix, String type, Long suborg, Map<String, String> suborgDeclarationMap, String deductiontype, String taxperiod) throws Exception {
        // Each call builds a fresh task with new empty maps; the rule's entry collection, the
        // suffix and the type select which measure is computed, and the detail entity name is
        // looked up under YBHZ_DEDUCT_DETAIL.
        NewHzRuleSettingTask amountSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap(), suborg, new ConcurrentHashMap(),
                deductRule, model, deductRule.getDynamicObjectCollection(entryentity), uuid,
                model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), null, suffix, type, suborgDeclarationMap, taxperiod);
        // The task runs on the shared pool, and this thread blocks while the futures are turned
        // into detail rows.
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(amountSettingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        // Detail rows are stamped with the summary's deduct type so they group with that row.
        draftDetailList.forEach(d -> d.set("deductiontype", deductiontype));
        detailList.addAll(draftDetailList);
        // The result always sums each detail row's "amount" field, whatever the type, and is ZERO
        // when the task yields no rows.
        return draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 通用属性赋值
     */
    private void setCommon(Date firstDayOfMonth, Date lastDayOfMonth, EngineModel engineModel, String ruleName, String deductionType, String uuid, DynamicObject dynamicObject, Long summaryCount, BigDecimal totalAmount, BigDecimal totalTaxAmount, BigDecimal inputtaxamount, String deadline) {
        // serialno carries the uuid that also tags this row's detail and transfer rows.
        dynamicObject.set("serialno", uuid);
        dynamicObject.set("description", ruleName);
        // org is the model's org even when the amounts were gathered from several sub-orgs.
        dynamicObject.set("org", engineModel.getOrgId());
        dynamicObject.set("startdate", firstDayOfMonth);
        dynamicObject.set("enddate", lastDayOfMonth);
        // count comes from countSum.longValue(), which drops any fractional part.
        dynamicObject.set("count", summaryCount);
        dynamicObject.set("amount", totalAmount);
        dynamicObject.set("taxamount", totalTaxAmount);
        dynamicObject.set("inputtaxamount", inputtaxamount);
        dynamicObject.set("deductiontype", deductionType);
        // Uses the "taxPayerType" custom key, while the income filter uses the separate
        // "taxpayertype" key.
        dynamicObject.set("taxpayertype", engineModel.getCustom().get("taxPayerType"));
        dynamicObject.set("deadline", deadline);
    }
}
