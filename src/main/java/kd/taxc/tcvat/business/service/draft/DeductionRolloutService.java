/*
 * Refreshes tax draft rows that depend on other drafts, and records adjustments made to roll-out
 * drafts. updateJzjtJxseDraft finds a draft header by bill number, builds an engine model for the
 * period and reruns the jzjt input-tax engine on that draft's income rows. updateAddDeductionDraft
 * loads the draft's jjdj input-tax rows and the related income, roll-out, deduction and jzjt
 * summaries, and groups them all with one dimension key function. It then refills each row from
 * the sources its buttonstatus names, recomputes jjdj_jxse and saves the rows. addRollOutRecord
 * and updateFiled only build or change objects in memory, act only for draft types in ROLLOUTSET,
 * and leave saving to the caller.
 */
package kd.taxc.tcvat.business.service.draft;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.service.JjdjJxseEngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * 即征即退比例项目影响明细联动刷新
 */
public class DeductionRolloutService {

    private static Log logger = LogFactory.getLog(DeductionRolloutService.class);

    /**
     * Only updateAddDeductionDraft uses this instance service, so that method alone needs an
     * object instance; the static methods never touch it.
     */
    private JjdjJxseEngineService jjdjJxseEngineService = new JjdjJxseEngineService();

    /**
     * Draft types that addRollOutRecord and updateFiled react to; for any other updateDraft value
     * both methods return without doing anything.
     */
    private static final Set<String> ROLLOUTSET = Sets.newHashSet("tcvat_roll_out_summary", "tcvat_hz_roll_out_sum", "tcvat_roll_out_sum_sjjt", "tcvat_hz_rollout_sum_sjjt");

