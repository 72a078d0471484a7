/*
 * Builds the input-VAT awaiting-deduction ledger month by month. For each month, initMap creates
 * one summary per business definition of the waiting-deduction kind. Each sub-org's deduct rules
 * whose type is valid for the period then run three NewHzRuleSettingTasks, for amount, count and
 * tax amount, and their totals are added to the summary of the rule's type. Summaries are shared
 * by all orgs within a month, so their totals accumulate across orgs. Summaries left with a
 * negative count or with no detail rows are dropped, and manual edits matched by "deductiontype"
 * are reapplied to the rest. Old drafts are then deleted, new rows saved asynchronously and edit
 * records repointed to the new ids.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 增值税申报引擎任务（进项待抵台账数据计算任务）
 */
public class YbhzWaitDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzWaitDeductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo waitDeduction = draftMetaDataDTO.getWaitDeduction();
        String summaryEntity = waitDeduction.getAccountMetaDataName();
        //真正的进项待抵台账数据的实体编码
        Map<String, String> detailMap = waitDeduction.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        //兼容hzsbOrgList组织分页
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist").toString();
        }
        List<Long> orglist = SerializationUtils.fromJsonStringToList(orglistStr, Long.class);
        // Unlike the reduction engine, the level string taken from this map is written straight
        // into each summary's declaretype.
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        // Sorts by the declaremap level string, then removes duplicates. A sub-org missing from
        // declaremap gives a null key and the comparator throws. This order decides which org
        // writes suborg last.
        orglist = orglist.stream().sorted(Comparator.comparing(o -> suborgDeclarationMap.get(String.valueOf(o)))).distinct().collect(Collectors.toList());
        //查询减项的业务定义id集合
        QFilter qFilter = new QFilter("startdate", "<=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate((String) model.getCustom().get("skssqq"))))
                .and(new QFilter("enddate", ">=", DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate((String) model.getCustom().get("skssqz"))))).or(QFilter.isNull("enddate")))
                .and(new QFilter("group.number", "=", "VAT_JXDK_DDK")
                        .or(new QFilter("number", "in", DeductionService.DOWN_DEDUCTION)
                        ));
        // Keeps only definitions valid for the whole period: starting on or before the first day
        // of skssqq's month and ending on or after the last day of skssqz's month, or having no
        // end date. They must also be in group VAT_JXDK_DDK or have a number in DOWN_DEDUCTION.
        // initMap applies no date condition, so it can create summaries for types whose rules this
        // set filters out; those gain no detail rows and are dropped later.
        DynamicObjectCollection bizDef = QueryServiceHelper.query("tpo_tcvat_bizdef", "id", new QFilter[]{qFilter});
        Set<Long> waitDeductSet = bizDef.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        //总的进项待抵台账数据集合
        List<DynamicObject> summaryList = new ArrayList<>(16);
        //明细数据集合
        List<DynamicObject> summaryAccountingList = new ArrayList<>(16);
        //找出已存在的已申报上传或者已申报的金额信息和已经人为编辑的金额信息及备注
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getWaitDeduction());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),
                (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        String deadLine = (String) model.getCustom().get("deadLine");
        for (String date : dateList) {
            //在这个地方去初始化全部大的类型的待抵明细
            HashMap<Long, DynamicObject> map = new HashMap<>(16);
            initMap(model, map, summaryEntity);
            Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM"));
            Date lastDayOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM")));
            for (Long suborgid : orglist) {
                //一、 跟进组织，获取规则设置那里已经配置好的每个组织的“待抵退税”的规则
                List<DynamicObject> rules = (List) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose).get(RuleTypeEnum.DEDUCT);
                // An org without rules is skipped. Orgs after it in sort order are still
                // processed.
                if (CollectionUtils.isEmpty(rules)) {
                    //没有规则时跳过该组织
                    continue;
                }
                //只保留待抵扣类型的规则
                rules = rules.stream().filter(rule -> waitDeductSet.contains(rule.getLong("deducttype.id"))).collect(Collectors.toList());
                //改变执行顺序
                rules.sort((r1, r2) -> {
                    // Rules run in ascending order of their deduction-type number; the order
                    // affects only the sequence in which amounts are added.
                    String number1 = r1.getDynamicObject("deducttype")
                            .getString("number");
                    String number2 = r2.getDynamicObject("deducttype")
                            .getString("number");
                    return number1.compareTo(number2);
                });
                for (DynamicObject rule : rules) {
                    //根据业务定义，查询对应的entity
                    Long deducttype = rule.getLong("deducttype.id");
                    // A summary is missing when the rule's deduction type is not among the
                    // definitions loaded by initMap.
                    DynamicObject summary = map.get(deducttype);
                    if (null == summary) {
                        //如果为空，这里就不处理了
                        continue;
                    }
                    // Dates, deadline, suborg and declaretype are overwritten by every rule that
                    // reaches this summary, so a summary untouched by any rule keeps the
                    // model-level dates from initMap.
                    summary.set("startdate", firstDayOfMonth);
                    summary.set("enddate", lastDayOfMonth);
                    summary.set("deadline", deadLine);
                    summary.set("suborg", suborgid);
                    summary.set("declaretype", suborgDeclarationMap.get(String.valueOf(suborgid)));
                    // The serial number comes from initMap and is reused by all three tasks for
                    // every org and rule of this type, so all their detail rows can later be found
                    // by "taxaccountserialno".
                    String serialno = summary.getString("serialno");
                    //----费用金额----
                    NewHzRuleSettingTask amountTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), null, "", "amount", suborgDeclarationMap, date);
                    List<Future<Object>> amountFutures = ThreadPoolsService.getInstance().submitReturnFuture(amountTask);
                    List<DynamicObject> amountList = getFutureList(amountFutures);
                    BigDecimal amount = IncomeUtils.getInvoiceTotalAmount(amountList, "fetchamount");
                    summary.set("amount", BigDecimalUtil.addObject(summary.get("amount"), amount));
                    summaryAccountingList.addAll(amountList);
                    //----费用数量----
                    if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0) {
                        // The -1 marker on a DOWN_DEDUCTION summary is reset to 0 the first time a
                        // rule reaches it. Otherwise the count would start at -1, e.g. -1 plus 5
                        // fetched would give 4, and a total that stayed negative would cause the
                        // summary to be skipped. With the reset, 0 plus 5 gives 5.
                        summary.set("count", BigDecimal.ZERO);
                    }
                    // The count task reads "entryentity11" with suffix "11" and sums the rows'
                    // "amount" field, not "fetchamount".
                    NewHzRuleSettingTask countTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity11"), serialno, detailMap.get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), null, "11", "count", suborgDeclarationMap, date);
                    List<Future<Object>> countFutures = ThreadPoolsService.getInstance().submitReturnFuture(countTask);
                    List<DynamicObject> countList = getFutureList(countFutures);
                    BigDecimal count = IncomeUtils.getInvoiceTotalAmount(countList, "amount");
                    summary.set("count", BigDecimalUtil.addObject(summary.get("count"), count));
                    summaryAccountingList.addAll(countList);
                    //----费用税额----
                    NewHzRuleSettingTask taxAmountTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, detailMap.get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), null, "1", "taxamount", suborgDeclarationMap, date);
                    List<Future<Object>> taxAmountFutures = ThreadPoolsService.getInstance().submitReturnFuture(taxAmountTask);
                    List<DynamicObject> taxList = getFutureList(taxAmountFutures);
                    BigDecimal taxAmount = IncomeUtils.getInvoiceTotalAmount(taxList, "fetchamount");
                    summary.set("taxamount", BigDecimalUtil.addObject(summary.get("taxamount"), taxAmount));
                    summaryAccountingList.addAll(taxList);
                }
            }
            //二、数据获取完毕，将本地map的所有数据加入list
            for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
                DynamicObject summary = entry.getValue();
                // A count still below zero means a DOWN_DEDUCTION summary that no rule reached in
                // this month, so it is not kept.
                if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0) {
                    continue;
                }
                //这里找到summary的serialno，然后从summaryAccountingList过滤出来即可
                String serialno = summary.getString("serialno");
                // The filter scans every detail row gathered so far, including rows from earlier
                // months; those carry other serial numbers and do not match.
                List<DynamicObject> accountList = summaryAccountingList.stream()
                        .filter(s -> serialno.equals(s.getString("taxaccountserialno")))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(accountList)) {
                    //没有明细则略过
                    continue;
                }
                //寻找符合条件的DraftEdit/数组换行更新原始值
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "deductiontype");
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                DraftEditService.addEditAmount(summary, rowEditAmountMap);
                summaryList.add(summary);
            }
        }
        //清除现在的草稿
        DraftEngineEnum.YBHZ.deleteWait(model);
        //保存草稿
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        //更新DraftEdit和数据数组的ID
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "deductiontype");
        logger.info("结束执行进项转出引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Creates one summary per business definition in group VAT_JXDK_DDK or numbered in
     * DOWN_DEDUCTION, keyed by definition id. Each gets a new serial number, zero totals and the
     * model's start and end dates. Down-deduction summaries start with a count of -1 so that
     * execute can tell which ones no rule ever reached.
     */
    private void initMap(TcvatEngineModel model, HashMap<Long, DynamicObject> map, String summaryEntity) {
        QFilter qFilter = new QFilter("group.number", "=", "VAT_JXDK_DDK")
                .or(new QFilter("number", "in", DeductionService.DOWN_DEDUCTION));
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id,number", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : query) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
            DynamicObject summary = new DynamicObject(entityType);
            String serialno = UUID.randomUUID();
            summary.set("org", model.getOrgId());
            summary.set("serialno", serialno);
            summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
            summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
            summary.set("count", BigDecimal.ZERO);
            summary.set("amount", BigDecimal.ZERO);
            summary.set("taxamount", BigDecimal.ZERO);
            summary.set("deductiontype", dynamicObject.getLong("id"));
            summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
            //向下抵扣类型的数量初始为-1
            if (DeductionService.DOWN_DEDUCTION.contains(dynamicObject.getString("number"))) {
                summary.set("count", BigDecimal.valueOf(-1));
            }
            map.put(dynamicObject.getLong("id"), summary);
        }
    }
}
