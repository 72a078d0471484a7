/*
 * Runs one input-tax roll-out rule for one sub-organisation as a Callable on a pool thread. It
 * fetches accounting details with NewHzRuleSettingTask, then sets each detail's jzjt roll-out
 * amount according to the rule's jzjt flag. It submits the details for saving without waiting, and
 * sums them into a new summary record. The summary is then reconciled with manual edits stored on
 * an earlier draft for the same sub-organisation, rule and period. The result holds the summary
 * plus the edit rows to add and the edit ids to delete; applying those is left to the caller.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.util.UUID;

public class RollOutRuleFetchTask implements Callable<RollOutRuleFetchTask.RollOutRuleResult> {
    private static Log logger = LogFactory.getLog(RollOutRuleFetchTask.class);

    private final Long suborgid;
    private final DynamicObject rule;
    private final MainEntityType entityType;
    private final TcvatEngineModel model;
    private final String deadLine;
    private final String date;
    private final Date firstDayOfMonth;
    private final Date lastDayOfMonth;
    private final Map<String, String> suborgDeclarationMap;
    private final Map<String, String> detailMap;
    /**
     * Numerator and denominator of the ratio used when the jzjt flag is "2".
     */
    private final BigDecimal jzjtSum;
    private final BigDecimal totalSum;
    /**
     * Number of decimal places kept in that ratio.
     */
    private final int splitRateScale;
    /**
     * This amount and the next two are copied onto the summary only when the jzjt flag is "2".
     */
    private final BigDecimal jzjtSellAmount;
    private final BigDecimal totalSellAmount;
    private final BigDecimal splitRate;
    /**
     * Earlier drafts keyed as "suborgid_ruleid_startMillis_endMillis", matching the key built in
     * doCall.
     */
    private final Map<String, DynamicObject> oldDraftIndexMap;
    /**
     * Manual edit rows grouped by the id of the draft they belong to.
     */
    private final Map<Long, List<DynamicObject>> editByDraftIdMap;
    private final RequestContext requestContext;
    private final OperationContext operationContext;
    /**
     * Output of one rule run: the summary record, the new jzjt edit rows and the ids of the jzjt
     * edit rows to delete.
     */
    public static class RollOutRuleResult {
        public final DynamicObject summary;
        public final List<DynamicObject> addJzjtList;
        public final List<Long> delJzjtList;

        public RollOutRuleResult(DynamicObject summary, List<DynamicObject> addJzjtList, List<Long> delJzjtList) {
            this.summary = summary;
            this.addJzjtList = addJzjtList;
            this.delJzjtList = delJzjtList;
        }
    }

    public RollOutRuleFetchTask(Long suborgid, DynamicObject rule, MainEntityType entityType, TcvatEngineModel model, String deadLine, String date, Date firstDayOfMonth, Date lastDayOfMonth, Map<String, String> suborgDeclarationMap, Map<String, String> detailMap, BigDecimal jzjtSum, BigDecimal totalSum, int splitRateScale, BigDecimal jzjtSellAmount, BigDecimal totalSellAmount, BigDecimal splitRate, Map<String, DynamicObject> oldDraftIndexMap, Map<Long, List<DynamicObject>> editByDraftIdMap, RequestContext requestContext) {
        this.suborgid = suborgid;
        this.rule = rule;
        this.entityType = entityType;
        this.model = model;
        this.deadLine = deadLine;
        this.date = date;
        this.firstDayOfMonth = firstDayOfMonth;
        this.lastDayOfMonth = lastDayOfMonth;
        this.suborgDeclarationMap = suborgDeclarationMap;
        this.detailMap = detailMap;
        this.jzjtSum = jzjtSum;
        this.totalSum = totalSum;
        this.splitRateScale = splitRateScale;
        this.jzjtSellAmount = jzjtSellAmount;
        this.totalSellAmount = totalSellAmount;
        this.splitRate = splitRate;
        this.oldDraftIndexMap = oldDraftIndexMap;
        this.editByDraftIdMap = editByDraftIdMap;
        this.requestContext = requestContext;
        // Captured on the constructing thread, not on the pool thread that later runs call.
        this.operationContext = OperationContext.get();
    }

    @Override
    public RollOutRuleResult call() throws Exception {
        // Installs the submitting thread's request context on this pool thread before any service
        // call runs.
        RequestContext.copyAndSet(requestContext);

        try {
            return this.doCall();
        } catch (Exception e) {
            // Logs the sub-organisation and rule id, then rethrows so the failure reaches whoever
            // reads this task's Future.
            logger.error("执行进项转出规则任务出错, suborgid=" + this.suborgid + ", rule=" + this.rule.get("id"), e);
            throw e;
        }
    }

    private RollOutRuleResult doCall() throws Exception {
        // 是否计入加计抵减：0-无需计算，1-全额，2-比例
        String jzjtflag = this.rule.getString("jzjt");
        // A single serial number links the fetched detail rows to the summary through setCommon.
        String serialno = UUID.randomUUID();
        DynamicObject summary = new DynamicObject(this.entityType);
        // 进项转出类型
        String rollouttype = this.rule.getDynamicObject("rollouttype").getString("number");

        // 执行取数
        NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap(),
                this.suborgid,
                new ConcurrentHashMap(),
                this.rule,
                this.model,
                rule.getDynamicObjectCollection("entryentity"),
                serialno,
                this.detailMap.get(DraftConstant.YBHZ_ACCOUNTING_DETAIL),
                null,
                "",
                "",
                this.suborgDeclarationMap,
                this.date);
        Future<List<Future<Object>>> futures = ThreadPoolsService.getInstance().submitReturnFutureList(ruleSettingTask, ThreadPoolEnum.TAXC_TCVAT_RULE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_RULE_EX_TASK);
        // Blocks until every settings batch has finished and returns their records merged into one
        // list.
        List<DynamicObject> accountingList = EngineTask.getFutureList(futures);

        // Must run before setCommon, which sums the jzjtrolloutamount values this call sets on
        // each detail.
        handleJzjtRolloutAmount(jzjtflag, accountingList);
        // The save is submitted without waiting for it, and its outcome is not checked here.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(accountingList), ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_DISPATCH_TASK, ThreadPoolEnum.TAXC_TCVAT_ENGINE_SAVE_EX_TASK);
        setCommon(serialno, rollouttype, summary, accountingList);

        String draftKey = this.suborgid + "_" + this.rule.get("id") + "_" + this.firstDayOfMonth.getTime() + "_" + this.lastDayOfMonth.getTime();
        DynamicObject oldDraft = this.oldDraftIndexMap.get(draftKey);
        // With no earlier draft, the edit list is empty, so the edit steps below leave the summary
        // amounts as fetched.
        List<DynamicObject> editList = oldDraft != null ? this.editByDraftIdMap.getOrDefault(oldDraft.getLong("id"), Collections.emptyList()) : Collections.emptyList();
        // Edit amounts are read from the old edit rows first; the next two calls use them to
        // update those rows and add them onto the new summary.
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
        DraftEditService.addEditAmount(summary, rowEditAmountMap);
        List<DynamicObject> addJzjtList = new ArrayList<>();
        List<Long> delJzjtList = new ArrayList<>();
        handleJzjtAmountFinal(jzjtflag, summary, editList, addJzjtList, delJzjtList);

        return new RollOutRuleResult(summary, addJzjtList, delJzjtList);
    }

    /**
     * 设置通用值
     */
    private void setCommon(String serialno, String rollouttype, DynamicObject dynamicObject, List<DynamicObject> accountingList) {
        // Level "1" gives declaretype "2"; any other value, including a missing entry, gives "3".
        String levelName = this.suborgDeclarationMap.get(String.valueOf(this.suborgid));
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("suborg", this.suborgid);
        dynamicObject.set("declaretype", "1".equals(levelName) ? "2" : "3");
        dynamicObject.set("levelname", levelName);
        dynamicObject.set("ruleid", this.rule.get("id"));
        dynamicObject.set("rollouttype", rollouttype);
        dynamicObject.set("description", this.rule.getString("name"));
        dynamicObject.set("jzjt", this.rule.getString("jzjt"));
        // 核算金额，进项转出核算金额
        BigDecimal accountingamount = getTotalAmount(accountingList, "amount");
        BigDecimal jzjtRolloutAmount = this.getTotalAmount(accountingList, "jzjtrolloutamount");
        dynamicObject.set("accountingamount", accountingamount);
        // 设置加计抵减转出金额
        dynamicObject.set("jzjtrolloutamount", jzjtRolloutAmount);
        dynamicObject.set("startdate", this.firstDayOfMonth);
        dynamicObject.set("enddate", this.lastDayOfMonth);
        dynamicObject.set("taxpayertype", this.model.getCustom().get("taxPayerType"));
        dynamicObject.set("deadline", this.deadLine);
    }

    /**
     * Adds the named field over all rows; a null list gives zero.
     */
    private BigDecimal getTotalAmount(List<DynamicObject> list, String fieldName) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (list != null) {
            for (DynamicObject item : list) {
                totalAmount = totalAmount.add(item.getBigDecimal(fieldName));
            }
        }
        return totalAmount;
    }

    /**
     * 处理加计抵减转出金额
     */
    private void handleJzjtRolloutAmount(String jzjt, List<DynamicObject> accountingList) {
        for (DynamicObject t : accountingList) {
            // With flag "2", each row gets the share jzjtSum / totalSum, rounded half-up (mode 4)
            // to splitRateScale places. For example, 30 / 120 at scale 4 gives 0.2500, and an
            // amount of 1000 gives a roll-out of 250.0000. A zero total sets both the share and
            // the roll-out to 0 instead of dividing.
            if (StringUtils.equals("2", jzjt)) {
                // 加计抵减销售额和总销售额
                t.set("jzjtxse", this.jzjtSum);
                t.set("xsehe", this.totalSum);
                if (totalSum.intValue() == 0) {
                    t.set("hfbl", 0);
                    t.set("jzjtrolloutamount", 0);
                } else {
                    t.set("hfbl", this.jzjtSum.divide(this.totalSum, this.splitRateScale, 4));
                    t.set("jzjtrolloutamount", t.getBigDecimal("amount").multiply(t.getBigDecimal("hfbl")));
                }
            } else if (StringUtils.equals("1", jzjt)) {
                t.set("jzjtxse", 0);
                t.set("xsehe", 0);
                t.set("hfbl", 0);
                t.set("jzjtrolloutamount", t.getBigDecimal("amount"));
            } else if (StringUtils.equals("0", jzjt)) {
                t.set("jzjtxse", 0);
                t.set("xsehe", 0);
                t.set("hfbl", 0);
                t.set("jzjtrolloutamount", 0);
            }
        }
    }

    /**
     * 处理最终的加计抵减转出金额
     */
    private void handleJzjtAmountFinal(String jzjtFlag, DynamicObject summary, List<DynamicObject> editList, List<DynamicObject> addJzjtList, List<Long> delJzjtList) {
        // Runs after the manual edits are applied, so the summary amounts here already include
        // them.
        if ("1".equals(jzjtFlag)) {
            BigDecimal accountingamount = summary.getBigDecimal("accountingamount");
            BigDecimal jzjtrolloutamount = summary.getBigDecimal("jzjtrolloutamount");
            // 核算金额和加计抵减转出金额不相等时
            if (!accountingamount.equals(jzjtrolloutamount)) {
                // 找到核算金额对应的手动修改
                List<DynamicObject> rowEditList = editList.stream().filter(e -> "accountingamount".equals(e.getString("rowcode"))).collect(Collectors.toList());
                //手动修改行为空
                if (CollectionUtils.isEmpty(rowEditList)) {
                    return;
                }
                // 不修改原有的修改行，直接新增作为加计抵减转出金额修改行
                List<DynamicObject> newRowEditList = new ArrayList<>(rowEditList.size());
                // Each edit of the accounting amount is copied into a new row keyed to
                // jzjtrolloutamount, without its entity id. The original rows stay as they are.
                rowEditList.forEach(r -> {
                    DynamicObject t = BusinessDataServiceHelper.newDynamicObject(r.getDataEntityType().getName());
                    BeanCopyUtils.copyDynamicObjectWithoutEntityid(r, t);
                    t.set("rowcode", "jzjtrolloutamount");
                    newRowEditList.add(t);
                });
                addJzjtList.addAll(newRowEditList);
                // Only reached when accounting-amount edits exist; with none, the summary keeps
                // its differing amounts.
                summary.set("jzjtrolloutamount", accountingamount);
            }
        } else if ("0".equals(jzjtFlag)) {
            // With flag "0", any stored jzjt edit rows are no longer wanted, so their ids are
            // returned for deletion.
            summary.set("jzjtrolloutamount", 0);
            // 只记录待删除的加计抵减转出金额修改行
            List<Long> rowEditIdList = editList.stream().filter(e -> "jzjtrolloutamount".equals(e.getString("rowcode"))).map(e -> e.getLong("id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(rowEditIdList)) {
                return;
            }
            delJzjtList.addAll(rowEditIdList);
        } else if ("2".equals(jzjtFlag)){
            // 设置比例加计抵减的三个金额
            summary.set("jzjtamount",this.jzjtSellAmount);
            summary.set("amountsum",this.totalSellAmount);
            summary.set("splitrate",this.splitRate);
        }
    }
}
