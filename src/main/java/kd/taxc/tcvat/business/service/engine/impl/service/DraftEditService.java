/*
 * Finds the tax ledger summary rows that existed before a refetch, reapplies their manual edits
 * (tcvat_draft_edit records) to the new rows, and repoints those edits at the new rows.
 * getDraftList only returns old rows when calcType is "refetch". getDraftEditList loads the edits
 * whose draftid points at those rows. getEditAmountBeforeReFetch reduces the edits to one amount
 * per rowcode, and addEditAmount adds that amount into a summary row. updateDraftEditOriginAmount
 * snapshots the summary values. The update methods then move each edit's draftid from an old row
 * to the new row that isOldMatchNewDraft or isOldMatchNewYbhzIncomeDraft pairs with it, and save
 * the edits.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

/**
 * @Description 台账汇总数据关联tcvat_draft_edit，修改台账汇总时同步修改tcvat_draft_edit和余额表中的数据
 */
public class DraftEditService {

    /**
     * 新台账（单条数据）匹配旧台账（单条数据），如匹配成功，修改草稿编辑记录的draftid为新台账id
     * @param newDraftList: 新台账list
     * @param oldDraftList: 旧台账list
     * @param draftEditArr: 操作的草稿list
     * @param rulePropertyName: 处理的字段, 如ruleid, deductiontype
     */
    public static void updateNewDraftId(List<DynamicObject> newDraftList, DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr, String rulePropertyName) {
        // Returns without saving when any input is empty; draftEditArr must be non-null, since
        // only its length is checked.
        if(CollectionUtils.isEmpty(newDraftList) || CollectionUtils.isEmpty(oldDraftList) || draftEditArr.length == 0) {
            return;
        }
        // Each edit is resolved in two steps: find the old row whose id equals the edit's draftid,
        // then the first new row matching that old row. If either step finds nothing, the edit
        // keeps its current draftid.
        for(DynamicObject d : draftEditArr) {
            Optional<DynamicObject> oldDraftOp = oldDraftList.stream()
                    .filter(o -> d.getLong("draftid") == o.getLong("id"))
                    .findFirst();
            if(oldDraftOp.isPresent()) {
                DynamicObject oldDraft = oldDraftOp.get();
                newDraftList.stream()
                        .filter(n -> isOldMatchNewDraft(oldDraft, n, rulePropertyName))
                        .findFirst()
                        .ifPresent(newDraft -> d.set("draftid", newDraft.getLong("id")));
            }
        }
        // Saves every edit in the array, including those whose draftid was left unchanged.
        SaveServiceHelper.save(draftEditArr);
    }

    /**
     * 1. 新台账（单条数据）匹配旧台账（单条数据），如匹配成功，修改草稿编辑记录的draftid为新台账id
     * 2. 匹配时还需比较serialno在明细中对应的suborg
     * @param newDraftList: 新台账list
     * @param oldDraftList: 旧台账list
     * @param oldDetailSerialnoMap: 旧台账detail中serialno和suborg的对应关系
     * @param draftEditArr: 操作的草稿list
     * @param rulePropertyName: 处理的字段, 如ruleid, deductiontype
     */
    public static void updateNewYbhzIncomeDraftId(List<DynamicObject> newDraftList, DynamicObjectCollection oldDraftList, Map<String, Long> oldDetailSerialnoMap, DynamicObject[] draftEditArr, String rulePropertyName) {
        if(CollectionUtils.isEmpty(newDraftList) || CollectionUtils.isEmpty(oldDraftList) || draftEditArr.length == 0) {
            return;
        }
        // Built once, before the loop, from the new rows' serialnos, so each candidate's detail
        // suborg is a map lookup rather than a query.
        Map<String, Long> newDetailSerialnoMap = getDetailSerialnoMap(newDraftList);
        for(DynamicObject d : draftEditArr) {
            Optional<DynamicObject> oldDraftOp = oldDraftList.stream()
                    .filter(o -> d.getLong("draftid") == o.getLong("id"))
                    .findFirst();
            if(oldDraftOp.isPresent()) {
                DynamicObject oldDraft = oldDraftOp.get();
                // The old row's detail suborg comes from the caller's map and the new row's from
                // newDetailSerialnoMap, both keyed by serialno. A serialno missing from the old
                // map gives null, which never matches.
                newDraftList.stream()
                        .filter(n -> isOldMatchNewYbhzIncomeDraft(oldDraft, oldDetailSerialnoMap.get(oldDraft.getString("serialno")), n, newDetailSerialnoMap.get(n.getString("serialno")), rulePropertyName))
                        .findFirst()
                        .ifPresent(newDraft -> d.set("draftid", newDraft.getLong("id")));
            }
        }
        // Persists all edits, changed or not, as in updateNewDraftId.
        SaveServiceHelper.save(draftEditArr);
    }

