/*
 * Builds the monthly deduction summary rows for a consolidated VAT draft. For each organization in
 * scope and each month of the period, it groups the current-period deduction rules by deduction
 * type and runs count, amount and tax-amount calculation tasks for each rule. It then fills one
 * summary row per type. Detail rows from the tasks and input rows handed to deductEngineService
 * are collected in shared lists beside the summaries, and manual edits from the existing draft are
 * merged onto each new summary. Finally, in one transaction, old deduction data is deleted, the
 * three lists are saved and edit records are pointed at the new rows; execute returns null on
 * every path.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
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

import org.apache.commons.collections.CollectionUtils;

/**
 * All rows are built in memory before the transaction opens, so if a calculation throws, execute
 * exits before the old deduction data is deleted.
 */
public class HzDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static final Log logger = LogFactory.getLog(HzDeductionEngine.class);

    private final DeductEngineService deductEngineService = new DeductEngineService();
    /**
     * Used only to supply the predicate that keeps rules whose deduction type is in effect during
     * the month being processed.
     */
    private EngineService engineService = new EngineService();
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总计提进项抵扣引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo deductionMetaData = draftMetaDataDTO.getDeduction();
        // For draft purpose "nssb" nothing is queried, built or deleted.
        if ("nssb".equals(draftMetaDataDTO.getDraftPurpose())) {
            return null;
        }
        List<Long> orglist = new ArrayList<>();
        Map<String, String> declareTypeMap = new HashMap<>();
        // 判断要不要组织下的子组织信息
        if("zzsybnsr_ybhz".equals(model.getCustom().get("taxPayerType"))
                ||"zzsybnsr_hz_zjg".equals(model.getCustom().get("taxPayerType"))
                ||"zzsybnsr_yz_zjg".equals(model.getCustom().get("taxPayerType"))
        ){
            // For the three consolidated payer types, the org list comes from hzsbOrgList when it
            // is a non-empty collection and otherwise from orglist. CollectionUtils.isEmpty treats
            // a null value as empty, so a missing hzsbOrgList falls back to orglist.
            Object hzsbOrgList =  model.getCustom().get("hzsbOrgList");
            String orglistStr;
            if(!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)){
                orglistStr = hzsbOrgList.toString();
            }else{
                orglistStr = model.getCustom().get("orglist").toString();
            }
             // Either source is read through its toString as a JSON array of longs, and distinct
             // keeps each org once; for example, [101,102,101] becomes [101,102].
             orglist = JSON.parseArray(orglistStr, Long.class).stream().distinct().collect(Collectors.toList());
            // For other payer types declareTypeMap stays an empty map when it is passed to
            // getBuildHZJzjtAmount.
            declareTypeMap = (Map<String, String>) model.getCustom().get("declaremap");
        }else{
            // Any other payer type processes only the model's own organization.
            orglist.add(Long.parseLong(model.getOrgId()));
        }
        // An empty org list returns before the transaction, so existing deduction rows stay as
        // they are.
        if (orglist.isEmpty()) {
            return null;
        }
        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList =  new ArrayList<>();

        // The income ledger filters use the model's own org rather than the suborg, so the jzjt
        // sums for a month are the same for every suborg.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        String deadLine = (String)model.getCustom().get("deadLine");
        QFilter deadlineFilter = new QFilter("deadline", "=", deadLine);
        DynamicObject dynamicObject = TcvatDraftService.loadPolicyConfirm(draftMetaDataDTO.getDraftPurpose(), draftMetaDataDTO.getTaxPayerType(), draftMetaDataDTO.getTemplateType(),model.getOrgId(),model.getStartDate(),model.getEndDate());

        // With no policy confirmation record, execute returns before any rule lookup or delete.
        if(dynamicObject == null){//没有对应的政策信息   反回Null不走别的流程
            return null;
        }
        DynamicObjectCollection hzPlanCollection = dynamicObject.getDynamicObjectCollection("hzentryentity");

        // Maps each assigned org id, as a string, to its level name; for a duplicate org id the
        // first entry wins. setCommon looks up suborg.toString() here, so a suborg without an
        // entry gets a null level and declaretype "1".
        Map<String, String> orgToLeveMap = hzPlanCollection.stream()
                .collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getString("id"),
                        v -> v.getString("levelname"), (k1, k2) -> k1));
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // Read from the same "declaremap" key as declareTypeMap, but for every payer type; it is
        // passed to each calculation task.
        Map<String, String> suborgDeclarationMap = (Map<String, String>)model.getCustom().get("declaremap");
        // 获取已存在草稿的详情表记录
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model,model.getDraftMetaDataDTO().getDeduction());
        // Edit records of the old draft rows, used below to carry manual edits onto the rebuilt
        // summaries.
        DynamicObject[] draftEditArr =  DraftEditService.getDraftEditList(oldDraftList);
        // Months of the period as "yyyy-MM" strings, derived from skssqq and skssqz; one pass of
        // the inner loop runs per month.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),model.getOrgId(),(String)model.getCustom().get("skssqq"),(String)model.getCustom().get("skssqz"));
        for (Long suborg : orglist) {
            // Shared rules plus rules specific to this suborg, of the DEDUCT type for the current
            // rule purpose.
            List<DynamicObject> allRuleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(suborg, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose).get(RuleTypeEnum.DEDUCT);
            // 取本期抵扣类规则，排除下指抵扣类型
            List<DynamicObject> deductRuleList = allRuleList.stream().filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK")&&
                    !(DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number")))).collect(Collectors.toList());
            // A suborg with no current-period deduction rules adds no rows.
            if (null != deductRuleList && deductRuleList.size() > 0) {
                for (String date : dateList) {
                    // The month string is parsed with the "yyyy-MM" pattern, and the range runs
                    // from the first day to the truncated last day of that month.
                    Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM"));
                    Date lastDayOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM")));
                    // 将规则转化以抵扣类型剥离
                    Map<String, List<DynamicObject>> deductRuleMap = deductRuleList.stream().filter(engineService.dateRangePredicate(firstDayOfMonth, lastDayOfMonth, "deducttype")).collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));
                    //		条件:规则生效期间有交集
                    //		时间:当月
                    QFilter dateFilter = new QFilter("startdate", ">=", firstDayOfMonth).and(new QFilter("startdate", "<=", lastDayOfMonth));
                    // Income ledger rows whose startdate falls within the month; they give the
                    // jzjt and tax sums for getBuildHZJzjtAmount.
                    DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount,"+ " jzjt",  new QFilter[]{orgFilter, dateFilter, taxpayertypeFilter, deadlineFilter});
                    // Computed once per month and reused for every deduction type in that month.
                    Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection);
                    BigDecimal invoiceJzjtSum =  resultMap.get("invoiceJzjtSum");
                    BigDecimal taxAmountSum =  resultMap.get("taxAmountSum");

                    // One summary row per deduction type. The uuid becomes its serialno and is
                    // given to the calculation tasks and getBuildHZJzjtAmount along with the
                    // summary's details.
                    for (List<DynamicObject> ruleList : deductRuleMap.values()) {
                        String uuid = UUID.randomUUID();
                        DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                        BigDecimal countSum = BigDecimal.ZERO;
                        BigDecimal amountSum = BigDecimal.ZERO;
                        BigDecimal taxSum = BigDecimal.ZERO;
                        for (DynamicObject deductRule : ruleList) {
                            String vat_jxdk_bqdk_24 = deductRule.getDynamicObject("deducttype").getString("number");
                            // Rules of type VAT_JXDK_BQDK_24 skip the count and amount tasks, so
                            // they add only to taxSum.
                            if(!"VAT_JXDK_BQDK_24".equals(vat_jxdk_bqdk_24)){//VAT_JXDK_BQDK_24 不计数量和金额
                                // Each call runs a task over a different entry collection:
                                // entryentity11 with suffix "11" for count, entryentity with ""
                                // for amount, and entryentity1 with "1" for tax amount. Each call
                                // returns the sum of the "amount" field of the detail rows it
                                // produced, so count is summed from that field too.
                                countSum = countSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule,
                                        "entryentity11","11", "count", suborg, suborgDeclarationMap, date));
                                amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule,
                                        "entryentity","", "amount", suborg, suborgDeclarationMap, date));
                            }
                             taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule,
                                    "entryentity1","1", "taxamount", suborg, suborgDeclarationMap, date));
                        }
                        // Uses the first rule of the group for the type-level input tax amount.
                        // inputPTServicesList is passed in and saved later with the summaries.
                        BigDecimal inputtaxamount = deductEngineService.getBuildHZJzjtAmount(model ,declareTypeMap ,inputPTServicesList , invoiceJzjtSum, taxAmountSum, ruleList.get(0), uuid, suborg);
                        // longValue drops any fraction of the count sum; for example, 3.7 is
                        // stored as 3.
                        setCommon(firstDayOfMonth, lastDayOfMonth, model, ruleList.get(0), uuid, deductionSummary, countSum.longValue(), amountSum, taxSum,inputtaxamount, suborg,orgToLeveMap,deadLine);
                        // 匹配之前算过的手工修改过的金额 合并
                        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, deductionSummary, "deductiontype");
                        // Edit amounts are taken from the matched old records before the origin
                        // amounts are updated to the freshly computed values and the edits are
                        // reapplied on top.
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        // 更新原始金额
                        DraftEditService.updateDraftEditOriginAmount(deductionSummary, rowEditAmountMap, editList);
                        // 更新存在的手工修改值
                        DraftEditService.addEditAmount(deductionSummary, rowEditAmountMap);
                        deductionSummaryList.add(deductionSummary);
                    }
                }
            }
        }
        // The delete and all saves share one transaction; any Throwable marks it for rollback and
        // is rethrown, so a failed save also undoes the delete.
        try (TXHandle h = TX.required()) {
            try {
                // Old deduction data for the model is removed in the same transaction as the new
                // saves.
                DraftEngineEnum.YBHZ.deleteDeduction(model);
                // 保存数据
                SaveServiceHelper.save(deductionSummaryList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(inputPTServicesList.toArray(new DynamicObject[0]));
                // updateNewDraftId runs after the saves, so edit records are repointed to summary
                // rows that are already stored.
                SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
                // 修改手工编辑的新草稿ID
                DraftEditService.updateNewDraftId(deductionSummaryList, oldDraftList, draftEditArr, "deductiontype");
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        logger.info("结束执行进项抵扣引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    // 按分录执行计算任务，收集明细并返回明细金额合计
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model,List<DynamicObject> detailList, String uuid, DynamicObject deductRule, String entryentity, String suffix, String type, Long suborg, Map<String, String> suborgDeclarationMap, String  taxperiod) throws Exception {
        // Each call gets fresh concurrent maps and the YBHZ deduct detail metadata name. The
        // suffix and type choose which entry set and measure the task computes for this rule and
        // month.
        NewHzRuleSettingTask amountSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap(), suborg, new ConcurrentHashMap<>(), deductRule, model, deductRule.getDynamicObjectCollection(entryentity),
                uuid, model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), null, suffix, type, suborgDeclarationMap,taxperiod);
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(amountSettingTask);
        // The future results are cast to detail rows and appended to the shared detailList, which
        // execute saves in its transaction.
        List<DynamicObject> draftDetailList = (List<DynamicObject>) getFutureList(futureList);
        detailList.addAll(draftDetailList);
        // Sums the "amount" field of the returned rows; an empty result gives zero.
        return draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Fills the summary row's fields from the month bounds, the rule, the org ids and the totals
     * computed in execute.
     */
    private void setCommon(Date firstDayOfMonth, Date lastDayOfMonth, EngineModel engineModel, DynamicObject deductRule, String uuid, DynamicObject dynamicObject, Long summaryCount, BigDecimal totalAmount, BigDecimal totalTaxAmount, BigDecimal inputtaxamount, Long suborg, Map<String, String> orgToLeveMap,String deadLine) {
        dynamicObject.set("serialno", uuid);
        dynamicObject.set("description", deductRule.getString("name"));
        // org holds the model's organization, while suborg holds the organization whose rules
        // produced this row.
        dynamicObject.set("org", engineModel.getOrgId());
        dynamicObject.set("suborg", suborg);
        String level = orgToLeveMap.get(suborg.toString());
        dynamicObject.set("levelname", level);
        // 层级为1时申报类型为2，其他为1
        dynamicObject.set("declaretype", "1".equals(level) ? "2" : "1");
        dynamicObject.set("startdate", firstDayOfMonth);
        dynamicObject.set("enddate", lastDayOfMonth);
        dynamicObject.set("count", summaryCount);
        dynamicObject.set("amount", totalAmount);
        dynamicObject.set("taxamount", totalTaxAmount);
        dynamicObject.set("inputtaxamount", inputtaxamount);
        Long deductionTypeId = deductRule.getDynamicObject("deducttype").getLong("id");
        dynamicObject.set("deductiontype", deductionTypeId);
        // equals is called on the custom "rulePurpose" value, so that key must be present whenever
        // a summary is built.
        if (engineModel.getCustom().get("rulePurpose").equals("sjjt")) {
            //设置第一抵扣类型为规则的抵扣类型
            dynamicObject.set("deductiontypebase", deductionTypeId);
        }
        // The payer type is copied from the "taxPayerType" key, the same key execute checks when
        // choosing the org list.
        dynamicObject.set("taxpayertype",engineModel.getCustom().get("taxPayerType"));
        // The same deadline value used in the income ledger filter.
        dynamicObject.set("deadline",deadLine);
    }

}
