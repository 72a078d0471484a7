/*
 * Looks up a wait-deduction rule by id and starts three YbnsrNewRuleSettingTask runs on the shared
 * thread pool, one each for amount, count and tax amount. Each task gets one of the rule's entry
 * collections, the same detail entity name and its own result field. The futures are returned
 * keyed "amount", "count" and "taxamount" and are not awaited here, so the caller must wait on
 * them to get the results.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;

public class WaitDeductionUtils {
    /**
     * Scans rules in order and returns the first one whose primary key equals waitDeductionId; it
     * returns null on an empty list or no match. equals is used, so a key of another numeric type
     * never matches.
     */
    public static DynamicObject getWaitDeductionRule(Long waitDeductionId,List<DynamicObject> rules) {
        if (rules.isEmpty()) {
            return null;
        }
        for (DynamicObject rule : rules) {
            if (rule.getPkValue().equals(waitDeductionId)){
                return rule;
            }
        }
        return null;
    }
    /**
     * All three tasks share the rule, model, serial number and tax periods and target the entity
     * mapped under "tcvat_wait_deduction_det"; they differ only in the entry collection, the
     * suffix ("", "11", "1") and the field name.
     */
    public static Map<String, List<Future<Object>>> calResult(DynamicObject rule, TcvatEngineModel model, String serialno, List<String> taxperiod) {
        Map<String, String> detailMetaDataNameMap = model.getDraftMetaDataDTO().getWaitDeduction().getDetailMetaDataNameMap();
        Map<String, List<Future<Object>>> futuresMap = new HashMap<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        rule.set("entryentity", entryentity);
        // Each task gets its own fresh pair of concurrent maps, so the three runs share no map
        // state.
        YbnsrNewRuleSettingTask amountRuleTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap(), new ConcurrentHashMap(),
                rule, model, entryentity, serialno, detailMetaDataNameMap.get("tcvat_wait_deduction_det"), null, "", "amount", taxperiod);
        List<Future<Object>> amountFutures = ThreadPoolsService.getInstance().submitReturnFuture(amountRuleTask);
        futuresMap.put("amount",amountFutures);

        DynamicObjectCollection entryentity11 = rule.getDynamicObjectCollection("entryentity11");
        rule.set("entryentity11", entryentity11);
        YbnsrNewRuleSettingTask countRuleTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap(), new ConcurrentHashMap(),
                rule, model, entryentity11, serialno, detailMetaDataNameMap.get("tcvat_wait_deduction_det"), null, "11", "count", taxperiod);
        List<Future<Object>> countFutures = ThreadPoolsService.getInstance().submitReturnFuture(countRuleTask);
        futuresMap.put("count",countFutures);

        DynamicObjectCollection entryentity1 = rule.getDynamicObjectCollection("entryentity1");
        rule.set("entryentity1", entryentity1);
        YbnsrNewRuleSettingTask taxRuleTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap(), new ConcurrentHashMap(),
                rule, model, entryentity1, serialno, detailMetaDataNameMap.get("tcvat_wait_deduction_det"), null, "1", "taxamount", taxperiod);
        List<Future<Object>> taxFutures = ThreadPoolsService.getInstance().submitReturnFuture(taxRuleTask);
        futuresMap.put("taxamount",taxFutures);
        return  futuresMap;
    }
}