    /**
     * 把tcvat_draft_edit中各字段的金额汇总到余额表
     * @param summary：余额表
     * @param rowEditAmountMap: rowCode-金额，rowCode最后一个&之后为字段名
     */
    public static void addEditAmount(DynamicObject summary, Map<String, BigDecimal> rowEditAmountMap) {
        // Leaves the summary untouched when it is null or there is nothing to add.
        if (summary == null || CollectionUtils.isEmpty(rowEditAmountMap)) {
            return;
        }
        rowEditAmountMap.forEach((k, v) -> {
            // Skips keys whose amount is null. Example: key "a&b&amount" with value 5 and a
            // summary amount of 20 gives 25. A key with no "&" makes lastIndexOf return -1, so the
            // whole key becomes the field name.
            if(rowEditAmountMap.get(k) != null) {
                String fieldname = k.substring(k.lastIndexOf("&") + 1, k.length());
                summary.set(fieldname, summary.getBigDecimal(fieldname).add(v));
            }
        });

    }

    /**
     * 更新 tcvat_draft_edit 的 originamount字段
     * @param summary：余额表
     * @param rowEditAmountMap: rowCode-金额，rowCode最后一个&之后为字段名
     */
    public static void updateDraftEditOriginAmount(DynamicObject summary, Map<String, BigDecimal> rowEditAmountMap, List<DynamicObject> editList) {
        if (summary == null || CollectionUtils.isEmpty(rowEditAmountMap) || CollectionUtils.isEmpty(editList)) {
            return;
        }
        // The map's amounts are not used here; only its keys select which edits get an
        // originamount.
        rowEditAmountMap.forEach((k, v) -> {
            editList.forEach(e -> {
                if(k.equals(e.getString("rowcode"))) {
                    String fieldname = k.substring(k.lastIndexOf("&") + 1, k.length());
                    // originamount is read from the summary at call time, so calling this before
                    // or after addEditAmount decides whether the reapplied adjustments are
                    // included.
                    e.set("originamount", getSummaryAmountOfKey(summary, fieldname));
                }
            });
        });
    }

    //这些台账的noneinvoiceamount字段取accountingamount字段的金额
    private static BigDecimal getSummaryAmountOfKey(DynamicObject summary,String k) {
        // For these five summary entity types, noneinvoiceamount reads accountingamount. Every
        // other field, and every field of other entity types, reads its own value.
        if(Arrays.asList("tcvat_account_summary", "tcvat_xgm_account_summary", "tcvat_hz_account_summary",
                "tcvat_account_sum_sjjt", "tcvat_hz_account_sum_sjjt").contains(summary.getDataEntityType().getName()) &&
                "noneinvoiceamount".equals(k)){
            return summary.getBigDecimal("accountingamount");
        }else {
            return summary.getBigDecimal(k);
        }
    }

