/*
 * Builds the monthly input-tax additional-deduction ledger rows from the deduction, roll-out,
 * immediate-levy-refund input tax and income rows held in the model's draft metadata. Both entry
 * points run executeRuleFetch, which groups each month's rows by the model's dimension key and,
 * for each of the two row types in getAddDeductRow, builds one entity per dimension through
 * buildSumAccountObj. That method fills the current amount and the current decrease from
 * getCurrentAmount and getCurrentDecreaseAmount, scaled by the deduction rate and the sales share
 * from getIncomeSaleAmou. execute hands the rows to a partition save task on the thread pool.
 * dynamicRowListFetch instead sorts and numbers them and places them in a DraftDynamicRowDTO.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.IAccountEngine;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

import org.apache.commons.lang.StringUtils;

public class AddDeductionEngine implements IAccountEngine<TcvatEngineModel> {

    private static final Log logger = LogFactory.getLog(AddDeductionEngine.class);
    /**
     * Column names for the org and report-period conditions that getDeductionRate uses on the
     * policy-confirmation entity.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String REPORT_PERIOD = "reportperiod";

    /**
     * Roll-out types whose accountingamount getCurrentDecreaseAmount subtracts from the
     * general-project roll-out total.
     */
    private  static final String ROLLOUTTYPE_10 = "10";
    private static final String ROLLOUTTYPE_11 = "11";
    /**
     * Income tax-method types counted as the excluded part in getIncomeSaleAmou; all other types
     * count only toward the total.
     */
    private final Set<String> INCOMETAXMETHOD = Sets.newHashSet("19","20");

    /**
     * Supplies the grouping function that turns a row into the dimension key used to split each
     * month's rows.
     */
    private final DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();
    /**
     * Builds the rows and queues them for saving, timing the run in the log; the org id comes from
     * the model.
     */
    @Override
    public void execute(TcvatEngineModel model) {
        logger.info("开始执行进项税额加计抵减台账引擎");
        long start = System.currentTimeMillis();
        String orgId = model.getOrgId();
        insertData(orgId, model);
        logger.info("结束执行进项税额加计抵减台账引擎，耗时：" + (System.currentTimeMillis() - start));
    }

    /**
     * executeRuleFetch fills the list first, so the save task only ever receives the finished
     * rows, including an empty list when the rate is "N".
     */
    public void insertData(String orgId, TcvatEngineModel model) {

        List<DynamicObject> result = new ArrayList<>(16);
        executeRuleFetch(model, result);
        // The save runs as a task submitted to the shared thread pool rather than on this thread,
        // so the list must not be changed after this call.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(result));
    }

    /**
     * Fills summaryList with one row per month, per row type and per dimension, stores it on the
     * model's AddDeduction DTO and then calls the enum's deleteAddDeduction with the model. The
     * income row list is streamed without a null check, so it must be present.
     */
    private void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList) {
        //数据库字段预处理
        Object deadLine = model.getCustom().get("deadLine");
        //日期预处理
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String)model.getCustom().get("skssqq"), (String)model.getCustom().get("skssqz"));
        //准备好需要用到的数据集合
        List<DynamicObject> incomeSummarys = model.getDraftMetaDataDTO().getIncome().getDynamicRowList();
        List<DynamicObject> rollOutSummarys = model.getDraftMetaDataDTO().getRollOut().getDynamicRowList();
        List<DynamicObject> deductionSummarys = model.getDraftMetaDataDTO().getDeduction().getDynamicRowList();
        List<DynamicObject> jzjtjxseSummarys = model.getDraftMetaDataDTO().getJzjtjxse().getDynamicRowList();

        //按照维度条件分组
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);
        // The draft purpose also filters the provision-plan query; the plan result is only tested
        // for null, as a switch for skipping empty months.
        String ruleAndDraftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        DynamicObject provisionSharePlanObj = DeclareServiceHelper.queryOneProvisionPlan(
                Collections.singletonList(Long.valueOf(model.getOrgId())),
                DateUtils.stringToDate(model.getEndDate()),
                DateUtils.stringToDate(model.getEndDate()),
                1L,
                1L, ruleAndDraftPurpose);
        // A rate passed in through the model wins; only a blank one is looked up in the policy
        // confirmation. That lookup returns "" when no record exists, and both amount methods then
        // yield zero.
        String deductionRate = (String) model.getCustom().get("deductionrate");
        if (StringUtils.isBlank(deductionRate)){
            deductionRate = getDeductionRate(model.getOrgId(), model);

        }
        // The "%" sign is stripped here, so the amount methods get a bare number such as "0.15".
        deductionRate=deductionRate.replace("%","");
        // Only a rate of "N" ends the run early with an empty row list. The looked-up rate maps
        // "N" to "0", so this branch is reached only through the model's own value.
        if("N".equals(deductionRate)){
            model.getDraftMetaDataDTO().getAddDeduction().setDynamicRowList(summaryList);
            return;
        }
        // Each entry is a month in "yyyy-MM" form; every filter below keeps only rows whose
        // taxperiod equals it.
        for (String date : dateList) {
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM"));
            // Without deduction rows the map stays empty rather than null, so the size checks and
            // lookups below need no null guard.
            Map<String, List<DynamicObject>> deductionDimensionMap = new HashMap<>(16);//认证抵扣维度数据
            if(deductionSummarys != null) {
                deductionDimensionMap = deductionSummarys.stream().filter(one -> date.equals(one.getString("taxperiod")))
                        .collect(Collectors.groupingBy(groupByFunction));
            }
            Map<String, List<DynamicObject>> rollOutDimensionMap = new HashMap<>(16);//转出数据维度数据
            if(rollOutSummarys != null) {
                rollOutDimensionMap = rollOutSummarys.stream().filter(one -> date.equals(one.getString("taxperiod")))
                        .collect(Collectors.groupingBy(groupByFunction));
            }

            Map<String, List<DynamicObject>> jzjtjxseDimensionMap = new HashMap<>(16);//即征即退进项税额维度数据
            if(jzjtjxseSummarys != null) {
                jzjtjxseDimensionMap = jzjtjxseSummarys.stream().filter(one -> date.equals(one.getString("taxperiod")))
                        .collect(Collectors.groupingBy(groupByFunction));
            }

            // Only when a provision plan exists is a month with no deduction and no roll-out rows
            // skipped; otherwise it still gets one row per row type from the fallback branch.
            if (null != provisionSharePlanObj) {
                if (deductionDimensionMap.size() == 0 && rollOutDimensionMap.size() == 0) {
                    continue;
                }
            }
            // Dimensions come from deduction and roll-out keys only. A dimension present only in
            // the immediate-levy-refund map gets no row of its own.
            Set<String> dimesionSet = new HashSet<>(deductionDimensionMap.size() + rollOutDimensionMap.size());
            dimesionSet.addAll(deductionDimensionMap.keySet());
            dimesionSet.addAll(rollOutDimensionMap.keySet());
            List<DynamicObject> incomeSummary = incomeSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList());
            // The map has a fixed order, so within a month all dimensions get their "1" row before
            // any gets its "2" row.
            Set<Map.Entry<String, String>> entries = getAddDeductRow().entrySet();
            Iterator<Map.Entry<String, String>> it = entries.iterator();
            // The sales share is computed once per month from all its income rows, regardless of
            // dimension, and reused for every row of that month.
            BigDecimal divideAmou = getIncomeSaleAmou(incomeSummary);
            while (it.hasNext()){
                Map.Entry<String, String> map = it.next();
                // A missing key in any map becomes an empty list, so buildSumAccountObj can sum
                // each list without null checks.
                if (dimesionSet.size() > 0){
                    for (String s: dimesionSet){

                        List<DynamicObject> deductionSummary = null == deductionDimensionMap.get(s)?new ArrayList<>(8):deductionDimensionMap.get(s);
                        List<DynamicObject> rollOutSummary = null == rollOutDimensionMap.get(s)?new ArrayList<>(8):rollOutDimensionMap.get(s);
                        List<DynamicObject> jzjtjxseSum = null == jzjtjxseDimensionMap.get(s)?new ArrayList<>(8):jzjtjxseDimensionMap.get(s);
                        DynamicObject entity = buildSumAccountObj( model.getOrgId(), model, deadLine, deductionSummary,rollOutSummary, deductionRate, date, lastDateOfMonth,jzjtjxseSum,divideAmou,map);
                        summaryList.add(entity);
                    }
                } else {
                    // With no dimension keys, one row per row type is built from all of the
                    // month's rows, and missing source lists become empty lists.
                    List<DynamicObject> deductionSummary = deductionSummarys!=null?deductionSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList()):new ArrayList<>();
                    List<DynamicObject> rollOutSummary = rollOutSummarys!=null?rollOutSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList()):new ArrayList<>();
                    List<DynamicObject> jzjtjxseSum = jzjtjxseSummarys!=null?jzjtjxseSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList()):new ArrayList<>();
                    DynamicObject entity = buildSumAccountObj( model.getOrgId(), model, deadLine, deductionSummary, rollOutSummary, deductionRate, date, lastDateOfMonth,jzjtjxseSum,divideAmou,map);
                    summaryList.add(entity);
                }
            }
        }
        // The same list object the caller passed in is stored, so the caller and the DTO see the
        // same rows.
        model.getDraftMetaDataDTO().getAddDeduction().setDynamicRowList(summaryList);
        DraftEngineEnum.YBNSR.deleteAddDeduction(model);
    }


    /**
     * Creates one ledger entity for a single month, dimension and row type. The map entry's key
     * ("1" or "2") selects the formulas, and its value is stored as the service type label.
     */
    public DynamicObject buildSumAccountObj(String orgId, TcvatEngineModel model, Object deadLine,
                                            List<DynamicObject> deductionSummary, List<DynamicObject> rollOutSummary, String deductionRate,
                                            String date, Date lastDateOfMonth,List<DynamicObject> jzjtjxseSum,BigDecimal divideAmou,Map.Entry<String, String> map) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName());
        // sbbid is only set when the metadata has that property, defaulting to 0 when no draft id
        // is in the custom map.
        if (entity.containsProperty("sbbid")) {
            entity.set("sbbid", model.getCustom().getOrDefault("draftid", 0l));
        }
        entity.set("org", orgId);
        entity.set("servicetype", map.getValue());
        // The deduction total sums taxamount, and the input total sums jzjtjxtax from the
        // immediate-levy-refund rows. Both feed the two amount methods below.
        BigDecimal totalTaxAmoumt = BigDecimal.ZERO;
        BigDecimal totalInputTaxAmount = BigDecimal.ZERO;//可抵税额
        for (DynamicObject object : deductionSummary) {
            totalTaxAmoumt = totalTaxAmoumt.add(object.getBigDecimal("taxamount"));
        }
        for (DynamicObject object : jzjtjxseSum) {
            totalInputTaxAmount = totalInputTaxAmount.add(object.getBigDecimal("jzjtjxtax"));
        }
        entity.set("currentamount", getCurrentAmount(Long.valueOf(orgId), deductionRate, totalTaxAmoumt, totalInputTaxAmount,divideAmou,map.getKey()));
        entity.set("currentdecrease", getCurrentDecreaseAmount(Long.valueOf(orgId), deductionRate, totalTaxAmoumt, totalInputTaxAmount,rollOutSummary,divideAmou,map.getKey()));
        entity.set("rowno", map.getKey());
        entity.set("taxperiod", date);
        // Only for the "sjjt" draft purpose does the row get a date, the last day of its month.
        if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
            entity.set("taxperioddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM")));
        }
        entity.set("deadline",deadLine);
        // The org, dimension and plan ids are copied from the first roll-out row if one exists,
        // else from the first deduction row. With neither, they stay unset.
        DynamicObject dynamicObject = null;
        if (deductionSummary.size() > 0) {
            dynamicObject = deductionSummary.get(0);
        }
        if (rollOutSummary.size() > 0){
            dynamicObject = rollOutSummary.get(0);
        }
        if (null != dynamicObject){
            entity.set("accountorg",dynamicObject.getLong("accountorg"));
            entity.set("bizdimension",dynamicObject.getLong("bizdimension"));
            entity.set("taxplan",dynamicObject.getLong("taxplan"));
        }
        return entity;
    }

    /**
     * 获取政策确认中维护的加计抵减比例
     */
    private String getDeductionRate(String orgId, TcvatEngineModel model) {
        // The period spans from the first day of the start month to the last day of the end month
        // of the model, both parsed as "yyyy-MM".
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate(), "yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate(), "yyyy-MM"));
        QFilter orgFilter = new QFilter(ORGID_KEY, "=", Long.parseLong(orgId));
        QFilter taxperiodFilter = new QFilter(REPORT_PERIOD, ">=", DateUtils.getDayFirst(startDate)).and(new QFilter(REPORT_PERIOD, "<=", DateUtils.getDayLast(endDate)));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(), "deductionrate", new QFilter[]{orgFilter, taxperiodFilter, draftPurposeFilter});
        // No policy record gives "", which makes both amount methods return zero rather than
        // failing.
        if (dynamicObject == null) {
            return "";
        }
        // "N" becomes "0"; any other value is treated as a percentage. For example, a stored "15%"
        // is stripped to 15 and divided by 100, giving 0.15.
        return "N".equals(dynamicObject.getString("deductionrate")) ? "0" : BigDecimalUtil.divideObject(
                BigDecimalUtil.toBigDecimal(dynamicObject.getString("deductionrate").replace("%", "")), 100, 2).toPlainString();
    }

    /**
     * Row "1": (deduction tax − immediate-levy-refund input tax) × rate, scaled by the sales share
     * unless the tcvat parameter adddeduction_jsfs is on. For example, 1000 and 200 at rate 0.10
     * give 80, and a share of 0.75 gives 60. Any other row: input tax × rate, for example 200 ×
     * 0.10 = 20.
     */
    private BigDecimal getCurrentAmount(Long orgid,String deductionRate, BigDecimal totalTaxAmoumt, BigDecimal totalInputTaxAmount,BigDecimal divideAmou,String key) {

        if (StringUtils.isEmpty(deductionRate)) {
            return BigDecimal.ZERO;
        }
        if ("1".equals(key)) {
            BigDecimal oldResult =  BigDecimalUtil.multiplyObject(
                    BigDecimalUtil.subtractObject(totalTaxAmoumt,totalInputTaxAmount), new BigDecimal(deductionRate.replace("%","")), 8, 4);
            // The parameter is read per org and unboxed, so it must resolve to a Boolean for row
            // "1".
            Boolean adddeductionJsfs = (Boolean)SystemParamUtil.getAppParameter("tcvat", "adddeduction_jsfs", orgid);
            if (adddeductionJsfs){
                return  oldResult;
            }
            return BigDecimalUtil.multiplyObject(oldResult,divideAmou,8,4);
        }
        return BigDecimalUtil.multiplyObject(
                totalInputTaxAmount, new BigDecimal(deductionRate.replace("%","")), 2, 4);
    }

    /**
     * @return 销售比例
     */
    private BigDecimal getIncomeSaleAmou(List<DynamicObject> incomeSummary) {

        // Returns 1 − (amount of income rows with type 19 or 20 ÷ all income amounts), rounded
        // HALF_UP to 8 places. For example, 250 of 1000 gives 0.75.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal mstotal = BigDecimal.ZERO;
        for (DynamicObject dyn : incomeSummary) {
            String taxmethodtype = dyn.getString("taxmethodtype");
            BigDecimal taxamount = dyn.getBigDecimal("taxamount");
            if (INCOMETAXMETHOD.contains(taxmethodtype)) {
                mstotal = mstotal.add(taxamount);
            }
            total = total.add(taxamount);
        }
        // Zero total income (also when there are no income rows) returns 1, so the share never
        // divides by zero and leaves amounts unscaled.
        if (total.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ONE;
        } else {
            return BigDecimal.ONE.subtract(mstotal.divide(total,8,RoundingMode.HALF_UP));
        }
    }

    /**
     * Sums accountingamount over all roll-out rows and separately over types 10 and 11, plus
     * jzjtrolloutamount over rows whose jzjt flag is "1" or "2". The base is total − types 10/11 −
     * refund roll-out; for example, 500 − 100 − 50 = 350.
     */
    private BigDecimal getCurrentDecreaseAmount(Long orgid,String deductionRate, BigDecimal decuctionTotalTaxAmoumt, BigDecimal totalInputTaxAmount, List<DynamicObject> list,BigDecimal divideAmou,String key) {
        BigDecimal totalTaxAmoumt = BigDecimal.ZERO;
        BigDecimal taxAmoumt = BigDecimal.ZERO;
        BigDecimal jzjtTotalRolloutAmount = BigDecimal.ZERO;
        if (StringUtils.isEmpty(deductionRate)) {
            return BigDecimal.ZERO;
        }
        for (DynamicObject object : list) {
            String jzjt = object.getString("jzjt");
            String rollouttype = object.getString("rollouttype");
            totalTaxAmoumt = totalTaxAmoumt.add(object.getBigDecimal("accountingamount"));
            if (ROLLOUTTYPE_10.equals(rollouttype) || ROLLOUTTYPE_11.equals(rollouttype)) {
                taxAmoumt = taxAmoumt.add(object.getBigDecimal("accountingamount"));
            }

            // 即征即退部分
            if("1".equals(jzjt) || "2".equals(jzjt)) {
                jzjtTotalRolloutAmount = jzjtTotalRolloutAmount.add(object.getBigDecimal("jzjtrolloutamount"));
            }
        }
        // Row "1" with the parameter on: (350 + (deduction tax − refund input tax) × (1 − share))
        // × rate. For example, 1000 − 200 = 800; 800 × 0.25 = 200; 550 × 0.10 = 55. With the
        // parameter off: 350 × 0.10 × 0.75 = 26.25.
        if ("1".equals(key)){
            Boolean adddeductionJsfs = (Boolean)SystemParamUtil.getAppParameter("tcvat", "adddeduction_jsfs", orgid);
            if (adddeductionJsfs){
                return BigDecimalUtil.multiplyObject(
                        BigDecimalUtil.addObject(totalTaxAmoumt.subtract(taxAmoumt).subtract(jzjtTotalRolloutAmount),
                                BigDecimalUtil.multiplyObject(decuctionTotalTaxAmoumt.subtract(totalInputTaxAmount),BigDecimal.ONE.subtract(divideAmou),8,4)), new BigDecimal(deductionRate),8,4);
            }
            BigDecimal oldResult =  BigDecimalUtil.multiplyObject(
                    totalTaxAmoumt.subtract(taxAmoumt).subtract(jzjtTotalRolloutAmount), new BigDecimal(deductionRate),8,4);
            return BigDecimalUtil.multiplyObject(oldResult,divideAmou,8,4);
        }
        // Rows other than "1" use only the refund roll-out amount, for example 50 × 0.10 = 5.
        return BigDecimalUtil.multiplyObject(
                jzjtTotalRolloutAmount, new BigDecimal(deductionRate), 2, 4);
    }

    /**
     * Returns a new ordered map on each call: key "1" is the general taxation row and key "2" the
     * immediate-levy-refund row. The keys become rowno and select the formulas, and the localized
     * labels become the service type.
     */
    public Map<String, String> getAddDeductRow(){
        // An anonymous LinkedHashMap subclass with an instance initializer keeps insertion order.
        // Being serializable, it declares its own serialVersionUID.
        return new LinkedHashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("1", ResManager.loadKDString("一般计税项目", "AddDeductionEngine_0", "taxc-tcvat", new Object[0]));
                put("2", ResManager.loadKDString("即征即退项目", "AddDeductionEngine_1", "taxc-tcvat", new Object[0]));
            }
        };
    }


    /**
     * Builds the same rows as the save path for the draft's dynamic row list. Because
     * executeRuleFetch is reused, it also sets the AddDeduction DTO and triggers
     * deleteAddDeduction.
     */
    public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
        List<DynamicObject> summaryList = new ArrayList<>(10);
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        // The stream sort is stable, so rows of the same month keep their row-type then dimension
        // order from executeRuleFetch.
        executeRuleFetch(model, summaryList);
        //按所属期排序
        summaryList = summaryList.stream().filter(s-> kd.bos.dataentity.utils.StringUtils.isNotBlank(s.getString("taxperiod"))).sorted(Comparator.comparing(s -> s.getString("taxperiod"))).collect(Collectors.toList());
        // numbered as the sheet numbers its rows, so a recalculation ("modify") returns each row on its own line
        for (int i = 0; i < summaryList.size(); i++) {
            summaryList.get(i).set("ewblxh", i + 1);
        }
        // Rows and the column names of the add-deduction metadata are stored under the same key,
        // so the draft can match values to columns.
        ruleFetchMap.put(DraftDynamicRowDTO.ADD_DYNAMIC_ROW_LIST_KEY, summaryList);
        collnameMap.put(DraftDynamicRowDTO.ADD_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName()));
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
    }

}
