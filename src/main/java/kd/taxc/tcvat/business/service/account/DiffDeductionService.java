/*
 * Keeps the difference-deduction ledger in step with the income and difference drafts. save copies
 * edited ynse and jzjtynse values onto the stored ledger records and sets the policy-confirm
 * status to "2" in one transaction. The updateDiffDeductOfBqsjkceDraft pair recomputes each
 * deduction row from the income and difference summaries. It then writes the rows back into the
 * engine model's draft metadata and into the row DTO's maps. The query helpers read difference
 * drafts and the previous or current declaration's fb3 rows, and doGetQcyeFromFb3 picks a value
 * from those rows by row number. The doGet…DeductAmount methods choose an amount from the rule's
 * switches.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DiffDeductionEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 差异扣除台账
 */
public class DiffDeductionService {

    /**
     * 保存按钮
     *
     * @param customParams
     * @param entryentity
     */
    public static void save(Map<String, Object> customParams, DynamicObjectCollection entryentity) {

        // When the grid has no rows, nothing is loaded or saved and no status changes.
        if (!entryentity.isEmpty()) {
            Object orgid = customParams.get("orgid");
            // Only the first seven characters of skssqq are kept as the period key, so a start
            // string shorter than seven characters throws StringIndexOutOfBoundsException.
            Object taxperiod = ( (String) customParams.get("skssqq")).substring(0, 7);
            DraftMetaDataDTO diffDeductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
            // Each grid row carries its stored record's key in id1, and those keys load the
            // records of the ledger entity named by the diff-deduct metadata.
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    entryentity.stream().map(o -> o.getLong("id1")).toArray(),
                    MetadataServiceHelper.getDataEntityType(diffDeductionMetaData.getDiffDeduct().getAccountMetaDataName()));
            // Grid rows are indexed by id1 so that each loaded record finds its edited row; when
            // two rows share an id1, the first one is kept.
            Map<Long, DynamicObject> updateMap = entryentity.stream().collect(Collectors.toMap(o -> o.getLong("id1"), o -> o, (o1, o2) -> o1));
            // Only org, ynse and jzjtynse are copied onto the stored record, and every other field
            // keeps its stored value.
            for (DynamicObject dObj : load) {
                DynamicObject dynamicObject = updateMap.get(dObj.getLong("id"));
                dObj.set("org", orgid);
                dObj.set("ynse", dynamicObject.get("ynse"));
                dObj.set("jzjtynse", dynamicObject.get("jzjtynse"));
            }
            // The save and the status update share one transaction, so a failing status update
            // also undoes the saved rows.
            try (
                    TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(load);
                    // For zzsybnsr the status is keyed by org and the seven-character period, and
                    // for any other taxpayer type it is keyed by the full skssqq to skssqz date
                    // range.
                    if ("zzsybnsr".equals(customParams.get("taxpayertype"))) {
                        StatusService.updateStatus((String) orgid, (String) taxperiod, "2",
                                diffDeductionMetaData.getPolicyConfirm().getAccountMetaDataName(), diffDeductionMetaData.getDraftPurpose());
                    }else{
                        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
                        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
                        StatusService.updateStatus((String) orgid, skssqq, skssqz, "2",
                                diffDeductionMetaData.getPolicyConfirm().getAccountMetaDataName(), diffDeductionMetaData.getDraftPurpose());
                    }
                } catch (Throwable e) {
                    // The transaction is marked for rollback before the error is rethrown, so
                    // closing the handle does not commit the partial work.
                    h.markRollback();
                    throw e;
                }
            }

        }
    }
    /**
     *回写
     */
    public void updateDiffDeductionDraft(Map<String, Object> params) {
        // Writes the sum of the fieldName column of the difference-draft rows whose deductproject
        // is bqsjkce into the matching actual-deduction summary record. params must supply
        // difftype, orgid, skssqq, skssqz, deadline and fieldName.
        String difftype = (String) params.get("difftype");
        String orgid = (String) params.get("orgid");
        Date skssqq = DateUtils.stringToDate(params.get("skssqq").toString());
        Date skssqz = DateUtils.stringToDate(params.get("skssqz").toString());
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        // This filter matches every period that PeriodService lists between skssqq and skssqz.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter deadLineFilter = new QFilter("deadline", "=", params.get("deadline"));
        QFilter difftypeFilter = new QFilter("difftype.number", "=", difftype);
        // When params leave them out, the purpose defaults to nssb and the taxpayer type to
        // zzsybnsr, and purpose sjjt switches the summary entity to its sjjt variant.
        String draftPurpose = (String) params.getOrDefault("draftpurpose","nssb");
        String taxPayerType = (String)params.getOrDefault("taxPayerType","zzsybnsr");
        //查询本期实际扣除金额汇总
        DynamicObject[]  diffDeductDraftArr = BusinessDataServiceHelper.load("sjjt".equals(draftPurpose)?DraftConstant.YBNSR_SJKCE_SUMMARY_SJJT:DraftConstant.YBNSR_SJKCE_SUMMARY, "id," + params.get("fieldName"),
                new QFilter[]{orgFilter,taxPeriodFilter,deadLineFilter, difftypeFilter});
        // When no summary record matches, there is nothing to write back.
        if (diffDeductDraftArr.length==0)return;
        DraftMetaDataDTO diffDraftMetaData = DraftMetaDataDTO.getMetaData(draftPurpose,taxPayerType);
        QFilter deductprojectFilter = new QFilter("deductproject", "=", "bqsjkce");
        // The aggregate query returns a single row that holds the sum under the alias amount.
        DynamicObject diffDraftArr = QueryServiceHelper.queryOne(diffDraftMetaData.getDiff()
                .getAccountMetaDataName(), "sum(" + params.get("fieldName") + ") as amount",
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, difftypeFilter, deductprojectFilter});
        BigDecimal amount = diffDraftArr.getBigDecimal("amount");
        // Only the first loaded summary record receives the total, even when the filters match
        // several.
        diffDeductDraftArr[0].set((String)params.get("fieldName"),amount);
        SaveServiceHelper.save(diffDeductDraftArr);
    }
    /**
     * 查询草稿
     *
     * @param orgId 税务组织
     *
     * @param skssqq 税款所属期起
     *
     * @param skssqz 税款所属期止
     *
     * @return
     */
    public DynamicObjectCollection queryDiffDeductionDraft(String orgId, Date skssqq, Date skssqz, DraftMetaDataDTO draftMetaDataDTO,String deadLine) {
        // Reads every sub-field of the diff draft entity for the org, every listed period and the
        // deadline, and returns a query collection, not loaded objects.
        String accountMetaDataName = draftMetaDataDTO.getDiff().getAccountMetaDataName();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        DynamicObjectCollection draftCollection =
                QueryServiceHelper.query(accountMetaDataName, MetadataUtil.getAllSubFieldString(accountMetaDataName),
                        new QFilter[]{orgFilter, taxPeriodFilter,deadLineFilter});
        return draftCollection;
    }

    public DynamicObjectCollection getPreFb3(String orgId, String taxPayerType, String skssqq, String skssqz) {
        // The month offset between skssqq and skssqz is passed to the previous-declaration lookup,
        // and that declaration's fb3 rows give ewblxh and qmye.
        String preSbbid = YbnsrServiceHelper.queryYbnsrPre(orgId, taxPayerType, skssqq, skssqz, TcvatCommonUtil.getMonthOffset(skssqq, skssqz));
        DynamicObjectCollection fb3List =
                QueryServiceHelper.query("tcvat_ybnsr_fb3", "ewblxh,qmye",
                        new QFilter[]{new QFilter("sbbid", "=", preSbbid)});
        return fb3List;
    }
    public DynamicObjectCollection getCurrentFb3(String orgId, String taxPayerType, String skssqq, String skssqz) {
        // Offset 0 asks for the declaration of the given period itself, and when none exists an
        // empty collection is returned, so callers have nothing to loop over.
        DynamicObject currentSbb = YbnsrService.queryYbnsr(orgId, taxPayerType, skssqq, skssqz, 0, null);
        if(null==currentSbb) return new DynamicObjectCollection();
        DynamicObjectCollection fb3List =
                QueryServiceHelper.query("tcvat_ybnsr_fb3", "ewblxh,bqsjkcje",
                        new QFilter[]{new QFilter("sbbid", "=", currentSbb.getString("id"))});
        return fb3List;
    }
    /**
     * 获取上期余额
     * @param fb3List
     * @param qcyefield
     * @return
     */
    public BigDecimal doGetQcyeFromFb3(DynamicObjectCollection fb3List,int index,String qcyefield) {
        // ewblxh counts from 1 while index counts from 0, so index 2 reads row 3. The first
        // matching row wins, and when no row matches the result is zero.
        for (DynamicObject fb3 : fb3List) {
            if (fb3.getInt("ewblxh")==index+1){
                return fb3.getBigDecimal(qcyefield);
            }
        }
        return BigDecimal.ZERO;
    }
    public BigDecimal sumCurrentAmount(List<DynamicObject> summaryList, Predicate<DynamicObject> filter) {
        // Sums currentamount over the rows that pass the filter, and gives zero rather than null
        // when none pass.
        return summaryList
                .stream()
                .filter(filter)
                .map(s -> s.getBigDecimal("currentamount"))
                .reduce((b1, b2) -> b1.add(b2))
                .orElse(BigDecimal.ZERO);
    }
    public BigDecimal doGetDeductAmount(DynamicObject rule, List<DynamicObject> summaryList,
                                        DynamicObject deductSummary, DiffRuleTypeEnum diffType, Predicate<DynamicObject> summaryFilterPredicate) {
        // When minswitch is on, summaryList is ignored and the result is the smaller of
        // notaxamount and predeductamount, so 800 and 500 give 500.
        if (rule.getBoolean("minswitch")) {
            //最小值
            BigDecimal notaxamount = deductSummary.getBigDecimal("notaxamount");
            //可抵扣金额
            BigDecimal predeductamount = deductSummary.getBigDecimal("predeductamount");
            BigDecimal min = notaxamount.min(predeductamount);
            return min;
        }
        // Otherwise the result sums deductamount over the rows that the caller's predicate picks,
        // and is zero when it picks none.
        List<DynamicObject> kceList = summaryList
                .stream()
                .filter(summaryFilterPredicate)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(kceList)) {
            return kceList
                    .stream()
                    .map(kce -> kce.getBigDecimal("deductamount"))
                    .reduce((b1, b2) -> b1.add(b2))
                    .orElse(BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }
    public  BigDecimal doGetJzjtDeductAmount(DynamicObject rule, List<DynamicObject> summaryList,
                                             DynamicObject deductSummary, DiffRuleTypeEnum diffType, Predicate<DynamicObject> summaryFilterPredicate) {
        if (diffType == DiffRuleTypeEnum.TYPE_MDTS || diffType==DiffRuleTypeEnum.TYPE_MS) {
            //差异类型为 TYPE_MDTS 或 TYPE_MS 时，扣除金额为零
            return BigDecimal.ZERO;
        }
        // This predicate-filtered list is used only when equalsjkce is off.
        List<DynamicObject> kceList = summaryList
                .stream()
                .filter(summaryFilterPredicate)
                .collect(Collectors.toList());
        // When equalsjkce is on, the result is the deduct summary's own deductamount, and the
        // summary rows are not summed.
        if (rule.getBoolean("equalsjkce")) {
            return deductSummary.getBigDecimal("deductamount");
        } else if (CollectionUtils.isNotEmpty(kceList)){
            return kceList
                    .stream()
                    .map(kce -> kce.getBigDecimal("jzjtdeductamount"))
                    .reduce((b1, b2) -> b1.add(b2))
                    .orElse(BigDecimal.ZERO);
        }else {
            // When the predicate finds nothing, the result sums deductamount over the rows whose
            // rowno equals the type's number and whose deductproject is fseandkce.
            List<DynamicObject> msKceList = summaryList
                    .stream()
                    .filter(s -> s.getString("rowno").equals(diffType.getNumber()) && s.getString("deductproject").equals("fseandkce"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(msKceList)) {
                return msKceList
                        .stream()
                        .map(kce -> kce.getBigDecimal("deductamount"))
                        .reduce((b1, b2) -> b1.add(b2))
                        .orElse(BigDecimal.ZERO);
            }
        }
        return BigDecimal.ZERO;
    }

    public void updateDiffDeductOfBqsjkceDraft(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) {

        // Recomputes the deduct rows from the model's income, diff and diff-deduct row lists. It
        // then stores the rows and the diff-deduct entity's column names under
        // DEDUCT_DYNAMIC_ROW_LIST_KEY in the DTO and puts the rows back on the model.
        List<DynamicObject> dynamicObjects = this.updateDiffDeductOfBqsjkceDraft(
                model.getDraftMetaDataDTO().getIncome().getDynamicRowList(),
                model.getDraftMetaDataDTO().getDiff().getDynamicRowList(),
                model.getDraftMetaDataDTO().getDiffDeduct().getDynamicRowList());
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        ruleFetchMap.put(DraftDynamicRowDTO.DEDUCT_DYNAMIC_ROW_LIST_KEY, dynamicObjects);
        collnameMap.put(DraftDynamicRowDTO.DEDUCT_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(
                model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName()));
        // putAll replaces any entry already held under the same key.
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        model.getDraftMetaDataDTO().getDiffDeduct().setDynamicRowList(dynamicObjects);
    }

    public List<DynamicObject> updateDiffDeductOfBqsjkceDraft(List<DynamicObject> incomeSummaryList,
                                                              List<DynamicObject> diffSummaryList,
                                                              List<DynamicObject> diffDecuctDraftList) {
        // Each row is changed in place, and the same list is returned.
        for (DynamicObject diffDecuctObject : diffDecuctDraftList) {
            Long difftypeid = diffDecuctObject.getLong("difftype");
            // The difftype field holds the type's id, which is turned here into the rule type that
            // filters the income rows.
            DiffRuleTypeEnum diffType = DiffRuleTypeEnum.getEnumById(difftypeid);
            //收入汇总
            List<DynamicObject> incomeList =
                    DiffDeductionEngineService.doGetIncomeList(reBuildDynamicObject(incomeSummaryList).toArray(new DynamicObject[0]),diffType,false);
            // notaxamount becomes the summed pricetaxamount only when some income matches, and
            // otherwise the row keeps its earlier value.
            if (CollectionUtils.isNotEmpty(incomeList)) {
                diffDecuctObject.set("notaxamount",incomeList
                        .stream()
                        .map(e -> e.getBigDecimal("pricetaxamount"))
                        .reduce((b1,b2)->b1.add(b2))
                        .orElse(BigDecimal.ZERO)
                );
            }
            List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(reBuildDynamicObject(incomeSummaryList).toArray(new DynamicObject[0]), diffType, true);
            if (CollectionUtils.isNotEmpty(jzjtIncomeList)) {
                diffDecuctObject.set("jzjtsumamount",jzjtIncomeList
                        .stream()
                        .map(e -> e.getBigDecimal("pricetaxamount"))
                        .reduce((b1,b2)->b1.add(b2))
                        .orElse(BigDecimal.ZERO));
            }
            //本期抵扣金额
            diffDecuctObject.set("currentamount",
                    sumCurrentAmount(diffSummaryList,s->s.getString("difftype").equals(diffType.getId().toString()))
            );
            // endamount is predeductamount minus the row's current deductamount, so 1000 minus 300
            // gives 700.
            diffDecuctObject.set("endamount",diffDecuctObject.getBigDecimal("predeductamount")
                    .subtract(diffDecuctObject.getBigDecimal("deductamount")));
            //计算应纳税额
            diffDecuctObject.set("ynse",DiffDeductionEngineService.calYnse(incomeList
                    .stream()
                    .map(e -> e.getBigDecimal("totaltaxamount"))
                    .reduce((b1,b2)->b1.add(b2))
                    .orElse(BigDecimal.ZERO),diffDecuctObject,diffType));
            // The summed totaltaxamount and the updated row go to DiffDeductionEngineService, and
            // an empty income list passes zero.
            diffDecuctObject.set("jzjtynse",DiffDeductionEngineService.calJzjtYnse(jzjtIncomeList
                    .stream()
                    .map(e -> e.getBigDecimal("totaltaxamount"))
                    .reduce((b1,b2)->b1.add(b2))
                    .orElse(BigDecimal.ZERO),diffDecuctObject,diffType));
        }
        return diffDecuctDraftList;
    }

    public List<DynamicObject> reBuildDynamicObject(List<DynamicObject> list) {
        // A null or empty list is returned unchanged.
        if (list == null || list.size() == 0) {
            return list;
        }
        for (DynamicObject i : list) {
            Object object = i.get("businesstype");
            // Only string values are replaced, so a row that already holds an object is left as it
            // is and a second pass changes nothing.
            if (object instanceof String) {
                DynamicObject dynamicObject = null;
                // A blank or "0" id becomes null, and any other id loads its
                // tpo_tcvat_taxrateentry record.
                if (object != null && !"".equals(object) && !"0".equals(object)) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(i.get("businesstype"), "tpo_tcvat_taxrateentry");
                }
                i.set("businesstype", dynamicObject);
            }
        }
        return list;
    }

}