    /**
     * 在重新填充之前，获取tcvat_draft_edit应该进行的汇总编辑金额
     * @param summaryEditList: tcvat_draft_edit
     */
    public static Map<String, BigDecimal> getEditAmountBeforeReFetch(List<DynamicObject> summaryEditList) {
        // Keyed by rowcode; the value is the sum of the latest tzszh from each adjusttype group in
        // that row.
        Map<String, BigDecimal> result = new HashMap<>();
        if(CollectionUtils.isEmpty(summaryEditList)) {
            return result;
        }
        // rowCode分组
        Map<String, List<DynamicObject>> rowcodeMap = summaryEditList.stream().collect(Collectors.groupingBy(s -> s.getString("rowcode")));
        // 在同一个rowCode分组下，adjustType 相同的数据取 createtime最大的那条
        rowcodeMap.forEach((key, value) -> {
            // 1、3两种类型合并计算，采用key = “1_3”
            Map<String, List<DynamicObject>> adjusttypeMap = value.stream().collect(Collectors.groupingBy(v -> "1".equals(v.getString("adjusttype"))
                    || "3".equals(v.getString("adjusttype")) ? "1_3" : v.getString("adjusttype")));
            // Example for one rowcode: type 1 with tzszh 5 at an earlier time, type 3 with tzszh 7
            // later, and type 2 with tzszh 4. Types 1 and 3 share the group "1_3", so only the 7
            // counts, and the result is 7 + 4 = 11.
            adjusttypeMap.forEach((k, v) -> {
                // Only the record with the greatest createtime in each group counts; createtime
                // must be non-null for the comparator.
                Optional<DynamicObject> op = v.stream().max(Comparator.comparing(a -> a.getDate("createtime")));
                if(op.isPresent()) {
                    DynamicObject obj = op.get();
                    // Adds each group's amount to whatever earlier groups of the same rowcode
                    // already contributed.
                    if(result.containsKey(key)) {
                        result.put(key, result.get(key).add(obj.getBigDecimal("tzszh")));
                    } else {
                        result.put(key, obj.getBigDecimal("tzszh"));
                    }
                }
            });
        });

        return result;
    }

