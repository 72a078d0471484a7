/*
 * Builds the tax-reduction ledger for each month of the declaration period and each distinct
 * sub-organisation: every reduction rule found for that org runs a NewHzRuleSettingTask on the
 * thread pool, which yields detail rows, and one summary row is made per rule. The summary carries
 * rule data and the summed detail amount from setCommon. Earlier drafts are read before anything
 * is deleted, so that manual edits matched by "ruleid" can be carried onto the new summaries.
 * Afterwards the old drafts are deleted, the summaries are grouped, and details, summaries and
 * groups are saved. The last step repoints the edit records to the new summary ids.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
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
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 减免税条目
 */
public class YbhzTaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzTaxReductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行减免税台账引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo taxReduction = draftMetaDataDTO.getTaxReduction();
        String summaryEntity = taxReduction.getAccountMetaDataName();
        Map<String, String> detailMap = taxReduction.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();
        //兼容hzsbOrgList组织分页
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        // A paged org list under "hzsbOrgList" takes precedence; when it is null or empty the full
        // "orglist" value is used instead, and either value's toString must parse as a JSON array
        // of longs, e.g. a List printing as "[101, 102]".
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist")
                    .toString();
        }
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Duplicate org ids are removed so that the same org's rules are not run twice in one
        // month, which would produce duplicate summaries and detail rows.
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        // Maps each sub-org id, as a string, to its level name; setCommon reads it to fill
        // levelname and derive declaretype.
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        //找出已存在的已申报上传或者已申报的金额信息和已经人为编辑的金额信息及备注
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getTaxReduction());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        // Each entry is a month in "yyyy-MM" form, as the parsing below requires; one summary per
        // rule is produced for every such month.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        for (String date : dateList) {
            Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM"));
            Date lastDayOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM")));
            for (Long suborgid : orglist) {
                // Only the REDUCE entry of the returned map is used; an org with no such rules
                // contributes nothing for this month.
                List<DynamicObject> rules = (List) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.REDUCE, "ybnsr", rulePurpose).get(RuleTypeEnum.REDUCE);
                if (rules != null && rules.size() > 0) {
                    for (DynamicObject rule : rules) {
                        // The same serial number is given to the rule task and stored on the
                        // summary by setCommon, which is what ties the detail rows to their
                        // summary.
                        String serialno = UUID.randomUUID();
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                        DynamicObject summary = new DynamicObject(entityType);
                        //构造期初规则明细-规则匹配子任务
                        NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL), null, "", "", date);
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                        List<DynamicObject> accountingList = getFutureList(futures);
                        summaryAccountingList.addAll(accountingList);
                        // setCommon must run before the edit matching below, because matching keys
                        // on the "ruleid" that it sets.
                        setCommon(suborgid, suborgDeclarationMap, model, accountingList, rule, serialno, summary);
                        summary.set("startdate", firstDayOfMonth);
                        summary.set("enddate", lastDayOfMonth);
                        //寻找符合条件的DraftEdit/数组换行更新原始值
                        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                        // Edit amounts are read first, then the edit records' original amounts are
                        // refreshed from the newly fetched summary, and only then are the edit
                        // amounts added back onto the summary.
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        DraftEditService.addEditAmount(summary, rowEditAmountMap);
                        summaryList.add(summary);
                    }
                }
            }
        }
        //删除当前的草稿
        DraftEngineEnum.YBHZ.deleteTaxReduce(model);
        List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData(taxPayerType, model, summaryList);
        // The three lists are submitted as separate save tasks and execute does not wait for them
        // before updating draft ids and returning null.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
        //更新DraftEdit和数据数组的ID
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        logger.info("结束执行减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Fills a summary row from the org, the rule and its detail rows. declaretype is "2" when the
     * org's level name is "1" and "3" for any other value, including an org missing from the map.
     */
    public void setCommon(Long suborgid, Map<String, String> suborgDeclarationMap, EngineModel model, List<DynamicObject> accountingList, DynamicObject rule, String serialno, DynamicObject dynamicObject) {
        //构造期初规则明细
        String levename = suborgDeclarationMap.get(String.valueOf(suborgid));
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("suborg", suborgid);
        dynamicObject.set("declaretype", "1".equals(levename) ? "2" : "3");
        dynamicObject.set("levelname", levename);
        dynamicObject.set("description", rule.getString("name"));
        dynamicObject.set("ruleid", rule.get("id"));
        dynamicObject.set("taxreductionid", rule.getDynamicObject("deductiontype").get("id"));
        dynamicObject.set("taxreductioncode", rule.getDynamicObject("deductiontype").get("number"));
        dynamicObject.set("taxreductionname", rule.getDynamicObject("deductiontype").getString("name"));
        dynamicObject.set("taxreductiontype", rule.getString("reductiontype"));
        // currentamount is the sum of the detail rows' "amount", e.g. details of 100 and 50 give
        // 150.
        BigDecimal totalAmount = IncomeUtils.getInvoiceTotalAmount(accountingList, "amount");
        dynamicObject.set("currentamount", totalAmount);
        // Creator and modifier are both the current request user, stamped with the current time.
        dynamicObject.set("creater", RequestContext.get().getUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifydate", new Date());
        dynamicObject.set("deadline", model.getCustom()
                .get("deadLine"));
        dynamicObject.set("taxpayertype", model.getCustom().get("taxPayerType"));
    }
}
