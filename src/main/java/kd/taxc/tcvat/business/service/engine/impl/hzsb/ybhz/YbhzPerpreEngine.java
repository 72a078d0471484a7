/*
 * Builds the pre-payment (分次预缴) summary draft rows for a summarized-declaration organization and
 * its branches. It loops over each distinct branch, each month of the tax period and each of that
 * branch's sorted pre-payment rules. For each combination it creates one summary row and runs a
 * rule fetch task on the thread pool, which produces accounting detail rows. Those detail amounts
 * are summed into currentamount, and earlier manual edits matched by ruleid are applied on top.
 * Old drafts and edit records are read first, then the old drafts are deleted, the new rows are
 * submitted for saving, and the edits are repointed to the new summaries.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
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
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class YbhzPerpreEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzPerpreEngine.class);

    /**
     * Does its work through side effects: old drafts are deleted and new rows are saved. It always
     * returns null.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总分次预缴引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo perpre = draftMetaDataDTO.getPerpre();
        String summaryEntity = perpre.getAccountMetaDataName();
        Map<String, String> detailMap = perpre.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        //纳税人类型
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();
        //当前机构的多个申报组织
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        // A non-empty hzsbOrgList wins over orglist. Either value is turned into text and parsed
        // as a JSON long array, so a list printing as [101, 102] yields ids 101 and 102.
        String orglistStr;
        if(!CollectionUtils.isEmpty((Collection)hzsbOrgList)){
            orglistStr = hzsbOrgList.toString();
        }else{
            orglistStr = model.getCustom().get("orglist").toString();
        }
        Map<String, String> declareMap = (Map<String, String>)model.getCustom().get("declaremap");
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Removes duplicate branch ids so a branch gets only one set of rows: [101, 101, 102]
        // becomes [101, 102].
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // Old drafts and their edit records must be loaded here, before deletePerpre runs below.
        // The edits are matched against them and later repointed to the new rows.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getPerpre());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        //税款所属期内的各月份
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),(String)model.getCustom().get("skssqq"),(String)model.getCustom().get("skssqz"));
        String deadLine=(String)model.getCustom().get("deadLine");
        for (Long suborgid : orglist) {
            List<DynamicObject> rules = (List) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.PERPRE, "ybnsr", rulePurpose).get(RuleTypeEnum.PERPRE);

            List<DynamicObject> sortedRules = RuleUtils.sortPerpreRules(rules);
            // A branch with no pre-payment rules gets no summary rows at all.
            if (CollectionUtils.isNotEmpty(sortedRules)) {
                //分支机构的申报层级
                String levelName = declareMap.get(suborgid.toString());
                //层级为1时申报类型为2，否则为1
                String declaretype = "1".equals(levelName) ? "2" : "1";
                for (String date : dateList) {
                    //起始日期
                    java.util.Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date,"yyyy-MM"));
                    //结束日期
                    Date lastDayOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(date,"yyyy-MM")));
                    for (DynamicObject rule : sortedRules) {
                        // A fresh serial number per summary row is also handed to the fetch task,
                        // so the detail rows it builds can carry the same link.
                        String serialno = UUID.randomUUID();
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                        DynamicObject summary = new DynamicObject(entityType);
                        summary.set("serialno", serialno);
                        // ruleid is written only when the summary entity defines it. The edit
                        // matching and the final id update both use ruleid as their key.
                        if (summary.containsProperty("ruleid")) {
                            summary.set("ruleid", rule.getLong("id"));
                        }
                        //组织
                        summary.set("org", model.getOrgId());
                        //分支机构
                        summary.set("suborg", suborgid);
                        summary.set("levelname", levelName);
                        summary.set("declaretype", declaretype);
                        summary.set("bizname", rule.get("name"));
                        summary.set("perpreproject", rule.get("perpreproduct"));
                        //开始日期
                        summary.set("startdate", firstDayOfMonth);
                        //结束日期
                        summary.set("enddate", lastDayOfMonth);
                        //纳税人类型
                        summary.set("taxpayertype", taxPayerType);
                        //申报期限
                        summary.set("deadline", deadLine);

                        //按规则取数，生成核算明细
                        NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_PERPRE_DET), null, "", "currentamount", date);
                        // The task runs on the shared pool, and getFutureList collects its output.
                        // The detail rows are therefore complete before they are summed on the
                        // next lines.
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                        List<DynamicObject> accountingList = getFutureList(futures);
                        // Detail rows for every branch, month and rule pile up here and are saved
                        // together after the loops.
                        summaryAccountingList.addAll(accountingList);
                        //汇总核算金额
                        BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                        summary.set("currentamount", accountingamount);

                        // The steps below run in a fixed order. Edits are first matched to this
                        // new row, and the edit records get the freshly fetched amount as their
                        // original amount. Only then is the edited difference added, so a re-fetch
                        // keeps manual adjustments.
                        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        //更新修改记录的原始金额
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        //加上修改金额
                        DraftEditService.addEditAmount(summary, rowEditAmountMap);
                        summaryList.add(summary);
                    }
                }
            }
        }
        //删除旧底稿后保存新数据
        DraftEngineEnum.YBHZ.deletePerpre(model);
        // The detail rows and the summary rows are submitted to the pool as two separate save
        // tasks.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        // Moves the matched edit records from the old draft ids to the new summary rows, again
        // keyed by ruleid.
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        logger.info("结束执行汇总分次预缴引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