    /**
     * Works in the opposite direction to updateNewDraftId: given one new row, it finds the first
     * matching old row and returns the edits whose draftid is that old row's id. It returns an
     * empty list when nothing matches or an input is empty, and it saves nothing.
     */
    public static List<DynamicObject> matchDraftEditList(DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr, DynamicObject newDraft, String rulePropertyName) {
        if (draftEditArr.length == 0 || CollectionUtils.isEmpty(oldDraftList)) {
            return new ArrayList<>();
        }
        // 在原台账数据中，通过各条data，定位唯一item
        Optional<DynamicObject> oldDraft = oldDraftList.stream()
                .filter(d -> isOldMatchNewDraft(d, newDraft, rulePropertyName))
                .findFirst();
        if(oldDraft.isPresent()) {
            return Arrays.stream(draftEditArr)
                    .filter(d -> oldDraft.get().getLong("id") == d.getLong("draftid"))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Same as matchDraftEditList, but the match also needs equal detail suborgs. The new row's
     * detail suborg is passed in by the caller, and the old rows' come from oldDetailSerialnoMap
     * by serialno.
     */
    public static List<DynamicObject> matchYbhzIncomeDraftEditList(DynamicObjectCollection oldDraftList, Map<String, Long> oldDetailSerialnoMap, DynamicObject[] draftEditArr, DynamicObject newDraft, Long newDetailOrg, String rulePropertyName) {
        if (draftEditArr.length == 0 || CollectionUtils.isEmpty(oldDraftList)) {
            return new ArrayList<>();
        }
        // 在原台账数据中，通过各条data，定位唯一item
        Optional<DynamicObject> oldDraft = oldDraftList.stream()
                .filter(d -> isOldMatchNewYbhzIncomeDraft(d, oldDetailSerialnoMap.get(d.getString("serialno")), newDraft, newDetailOrg, rulePropertyName))
                .findFirst();
        if(oldDraft.isPresent()) {
            return Arrays.stream(draftEditArr)
                    .filter(d -> oldDraft.get().getLong("id") == d.getLong("draftid"))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    private static boolean isOldMatchNewYbhzIncomeDraft(DynamicObject oldDraft, Long oldDetailOrg, DynamicObject newDraft, Long newDetailOrg, String rulePropertyName) {
        // Requires a non-null old detail suborg equal to the new one, then equal suborg, rule
        // property, startdate and enddate. These values are read through equals on newDraft, so
        // they must be non-null there.
        return oldDetailOrg != null && oldDetailOrg.equals(newDetailOrg) && newDraft.getString("suborg").equals(oldDraft.getString("suborg"))
                && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName))
                && newDraft.getDate("startdate").equals(oldDraft.getDate("startdate"))
                && newDraft.getDate("enddate").equals(oldDraft.getDate("enddate"));
    }

    private static boolean isOldMatchNewDraft(DynamicObject oldDraft, DynamicObject newDraft, String rulePropertyName) {
        // The branch depends on which properties both rows carry, which follows the field lists
        // chosen in doQueryDraftData and doQueryHzDraftData. Rows with taxperiod compare by
        // period, rows with suborg compare by suborg and dates, and the rest compare by org and
        // dates.
        if(newDraft.containsProperty("taxperiod") && oldDraft.containsProperty("taxperiod")) {
            // The stricter five-field match is used only when both rows carry accountorg and
            // bizdimension. Among the queries here, only the zzsybnsr ledgers select those fields.
            if (oldDraft.containsProperty("accountorg") && oldDraft.containsProperty("bizdimension")
                    && newDraft.containsProperty("accountorg") && newDraft.containsProperty("bizdimension")) {
                return newDraft.getString("org").equals(oldDraft.getString("org"))
                        && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName))
                        && newDraft.getString("taxperiod").equals(oldDraft.getString("taxperiod"))
                        && oldDraft.getString("accountorg").equals(newDraft.getString("accountorg"))
                        && oldDraft.getString("bizdimension").equals(newDraft.getString("bizdimension"));
            } else {
                return newDraft.getString("org").equals(oldDraft.getString("org"))
                        && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName))
                        && newDraft.getString("taxperiod").equals(oldDraft.getString("taxperiod"));
            }
        } else if(newDraft.containsProperty("suborg") && oldDraft.containsProperty("suborg")) {
            // Rows from ledgers that select suborg land here, so the org field is not compared.
            return newDraft.getString("suborg").equals(oldDraft.getString("suborg"))
                    && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName))
                    && newDraft.getDate("startdate").equals(oldDraft.getDate("startdate"))
                    && newDraft.getDate("enddate").equals(oldDraft.getDate("enddate"));
        } else {
            // Fallback for rows with neither taxperiod nor suborg, such as the hz deduction and
            // sjkce queries.
            return newDraft.getString("org").equals(oldDraft.getString("org"))
                    && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName))
                    && newDraft.getDate("startdate").equals(oldDraft.getDate("startdate"))
                    && newDraft.getDate("enddate").equals(oldDraft.getDate("enddate"));
        }
    }

    public static Map<String, Long> getDetailSerialnoMap(List<DynamicObject> summary) {
        Map<String, Long> result = new HashMap<>();
        // Duplicate serialnos collapse, so each is queried once in each detail entity.
        Set<String> serialnoSet = summary.stream().map(e -> e.getString("serialno")).collect(Collectors.toSet());
        DynamicObjectCollection query1 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, "taxaccountserialno,suborg", new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoSet)});
        if(query1!= null && query1.size() > 0){
            // Within one query, the first suborg seen for a serialno wins, because of the (m, n)
            // -> m merge.
            result.putAll(query1.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        DynamicObjectCollection query2 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_INVOICE_DETAIL, "taxaccountserialno,suborg", new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoSet)});
        if(query2 != null && query2.size() > 0){
            // putAll lets the invoice detail's suborg replace the accounting detail's suborg for
            // the same serialno.
            result.putAll(query2.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        return result;
    }

    public static DynamicObject[] getDraftEditList(DynamicObjectCollection draftList) {
        if (CollectionUtils.isEmpty(draftList)) {
            return new DynamicObject[0];
        }
        // Loads full entities rather than a read-only query so the caller can change draftid or
        // originamount and save them.
        List<Long> idList = draftList.stream().map(i -> i.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("draftid", "in" , idList);
        return BusinessDataServiceHelper.load(DraftConstant.TCVAT_DRAFT_EDIT,
                "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,rowcode,originamount,draftnumber,drafttype,creator,createtime,taxorg_id,creator_id",
                new QFilter[]{qFilter});
    }

    /**
     * Selects edits by draft number and data status instead of by ledger row id, using the same
     * field list.
     */
    public static DynamicObject[] getDraftEditList(String draftnumber, String datastatus) {
        QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
        QFilter qFilter = new QFilter("draftnumber", "=", draftnumber);
        return BusinessDataServiceHelper.load(DraftConstant.TCVAT_DRAFT_EDIT,
                "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,rowcode,originamount,draftnumber,drafttype,creator,createtime,taxorg_id,creator_id",
                new QFilter[]{qFilter, datastatusFilter});
    }

    /**
     * 计算前查询对应的台账草稿
     * @param model：模型
     * @param meta：草稿处理元数据类
     */
    public static DynamicObjectCollection getDraftList(TcvatEngineModel model, DraftMetaDataInfo meta) {

        // All three conditions reduce to this: proceed only when calcType equals "refetch";
        // otherwise an empty collection is returned and there are no old rows to match.
        if ( !model.getCustom().containsKey("calcType") ||
                model.getCustom().get("calcType") == null ||
                (model.getCustom().get("calcType") != null && !"refetch".equals(model.getCustom().get("calcType"))) ){
            return new DynamicObjectCollection();
        }

        // Routing reads the custom key "taxpayertype"; the hz query below reads "taxPayerType" and
        // "deadLine" instead.
        if(Arrays.asList("zzsybnsr_ybhz","zzsybnsr_hz_zjg","zzsybnsr_yz_zjg").contains(model.getCustom().get("taxpayertype"))){
           return doQueryHzDraftData(model, meta);
        }
        return doQueryDraftData(model, meta);
    }

    private static DynamicObjectCollection doQueryHzDraftData(TcvatEngineModel model, DraftMetaDataInfo meta){
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        String deadline = (String) model.getCustom().get("deadLine");
        String orgId = model.getOrgId();
        // Long.parseLong throws NumberFormatException if the model's org id is not numeric.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Only startdate is bounded to the model's period; enddate is not filtered and is compared
        // later during matching.
        QFilter skssqqzFilter = new QFilter("startdate", ">=", startDate).and(new QFilter("startdate","<=",endDate));
        // Matches both the type and the type with "zzs" removed; for example, "zzsybnsr_ybhz" also
        // matches "ybnsr_ybhz".
        QFilter payerTypeFilter = new QFilter("taxpayertype","in",Arrays.asList(taxPayerType,taxPayerType.replace("zzs","")));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadline);
        // These deduction ledgers select deductiontype but no suborg or taxperiod, so their rows
        // use the org-and-dates match.
        if (Arrays.asList(
                "tcvat_hz_deduction_sum",
                "tcvat_hz_wait_deduct_sum",
                "tcvat_hzwaitdeduct_sum_jt").contains(meta.getAccountMetaDataName())){

            return  QueryServiceHelper.query(meta.getAccountMetaDataName(),
                    "id,deductiontype,startdate,enddate,org",
                    new QFilter[]{orgFilter,payerTypeFilter,skssqqzFilter});

        } else if (Collections.singletonList(
                "tcvat_hz_deduction_sum_jt").contains(meta.getAccountMetaDataName())){

            // Adds suborg, so these rows can take the suborg branch of isOldMatchNewDraft when the
            // new rows carry suborg too.
            return  QueryServiceHelper.query(meta.getAccountMetaDataName(),
                    "id,deductiontype,startdate,enddate,org,suborg",
                    new QFilter[]{orgFilter,payerTypeFilter,skssqqzFilter});
        } else if ("tcvat_hz_sjkce_summary".equals(meta.getAccountMetaDataName()) || "tcvat_hz_sjkce_summ_sjjt".equals(meta.getAccountMetaDataName())){
            // The only hz query that also filters by deadline; it selects serialno without suborg.
            return QueryServiceHelper.query(meta.getAccountMetaDataName(),
                    "id,ruleid,startdate,enddate,org,serialno",
                    new QFilter[]{orgFilter,payerTypeFilter,skssqqzFilter,deadLineFilter});
        } else {
            // The default hz query selects both suborg and serialno, which gives
            // getDetailSerialnoMap and the ybhz income matching what they need.
            return QueryServiceHelper.query(meta.getAccountMetaDataName(),
                    "id,ruleid,startdate,enddate,org,suborg,serialno",
                    new QFilter[]{orgFilter,payerTypeFilter,skssqqzFilter});
        }
    }
    private static DynamicObjectCollection doQueryDraftData(TcvatEngineModel model, DraftMetaDataInfo meta){
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        // The period bounds are the first seven characters of the model's start and end date
        // strings, compared as text against taxperiod.
        QFilter periodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0,7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0,7)));
        QFilter deadLineFilter = new QFilter("deadline", "=", DraftEngineEnum.getDeadLine(model));
        String metaDataName = meta.getAccountMetaDataName();

        // When taxPayerType is missing it defaults to "zzsxgmnsr", so only an explicit "zzsybnsr"
        // reaches the queries that select accountorg and bizdimension.
        if("zzsybnsr".equals(model.getCustom().getOrDefault("taxPayerType", "zzsxgmnsr"))){
            if (Arrays.asList(
                    "tcvat_deduction_summary",
                    "tcvat_input_deduct_split",
                    "tcvat_inpudeduct_split_jt",
                    "tcvat_wait_deduct_summary",
                    "tcvat_deduction_sum_sjjt",
                    "tcvat_waitdeduct_sum_sjjt").contains(metaDataName)) {

                // Selecting accountorg and bizdimension here enables the five-field match in
                // isOldMatchNewDraft.
                return QueryServiceHelper.query(
                        metaDataName,"id,deductiontype,taxperiod,org,accountorg,bizdimension",
                        new QFilter[]{orgFilter, periodFilter, deadLineFilter});

            }else if("tcvat_sjkce_summary".equals(metaDataName) || "tcvat_sjkce_summary_sjjt".equals(metaDataName)){
                // sjkce ledgers omit accountorg and bizdimension, so matching falls back to org,
                // rule property and taxperiod.
                return QueryServiceHelper.query(
                        metaDataName,"id,ruleid,taxperiod,org,serialno",
                        new QFilter[]{orgFilter, periodFilter, deadLineFilter});

            }else{
                return QueryServiceHelper.query(
                        metaDataName,"id,ruleid,taxperiod,org,serialno,accountorg,bizdimension",
                        new QFilter[]{orgFilter, periodFilter, deadLineFilter});
            }
        }


        // For other taxpayer types, no query selects accountorg or bizdimension, so matching
        // always uses the three-field taxperiod form.
        if (Arrays.asList(
                "tcvat_deduction_summary",
                "tcvat_input_deduct_split",
                "tcvat_inpudeduct_split_jt",
                "tcvat_wait_deduct_summary",
                "tcvat_deduction_sum_sjjt",
                "tcvat_waitdeduct_sum_sjjt").contains(metaDataName)) {

            return QueryServiceHelper.query(
                    metaDataName,"id,deductiontype,taxperiod,org",
                    new QFilter[]{orgFilter, periodFilter, deadLineFilter});

        }else{
            return QueryServiceHelper.query(
                    metaDataName,"id,ruleid,taxperiod,org,serialno",
                    new QFilter[]{orgFilter, periodFilter, deadLineFilter});
        }
    }

}