    /**
     * Reads draftnumber, orgid, startDate, endDate, taxPayerType and draftpurpose from params;
     * draftnumber, startDate and endDate must be present or the casts and toString calls throw.
     * The period comes from params, not from the draft row. If no draft matches the bill number,
     * nothing runs.
     */
    public static void updateJzjtJxseDraft(Map<String, Object> params) {
        // A bill number starting with VATACCURE selects the declare header entity; any other
        // number selects the draft header entity.
        String entryName = ((String) params.get("draftnumber")).startsWith("VATACCURE") ? "tpo_declare_main_tsd" : "tctb_draft_main";
        // The aliases give both entities the same startdate and enddate field names.
        String selectFileds = ((String) params.get("draftnumber")).startsWith("VATACCURE") ? "id,skssqq as startdate,skssqz as enddate,templatetype,draftpurpose" : "id,startdate,enddate,templatetype,draftpurpose";
        DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds, new QFilter[]{new QFilter("billno", "=", params.get("draftnumber"))});
        if (draft != null) {
            String orgid = (String) params.get("orgid");
            String start = params.get("startDate").toString();
            String last = params.get("endDate").toString();
            TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, start, last, (String) params.get("taxPayerType"), null, (String) params.get("draftpurpose"));
            // The custom map on the model carries the draft number and a calcType of refetch to
            // the engine.
            engineModel.getCustom().put("draftnumber", params.get("draftnumber"));
            engineModel.getCustom().put("calcType", "refetch");
            YbnsrJzjtJxseEngine engine = new YbnsrJzjtJxseEngine();
            String incomeEntryName = engineModel.getDraftMetaDataDTO().getIncome().getAccountMetaDataName();
            // Loads all income rows whose sbbid matches the draft id and attaches them to the
            // model before the engine runs.
            DynamicObjectCollection incomeCollection = QueryServiceHelper.query(incomeEntryName, MetadataUtil.getAllFieldToQuery(incomeEntryName), new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))});
            engineModel.getDraftMetaDataDTO().getIncome().setDynamicRowList(incomeCollection);
            try {
                // Any exception is logged and replaced with a localized KDBizException, so callers
                // see only the business message and not the original exception.
                engine.executeRuleFetch(engineModel);
            } catch (Exception e) {
                logger.error(e);
                String sgtzBizname = ResManager.loadKDString("联动刷新即征即退进项税额底稿，发生错误，请联系开发人员分析。", "DeductionRolloutService_0", "taxc-tcvat", new Object[0]);
                throw new KDBizException(sgtzBizname);
            }
        }
    }

    /**
     * 联动刷新加计抵减进项税额底稿
     */
    public void updateAddDeductionDraft(Map<String, Object> params) {
        String entryName = ((String) params.get("draftnumber")).startsWith("VATACCURE") ? "tpo_declare_main_tsd" : "tctb_draft_main";
        String selectFileds = ((String) params.get("draftnumber")).startsWith("VATACCURE") ? "id,skssqq as startdate,skssqz as enddate,templatetype,draftpurpose" : "id,startdate,enddate,templatetype,draftpurpose";
        DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds, new QFilter[]{new QFilter("billno", "=", params.get("draftnumber"))});
        if (draft != null) {
            String orgid = (String) params.get("orgid");
            // Unlike updateJzjtJxseDraft, the period comes from the draft's own start and end
            // dates, formatted by DateUtils.
            String start = DateUtils.format(draft.getDate("startdate"));
            String last = DateUtils.format(draft.getDate("enddate"));
            // Accepts either key spelling, and taxPayerType takes precedence when both are
            // present.
            String taxPayerType = null == params.get("taxPayerType") ? (String) params.get("taxpayertype") : (String) params.get("taxPayerType");
            TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, start, last, taxPayerType, null, (String) params.get("draftpurpose"));
            engineModel.getCustom().put("draftnumber", params.get("draftnumber"));
            engineModel.getCustom().put("calcType", "refetch");
            DimensionServiceHelper serviceHelper = new DimensionServiceHelper();
            // One grouping function, built from org, period and draft purpose, keys every table
            // below, so a jjdj row's key can be looked up in the maps the engine service fills.
            Function<DynamicObject, String> groupByFunction = serviceHelper.dimensionGroupByFunction(Long.valueOf(engineModel.getOrgId()), draft.getDate("startdate"), draft.getDate("enddate"), engineModel.getDraftMetaDataDTO().getDraftPurpose());
            String jjdjJxseEntryName = engineModel.getDraftMetaDataDTO().getJjdjJxse().getAccountMetaDataName();
            // These rows are loaded as full business objects rather than queried, because they are
            // changed and saved at the end; every other table is only read.
            DynamicObject[] jjdjJxseCollection = BusinessDataServiceHelper.load(jjdjJxseEntryName, MetadataUtil.getAllFieldToQuery(jjdjJxseEntryName), new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))});
            // With no jjdj rows there is nothing to refresh, so the method returns before the
            // other tables are queried.
            if (null == jjdjJxseCollection || jjdjJxseCollection.length == 0) {
                return;
            }
            Map<String, List<DynamicObject>> jjdjJxseGroupMap = Arrays.stream(jjdjJxseCollection).collect(Collectors.groupingBy(groupByFunction));
            String incomeEntryName = engineModel.getDraftMetaDataDTO().getIncome().getAccountMetaDataName();
            DynamicObjectCollection incomeSummarys = QueryServiceHelper.query(incomeEntryName, MetadataUtil.getAllFieldToQuery(incomeEntryName), new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))});
            Map<String, List<DynamicObject>> incomeSummarysGroupMap = incomeSummarys.stream().collect(Collectors.groupingBy(groupByFunction));
            String rolloutEntryName = engineModel.getDraftMetaDataDTO().getRollOut().getAccountMetaDataName();
            DynamicObjectCollection rollOutSummarys = QueryServiceHelper.query(rolloutEntryName, MetadataUtil.getAllFieldToQuery(rolloutEntryName), new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))});
            // Roll-out rows with rollouttype 5, 10 or 11 are left out. The remaining rows are
            // grouped first by taxperiod and then by dimension key, the two-level shape the engine
            // getters take.
            Map<String, Map<String, List<DynamicObject>>> rollOutSummarysGroupMap = rollOutSummarys.stream().filter(r -> !"5".equals(r.getString("rollouttype")) && !"10".equals(r.getString("rollouttype")) && !"11".equals(r.getString("rollouttype"))).collect(Collectors.groupingBy(r -> r.getString("taxperiod"), Collectors.groupingBy(groupByFunction)));
            String deductionEntryName = engineModel.getDraftMetaDataDTO().getDeduction().getAccountMetaDataName();
            DynamicObjectCollection deductionSummarys = QueryServiceHelper.query(deductionEntryName, MetadataUtil.getAllFieldToQuery(deductionEntryName), new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))});
            // Deduction and jzjt summaries use the same taxperiod-then-dimension grouping.
            Map<String, Map<String, List<DynamicObject>>> deductionSummarysGroupMap = deductionSummarys.stream().collect(Collectors.groupingBy(r -> r.getString("taxperiod"), Collectors.groupingBy(groupByFunction)));
            String jzjtjxseEntryName = engineModel.getDraftMetaDataDTO().getJzjtjxse().getAccountMetaDataName();
            DynamicObjectCollection jzjtjxseSummarys = QueryServiceHelper.query(jzjtjxseEntryName, MetadataUtil.getAllFieldToQuery(jzjtjxseEntryName), new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))});
            Map<String, Map<String, List<DynamicObject>>> jzjtjxseSummarysGroupMap = jzjtjxseSummarys.stream().collect(Collectors.groupingBy(r -> r.getString("taxperiod"), Collectors.groupingBy(groupByFunction)));
            String detailEntryName = engineModel.getDraftMetaDataDTO().getJjdjJxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL);
            // A single dimensionMap is passed to every engine call for every row, so whatever the
            // engine stores in it carries over from one row to the next.
            Map<String, String> dimensionMap = new HashMap<>();
            for (Map.Entry<String, List<DynamicObject>> jjdjJxseAccountAndBizdimensionGroup : jjdjJxseGroupMap.entrySet()) {
                String accountAndBizdimension = jjdjJxseAccountAndBizdimensionGroup.getKey();
                for (DynamicObject jjdjjxseObject : jjdjJxseAccountAndBizdimensionGroup.getValue()) {
                    // The contains checks below are not exclusive. A buttonstatus holding
                    // fromdeduction_jzjt also contains fromdeduction, so both branches run and the
                    // later one's amount wins when it finds a match.
                    String buttonstatus = jjdjjxseObject.getString("buttonstatus");
                    String date = jjdjjxseObject.getString("taxperiod");
                    if (buttonstatus.contains("fromrollout")) {
                        // A fresh map is filled for each source and read only at this row's
                        // dimension key, using the first entry's amount. If the key is missing,
                        // inputtax keeps its previous value.
                        Map<String, List<DynamicObject>> inputTaxAmountDetailMap = new HashMap<>(8);
                        String jzjt = jjdjjxseObject.getString("servicetype");
                        // Only the roll-out source gets the row's servicetype, and it is passed as
                        // the jzjt argument.
                        jjdjJxseEngineService.getFromRollout(inputTaxAmountDetailMap, rollOutSummarysGroupMap, date, dimensionMap, detailEntryName, jzjt);
                        List<DynamicObject> dynamicObjects = inputTaxAmountDetailMap.get(accountAndBizdimension);
                        if (null != dynamicObjects) {
                            jjdjjxseObject.set("inputtax", dynamicObjects.get(0).getBigDecimal("amount"));
                        }
                    }

                    if (buttonstatus.contains("fromjzjt")) {
                        Map<String, List<DynamicObject>> inputTaxAmountDetailMap = new HashMap<>(8);
                        // Takes the input tax from the jzjt summaries for this row's taxperiod.
                        jjdjJxseEngineService.getFromJzjt(inputTaxAmountDetailMap, jzjtjxseSummarysGroupMap, date, dimensionMap, detailEntryName);
                        List<DynamicObject> dynamicObjects = inputTaxAmountDetailMap.get(accountAndBizdimension);
                        if (null != dynamicObjects) {
                            jjdjjxseObject.set("inputtax", dynamicObjects.get(0).getBigDecimal("amount"));
                        }
                    }

                    if (buttonstatus.contains("fromdeduction")) {
                        Map<String, List<DynamicObject>> inputTaxAmountDetailMap = new HashMap<>(8);
                        // Takes the input tax from the deduction summaries for this row's
                        // taxperiod.
                        jjdjJxseEngineService.getFromDeduction(inputTaxAmountDetailMap, deductionSummarysGroupMap, date, dimensionMap, detailEntryName);
                        List<DynamicObject> dynamicObjects = inputTaxAmountDetailMap.get(accountAndBizdimension);
                        if (null != dynamicObjects) {
                            jjdjjxseObject.set("inputtax", dynamicObjects.get(0).getBigDecimal("amount"));
                        }
                    }

                    if (buttonstatus.contains("fromdeduction_jzjt")) {
                        Map<String, List<DynamicObject>> inputTaxAmountDetailMap = new HashMap<>(8);
                        // Combines the deduction and jzjt summaries for this taxperiod and
                        // overwrites any amount set by the fromdeduction branch.
                        jjdjJxseEngineService.getFromDeduction_jzjt(inputTaxAmountDetailMap, deductionSummarysGroupMap, jzjtjxseSummarysGroupMap, date, dimensionMap, detailEntryName);
                        List<DynamicObject> dynamicObjects = inputTaxAmountDetailMap.get(accountAndBizdimension);
                        if (null != dynamicObjects) {
                            jjdjjxseObject.set("inputtax", dynamicObjects.get(0).getBigDecimal("amount"));
                        }
                    }

                    // Sums taxamount over income rows from every dimension group, not only this
                    // row's group, keeping exporting 1. For example, exporting 1 rows of 100 and
                    // 50 and an exporting 0 row of 30 give exportsales 150.
                    if (buttonstatus.contains("fromincome1#")) {
                        Predicate<DynamicObject> filter = i -> "1".equals(i.getString("exporting"));
                        BigDecimal sumAmount = incomeSummarysGroupMap.values().stream().flatMap(Collection::stream).filter(filter).map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        jjdjjxseObject.set("exportsales", sumAmount);
                    }
                    // The same sum over rows with exporting 1 or 0. With the example above,
                    // currentperiodsales becomes 180. An income row with any other exporting value
                    // counts in neither sum.
                    if (buttonstatus.contains("fromincome#")) {
                        Predicate<DynamicObject> filter = i -> "1".equals(i.getString("exporting")) || "0".equals(i.getString("exporting"));
                        BigDecimal sumAmount = incomeSummarysGroupMap.values().stream().flatMap(Collection::stream).filter(filter).map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        jjdjjxseObject.set("currentperiodsales", sumAmount);
                    }

                    // jjdj_jxse is recomputed for every row, whether or not any source branch
                    // matched, from wfhf, the org id, inputtax, exportsales and
                    // currentperiodsales.
                    jjdjjxseObject.set("jjdj_jxse", jjdjJxseEngineService.calcjjdjJxse(jjdjjxseObject.getString("wfhf"), Long.valueOf(jjdjjxseObject.getDynamicObject("org").getLong("id")), jjdjjxseObject.getBigDecimal("inputtax"), jjdjjxseObject.getBigDecimal("exportsales"), jjdjjxseObject.getBigDecimal("currentperiodsales")));
                }
            }
            // One update call saves every loaded row, including rows whose values did not change.
            SaveServiceHelper.update(jjdjJxseCollection);
        }
    }


    /**
     * 记录转出底稿的调整记录
     *
     * @param customParams 数据
     */
    public static void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm,
                                        Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
        // 旧规则金额
        BigDecimal oldRuleAdjustAmount = new BigDecimal((String) modelParam.get("oldRuleAdjustAmount"));
        // 新规则金额
        BigDecimal ruleAdjustAmount = (BigDecimal) modelParam.get(DraftConstant.CARDADJUSTAMOUNT);
        // 旧手工金额
        BigDecimal oldManualAdjustAmount = new BigDecimal((String) modelParam.get("oldManualAdjustAmount"));
        // 新手工金额
        BigDecimal manualAdjustAmount = (BigDecimal) modelParam.get("manualAdjustAmount");
        //即征即退项目影响明细
        Object updateDraft = customParams.get("updateDraft");
        // The four amount parses above run before this guard, so the old amounts must be numeric
        // strings even when the method returns here. Records are built only for ROLLOUTSET draft
        // types when the edited field is accountingamount.
        if (!ROLLOUTSET.contains(updateDraft) || !"accountingamount".equals(customParams.get("fieldName"))) {
            return;
        }
        //记录至增值税调整表
        Object fieldName = customParams.get("fieldName");
        // Returns when the row's jzjt flag is 0.
        if (Objects.isNull(fieldName) || "0".equals(customParams.get("jzjt"))) {
            return;
        }

        // The prefix keeps row codes distinct between rows of the same draft; without one, the
        // bare field name is used.
        String uniquekeyprefix = (String) customParams.getOrDefault("uniquekeyprefix", "");
        // The guard has already fixed fieldName to accountingamount, so goalField resolves to
        // jzjtrolloutamount here.
        String goalField = "jzjtrolloutamount".equals(fieldName) ? "accountingamount" : "jzjtrolloutamount";
        QFilter draftTypeFilter = new QFilter("drafttype", "=", customParams.get("drafttype"));
        QFilter draftIdFilter = new QFilter("draftnumber", "=", customParams.get("draftnumber"));
        // Earlier edit records for this draft type and number, newest first, so getTaxcAmount
        // picks the most recent matching record.
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode,tzszh,adjusttype", new QFilter[]{draftTypeFilter, draftIdFilter}, "createtime desc");
        // 记录当前的金额和调整说明
        //具体项目调整变更
        if (ruleAdjustAmount.compareTo(oldRuleAdjustAmount) != 0 || (oldRuleTzsm != null && !Objects.equals(tzsm0, oldRuleTzsm))) {

            // A rule adjustment record (adjusttype 1) is added when the new and old rule amounts
            // differ by compareTo, so 1.0 and 1.00 count as equal. It is also added when an old
            // note exists and differs from tzsm0; a null old note never triggers a record.
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj.set("adjusttype", "1");
            adjustObj.set("datastatus", customParams.getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
            adjustObj.set("itemname", customParams.get("description"));
            adjustObj.set("taxorg", customParams.get("orgid"));
            // The before value is the latest recorded after value for this row code and type, or 0
            // if none exists.
            adjustObj.set("tzszq", getTaxcAmount(uniquekeyprefix + goalField, editList, "1"));
            adjustObj.set("tzszh", ruleAdjustAmount);
            adjustObj.set("tzsm", tzsm0);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            // The stored row code maps goalField through DraftFieldEnum for the draft type, while
            // the before-value lookup above matches on the prefix plus the unmapped goalField.
            adjustObj.set("rowcode", uniquekeyprefix + DraftFieldEnum.mapping((String) customParams.get("drafttype"), goalField));
            adjustObj.set("originamount", modelParam.get(DraftConstant.CARDORIGINAMOUNT));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            // The record is only added to saveList here; the caller is responsible for saving it.
            saveList.add(adjustObj);
        }
        // 手工调整变更
        if (manualAdjustAmount.compareTo(oldManualAdjustAmount) != 0 || (oldManualTzsm != null && !Objects.equals(tzsm1, oldManualTzsm))) {
            // A manual adjustment record (adjusttype 2) follows the same change test using the
            // manual amounts and tzsm1. Its item name and tax org are fixed to "--".
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj.set("adjusttype", "2");
            adjustObj.set("datastatus", customParams.getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
            adjustObj.set("itemname", "--");
            adjustObj.set("taxorg", "--");
            adjustObj.set("tzszq", getTaxcAmount(uniquekeyprefix + goalField, editList, "2"));
            adjustObj.set("tzszh", manualAdjustAmount);
            adjustObj.set("tzsm", tzsm1);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            adjustObj.set("rowcode", uniquekeyprefix + DraftFieldEnum.mapping((String) customParams.get("drafttype"), goalField));
            adjustObj.set("originamount", modelParam.get(DraftConstant.CARDORIGINAMOUNT));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj);
        }
    }

    /**
     * Updates draftObj in memory without saving. It acts only for ROLLOUTSET draft types, when
     * jzjt is not 0 and the field is accountingamount.
     */
    public static void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        if (!ROLLOUTSET.contains(updateDraft) || "0".equals(draftObj.get("jzjt"))) {
            return;
        }
        //即征即退金额受影响
        if ("accountingamount".equals(fieldName)) {
            // With jzjt 2, the roll-out amount is calculated from the org id, the adjusted sum and
            // the row's jzjtamount, amountsum and splitrate. In this branch adjustsumamount must
            // be a BigDecimal or the cast fails.
            if ("2".equals(draftObj.getString("jzjt"))) {
                BigDecimal jzjtrolloutamount = new JzjtJxseEngineService()
                        .calc(draftObj.getDynamicObject("org").getLong("id"),
                                (BigDecimal) adjustsumamount,
                                draftObj.getBigDecimal("jzjtamount"),
                                draftObj.getBigDecimal("amountsum"),
                                draftObj.getBigDecimal("splitrate"));
                draftObj.set("jzjtrolloutamount", jzjtrolloutamount);
            }
            // With jzjt 1, the adjusted sum is copied straight into jzjtrolloutamount. Any other
            // jzjt value leaves the field unchanged.
            if ("1".equals(draftObj.getString("jzjt"))) {
                draftObj.set("jzjtrolloutamount", adjustsumamount);
            }
        }
    }

    /**
     * Returns tzszh of the first record, in collection order, whose rowcode and adjusttype both
     * match. When none matches it returns the Integer 0, not a BigDecimal.
     */
    private static Object getTaxcAmount(String goalField, DynamicObjectCollection dynamicObjects, String type) {
        Object result = 0;
        Optional<DynamicObject> rowcode = dynamicObjects.stream().filter(o -> goalField.equals(o.getString("rowcode")) && type.equals(o.getString("adjusttype"))).findFirst();
        if (rowcode.isPresent()) {
            result = rowcode.get().get("tzszh");
        }
        return result;
    }
}
