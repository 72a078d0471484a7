/*
 * Builds the ledger of additional VAT input-tax deduction for a general taxpayer: it resolves a
 * deduction rate, runs the configured deduction rules per period, and turns grouped detail rows
 * into summary rows on the add-deduction draft. With no matching rule, summary rows come from the
 * input-tax draft rows through JjdjEngineService; otherwise each rule's detail task is submitted
 * to the thread pool, its rows are grouped by dimension, and each group becomes one summary row.
 * Amounts a user edited on an earlier draft are carried onto rows whose row code matches.
 * insertData also queues saving of both lists, while dynamicRowListFetch only hands summary rows
 * back to a DraftDynamicRowDTO.
 */
package kd.taxc.tcvat.business.service.engine.impl.ybnsr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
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
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.JjdjEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Engine task whose execute runs the whole fetch-and-save pass for the model held by the task and
 * returns null rather than a result object.
 */
public class YbnsrJjdjEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static final Log logger = LogFactory.getLog(YbnsrJjdjEngine.class);
    /**
     * Field name used with REPORT_PERIOD to filter the policy-confirm records in getDeductionRate.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String REPORT_PERIOD = "reportperiod";
    /**
     * Supplies the group-by key function and the grouping of detail rows by account org and
     * business dimension.
     */
    private final DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();
    private JjdjEngineService jjdjEngineService = new JjdjEngineService();

    @Override
    public DynamicObject execute() throws Exception {
        logger.info("开始执行加计抵减台账引擎");
        long start = System.currentTimeMillis();
        // Elapsed time is logged in milliseconds after insertData returns, so it does not cover
        // the save tasks queued inside it.
        insertData((TcvatEngineModel)this.getEngineModel());
        logger.info("结束执行加计抵减台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    public void insertData(TcvatEngineModel model) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>(16);
        List<DynamicObject> detatilList = new ArrayList<>(16);
        // Existing rows and their user edits are read before executeRuleFetch runs, because the
        // fetch replaces the draft's dynamic rows and the new summary rows must be matched back to
        // these old ones by rule id.
        DynamicObjectCollection oldJjdjDraftList = DraftEditService.getDraftList(model,model.getDraftMetaDataDTO().getJjdjJxse());
        DynamicObject[] jjdjDraftEditArr = DraftEditService.getDraftEditList(oldJjdjDraftList);
        executeRuleFetch(model,summaryList,detatilList);
        // Both save tasks are only submitted and their results are not awaited, so insertData can
        // return before the rows are stored.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detatilList));
        DraftEditService.updateNewDraftId(summaryList,oldJjdjDraftList,jjdjDraftEditArr,"ruleid");
    }



    /**
     * Fills summaryList and detatilList in place, then installs summaryList as the add-deduction
     * rows; callers pass empty lists and read them afterwards.
     */
    private void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList, List<DynamicObject> detatilList) throws Exception {
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        DraftMetaDataInfo diffDraftMetaData = model.getDraftMetaDataDTO().getAddDeduction();
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String)model.getCustom().get("skssqq"), (String)model.getCustom().get("skssqz"));
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);
        String ruleAndDraftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        // Edits are looked up by draft number and data status, defaulting to an empty number and
        // the final status when the model's custom map lacks them.
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String)model.getCustom().getOrDefault("draftnumber" ,""),(String)model.getCustom().getOrDefault("datastatus",DraftDynamicRowDTO.FINAL));
        String deductionRate = (String)model.getCustom().get("deductionrate");
        if (StringUtils.isBlank(deductionRate)){
            deductionRate = getDeductionRate(model.getOrgId(), model);
        }
        // A rate such as "10%" becomes "10"; the value "N" comes from getDeductionRate when no
        // policy record exists.
        deductionRate = deductionRate.replace("%", "");
        // With no rate the draft gets an empty row list and the method returns before any rule is
        // read or any add-deduction rows are deleted.
        if ("N".equals(deductionRate)){
            model.getDraftMetaDataDTO().getAddDeduction().setDynamicRowList(summaryList);
            return;
        }
        // Taxpayer type is passed with "zzs" removed, so a value like "zzsybnsr" is looked up as
        // "ybnsr".
        List<DynamicObject> JjdjRuleList = (List) RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.JJDJ, taxPayerType.replace("zzs",""), ruleAndDraftPurpose).get(RuleTypeEnum.JJDJ);
        // Only rules whose configtype is exactly "jjdj" take part; any other JJDJ-type rule is
        // dropped here.
        JjdjRuleList = JjdjRuleList.stream().filter(r -> "jjdj".equals(r.getString("configtype"))).collect(Collectors.toList());
        if (JjdjRuleList.size() == 0) {
            List<DynamicObject> jjdjJxseDraftList = model.getDraftMetaDataDTO().getJjdjJxse().getDynamicRowList();
            summaryList.addAll(jjdjEngineService.getJjdjList(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName(), jjdjJxseDraftList, deductionRate, groupByFunction));
        }else {
            // Each period from the real-quarter list is fetched separately, so one rule yields
            // summary rows for every period it covers.
            for (String date : dateList) {
                Map<String, List<DynamicObject>> amountDetailMap = new HashMap(8);
                for (DynamicObject rule : JjdjRuleList) {
                    // Fresh serial number and dimension map per rule, so dimensions found for one
                    // rule never produce summary rows for another.
                    String serialno = UUID.randomUUID();
                    Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
                    List<Future<Object>> amountFutures = null;
                    // Only rules with rows in entryentity4 start a detail task; for others
                    // dimensionMap stays empty and buildSummaryList adds no summary row for that
                    // rule.
                    if (rule.getDynamicObjectCollection("entryentity4").size() > 0) {
                        YbnsrNewRuleSettingTask inputTaxTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap(), new ConcurrentHashMap(), rule, model, rule.getDynamicObjectCollection("entryentity4"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL), null, "4", "inputtax4", date);
                        amountFutures = ThreadPoolsService.getInstance().submitReturnFuture(inputTaxTask);
                    }
                    if (amountFutures != null) {
                        // Blocks until the task's futures finish; the detail rows are kept for
                        // saving and also grouped, which fills dimensionMap with the keys
                        // buildSummaryList walks.
                        List<DynamicObject> inputTaxList = getFutureList(amountFutures);
                        detatilList.addAll(inputTaxList);
                        amountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(inputTaxList, dimensionMap, groupByFunction);
                    }
                    buildSummaryList(date, rule, summaryList, model, dimensionMap, amountDetailMap, draftEditArr,deductionRate);
                }
            }
        }
        model.getDraftMetaDataDTO().getAddDeduction().setDynamicRowList(summaryList);
        // Runs after the new row list is set on the draft.
        DraftEngineEnum.YBNSR.deleteAddDeduction(model);
    }

    /**
     * 构建草稿实体
     */
    public void buildSummaryList(String date, DynamicObject rule, List<DynamicObject> summaryList, TcvatEngineModel model, final Map<String, String> dimensionMap ,final Map<String, List<DynamicObject>> amountDetailMap,final DynamicObject[] draftEditArr,final String deductionRate) {
        // Reused across dimensions and cleared each time, so a dimension with no detail rows falls
        // back to the "0" defaults instead of inheriting the previous dimension's org and business
        // dimension.
        Map<String, String> dimensionInfoMap = new HashMap(8);
        Long draftmainid = (Long)model.getCustom().getOrDefault("draftid" , 0L);
        for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
            logger.info("dimensionMap:{}", entry.getKey());
            dimensionInfoMap.clear();
            // Same serial number goes on the summary row and, through getAmount, on each of its
            // detail rows, linking the two.
            String summaryAndDetailRelationSerialno = UUID.randomUUID();
            // 获取抵扣金额
            BigDecimal amount = getAmount(summaryAndDetailRelationSerialno, amountDetailMap, entry, "amount",dimensionInfoMap,draftmainid);
            DynamicObject summary = buildSumAccountObj(summaryAndDetailRelationSerialno ,model, date, rule,dimensionInfoMap);
            List<DynamicObject> editList = new ArrayList<>(10);
            // Prefix built from draft number, org, period, account org, business dimension and
            // rule id; a saved edit belongs to this row when its rowcode starts with it.
            String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String)model.getCustom().getOrDefault("draftnumber" ,""), model.getOrgId(), date,dimensionInfoMap.getOrDefault("accountorg", "0"),dimensionInfoMap.getOrDefault("bizdimension", "0"),rule.getString("id"));
            if (draftEditArr.length > 0){
                editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
            }
            // The rule's jjdj value picks the column: "currentoccurrence" fills currentamount,
            // "currentreduction" fills currentdecrease, and any other value leaves both unset.
            if ("currentoccurrence".equals(rule.getString("jjdj"))) {
                summary.set("currentamount", amount);
            }
            if ("currentreduction".equals(rule.getString("jjdj"))) {
                summary.set("currentdecrease", amount);
            }
            // Edit amounts are read from the matched old rows, their origin amounts are updated on
            // the new summary, and then the edited amounts are added, keeping manual adjustments
            // across a refetch.
            Map<String,BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
            DraftEditService.updateDraftEditOriginAmount(summary,rowEditAmountMap,editList);
            DraftEditService.addEditAmount(summary,rowEditAmountMap);
            summaryList.add(summary);
        }
    }

    /**
     * 汇总维度下明细的金额，并回写维度信息、关联流水号和申报表id
     */
    public BigDecimal getAmount(String summaryAndDetailRelationSerialno,Map<String, List<DynamicObject>> inputTaxAmountDetailMap, Map.Entry<String, String> entry, String invoiceamount, Map<String, String> dimensionInfoMap ,final Long draftmainid) {
        // Zero is returned with dimensionInfoMap untouched when the dimension has no detail list.
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (null == inputTaxAmountDetailMap.get(entry.getKey())) {
            return totalAmount;
        }
        for (DynamicObject ruleDetailObj : inputTaxAmountDetailMap.get(entry.getKey())) {
            if (ruleDetailObj.containsProperty(invoiceamount)) {
                // Sums only rows that carry the named field; e.g. details with 100 and 50.25 give
                // 150.25.
                totalAmount = totalAmount.add(ruleDetailObj.getBigDecimal(invoiceamount));
            }
            // Dimension values are overwritten on every row, so the last detail row's values are
            // the ones kept; a literal "null" account org is stored as "0".
            dimensionInfoMap.put("accountorg", "null".equals(ruleDetailObj.getString("accountorg")) ? "0" : ruleDetailObj.getString("accountorg"));
            dimensionInfoMap.put("bizdimension", ruleDetailObj.getString("bizdimension"));
            dimensionInfoMap.put("taxplan", ruleDetailObj.getString("taxplan"));
            ruleDetailObj.set("taxaccountserialno",summaryAndDetailRelationSerialno); //关联主表
            // Detail rows are pointed at the current draft id only when their entity has an sbbid
            // field.
            if (ruleDetailObj.containsProperty("sbbid")){
                ruleDetailObj.set("sbbid",draftmainid);
            }
        }
        return totalAmount;
    }

    public DynamicObject buildSumAccountObj(String serialno, TcvatEngineModel model ,String date, DynamicObject rule,Map<String, String> dimensionInfoMap) {
        // New unsaved row of the add-deduction ledger entity; saving is left to the caller.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName());
        entity.set("sbbid", model.getCustom().getOrDefault("draftid" , 0L));
        entity.set("serialno", serialno);
        entity.set("ruleid", rule.getLong("id"));
        entity.set("org", model.getOrgId());
        entity.set("taxperiod", date);
        entity.set("jjdj", rule.getString("jjdj"));
        entity.set("description", rule.getString("name"));
        entity.set("servicetype", rule.getString("jzjt"));
        entity.set("deadline", model.getCustom().get("deadLine"));
        // Account org must be numeric text here, since it is parsed to Long; a missing value
        // defaults to 0.
        entity.set("accountorg",Long.valueOf(dimensionInfoMap.getOrDefault("accountorg", "0")));
        entity.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension", "0"));
        entity.set("taxplan",dimensionInfoMap.getOrDefault("taxplan", "0"));
        return entity;
    }
    public String getDeductionRate(String orgId,TcvatEngineModel model){
        // Start and end are "yyyy-MM" strings widened to the first day of the start month and the
        // last day of the end month, e.g. "2023-04" to "2023-06" covers April 1 to June 30.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate(), "yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate(), "yyyy-MM"));
        QFilter orgFilter = new QFilter(ORGID_KEY, "=", Long.parseLong(orgId));
        QFilter taxperiodFilter = new QFilter(REPORT_PERIOD, ">=", DateUtils.getDayFirst(startDate)).and(new QFilter(REPORT_PERIOD, "<=", DateUtils.getDayLast(endDate)));
        QFilter draftPurposeFilter = new QFilter("draftpurpose","=",model.getDraftMetaDataDTO().getDraftPurpose());
        // Returns one matching record's rate from the policy-confirm entity, filtered by org,
        // report period range and draft purpose.
        DynamicObject dynamicObject  = QueryServiceHelper.queryOne(model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(),
                "deductionrate",
                new QFilter[] {orgFilter, taxperiodFilter, draftPurposeFilter});
        // "N" is the marker executeRuleFetch checks to skip the whole fetch.
        return dynamicObject == null ? "N" : dynamicObject.getString("deductionrate");
    }

    /**
     * Runs the same fetch as insertData but saves nothing; only summary rows and their column
     * names are placed in the DTO under the add-row key, and the detail list is not returned.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> detailList = new ArrayList<>(10);
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        executeRuleFetch(model,summaryList,detailList);
        ruleFetchMap.put(DraftDynamicRowDTO.ADD_DYNAMIC_ROW_LIST_KEY,summaryList);
        collnameMap.put(DraftDynamicRowDTO.ADD_DYNAMIC_ROW_LIST_KEY,draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName()));
        // putAll adds to the DTO's existing maps, replacing only the add-row key.
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
    }
}
