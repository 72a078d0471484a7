/*
 * Helper routines for VAT rule settings. They build and rewrite QFilter lists for rule source
 * entities, turn a stored condition JSON into a filter, look up a rule through a draft row's
 * serial number, and decide the taxpayer type. They also run one rule computation on a thread pool
 * and save a rule together with a mirror record in tcvat_all_rule_config. The methods keep no
 * instance state and reach the platform through the query, metadata, dispatch and save service
 * helpers. addRuleFilter and setGlFilter change the caller's filter list in place, so setGlFilter
 * only has an effect after filters on period.begindate have been added to that list.
 */
package kd.taxc.tcvat.business.service.rule;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.nssb.NssbHzDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.sjjt.SjjtHzDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.nssb.NssbXgmnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.sjjt.SjjtXgmnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.nssb.NssbYbnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.sjjt.SjjtYbnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 规则设置公共方法
 */
public class RuleService {

    private static final Log logger = LogFactory.getLog(RuleService.class);
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
    /**
     * Public, mutable static list of six fixed ids, filled by the instance initializer of an
     * anonymous ArrayList subclass; any caller can change its contents for the whole process.
     */
    public static List<Long> VAT_RULE_ROOT_ID = new ArrayList<Long>() {
        {
            add(1870275165167180800L);
            add(1874049518841207808L);
            add(1890542731327992832L);
            add(1891259292422731776L);
            add(1891379628287987712L);
            add(1891408247651556352L);
        }
    };

    /**
     * 增加预设规则-条件字段过滤
     * @param entityType
     * @param entryName
     * @param differenceInvoice
     * @param taxRate
     * @param isQtfpqsAndXxsr
     * @param isQtfpseAndXxse
     * @param isWkpseAndXxse
     * @param filterList
     */
    public void addRuleFilter(String entityType, String entryName, Boolean differenceInvoice, String taxRate, boolean isQtfpqsAndXxsr, boolean isQtfpseAndXxse, boolean isWkpseAndXxse, List<QFilter> filterList) {
        // Filters are only appended, never removed; of the other parameters only entityType is
        // read. The literal is on the right of equals, so a null entryName throws
        // NullPointerException here.
        if (entryName.equals("sim_vatinvoice")) {
            // 物品编码为空不处理
            filterList.add(new QFilter("items.goodscode", "!=", QEmptyValue.value));
        }
        // Keeps only output invoices whose invoicestatus is the string "0" or "3".
        if (entryName.equals("tdm_invoice_output")) {
            // 只取发票状态为0、3的数据
            filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "3")));
        }

        // The sign-status filter applies only when both match: the rule belongs to one of the two
        // rollout detail entities and the source entry is tcvat_input_invoice_sign.
        if (Arrays.asList("tcvat_accdetail_rollout", "tcvat_hz_accdetail_rout").contains(entityType)
                && StringUtils.equals("tcvat_input_invoice_sign", entryName)) {
            QFilter signStatusFilter = new QFilter("signstatus", "=" , "1");
            filterList.add(signStatusFilter);
        }
    }

    /**
     * 根据规则类型获取适用场景名称
     *
     * @param ruleEntity  规则分录
     * @param rulePurpose 规则类型
     * @return
     */
    public String getRulePurposeName(String ruleEntity, String rulePurpose) {
        // A blank entity or blank purpose returns an empty string rather than null, so callers can
        // show the result directly.
        if (StringUtils.isBlank(ruleEntity) || StringUtils.isBlank(rulePurpose)) {
            return "";
        }
        // rulePurpose is a comma-joined list of item values of the multi-select property
        // rulepurpose. For example "a,,b" splits into "a", "" and "b"; the blank part is dropped
        // and the display names of a and b are joined with "、".
        MulComboProp rulepurposeProp = (MulComboProp) MetadataServiceHelper.getDataEntityType(ruleEntity).getProperty("rulepurpose");
        return Arrays.stream(rulePurpose.split(","))
                .filter(kd.bos.dataentity.utils.StringUtils::isNotBlank).map(rulepurposeProp::getItemByName)
                .collect(Collectors.joining("、"));
    }

    /**
     * 这里集中硬编码判断真实的业务表单的entity
     * @param entity
     * @return
     */
    public boolean isIncomeRuleSumEntry(String entity) {
        // True only when entity equals the INCOME account metadata name of one of the six draft
        // metadata enums listed.
        return SjjtYbnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) ||
                NssbYbnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) ||
                NssbHzDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) ||
                SjjtHzDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) ||
                NssbXgmnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) ||
                SjjtXgmnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity);
    }

    public boolean isPatialPerpayRuleSumEntry(String entity) {
        // Same test as isIncomeRuleSumEntry but for PERPRE, and only across the four Ybnsr and Hz
        // enums; the Xgmnsr enums are not consulted.
        return SjjtYbnsrDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity) ||
                NssbYbnsrDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity) ||
                NssbHzDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity) ||
                SjjtHzDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity);
    }

    /**
     * 科目余额表取期初金额和期末金额时不一样的过滤处理方式
     * @param entryName
     * @param amountName
     * @param start
     * @param end
     * @param filterList
     */
    public void setGlFilter(String entryName, String amountName, Date start, Date end, List<QFilter> filterList) {
        // 判断是否需要处理
        boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(entryName, amountName);
        // When conditionCheck reports no begin/end handling is needed, the filter list is left
        // untouched.
        if (isBeginOrEnd) {
            // Begin amounts: the "<=" filter on period.begindate becomes "endperiod.begindate >
            // last day of start's month OR endperiod.begindate is null". The ">=" filter becomes
            // "period.enddate = that day OR period.enddate < that day". Filters are changed
            // through the __set methods, so the caller's QFilter objects change too.
            if (StringUtil.startsWith(amountName, "begin")) {
                for (QFilter filter : filterList) {
                    if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
                        filter.__setProperty("endperiod.begindate");
                        filter.__setCP(">");
                        filter.__setValue(DateUtils.getLastDateOfMonth(start));
                        filter.or("endperiod.begindate", "is null", null);
                    }
                    // Runs after the first test on the same filter; a filter already rewritten now
                    // has property endperiod.begindate, so it cannot be rewritten a second time.
                    if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
                        filter.__setProperty("period.enddate");
                        filter.__setCP("=");
                        filter.__setValue(DateUtils.getLastDateOfMonth(start));
                        filter.or(new QFilter("period.enddate", "<", DateUtils.getLastDateOfMonth(start)));

                    }
                }
            }
            // End amounts mirror the begin case using the last day of end's month. The ">=" filter
            // becomes "endperiod.begindate > that day OR is null". The "<=" filter keeps its "<="
            // operator and only moves to period.enddate with the new value.
            if (StringUtil.startsWith(amountName, "end")) {
                for (QFilter filter : filterList) {
                    if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
                        filter.__setProperty("endperiod.begindate");
                        filter.__setCP(">");
                        filter.__setValue(DateUtils.getLastDateOfMonth(end));
                        filter.or("endperiod.begindate", "is null", null);
                    }
                    if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
                        filter.__setProperty("period.enddate");
                        filter.__setValue(DateUtils.getLastDateOfMonth(end));
                    }
                }
            }
        }

    }


    /**
     * 将匹配条件解析为过滤条件
     * @param conditionjson
     * @param entryName
     * @return
     */
    public QFilter parseCondition(String conditionjson, String entryName) {
        // Returns null when conditionjson is blank, so callers must accept a missing filter.
        QFilter conditionFilters = null;
        if (StringUtils.isNotBlank(conditionjson)) {
            // 取自匹配条件
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
        }
        return conditionFilters;
    }

    /**
     * 将匹配条件解析为过滤条件，总账凭证和科目余额表的核算维度条件先做转换
     * @param conditionjson
     * @param entryName
     * @return
     */
    public QFilter parseGlAssgrpCondition(String conditionjson, String entryName) {
        QFilter conditionFilters = null;
        if (StringUtils.isNotBlank(conditionjson)) {
            // 取自匹配条件
            if ((entryName.equals("gl_voucher") || entryName.equals("gl_balance")) && conditionjson.contains("assgrp")) {
                conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                        "RuleFilterService",
                        "setAssgrpConditionJson", new Object[]{conditionjson});
            }
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
        }
        return conditionFilters;
    }

    /**
     * 根据流水号查询对应的规则数据
     * @param ruleEntry
     * @param draftEntry
     * @param serialno
     * @return
     */
    public DynamicObject queryRuleBySerialNo(String ruleEntry, String draftEntry, String serialno) {
        DynamicObject rule = null;
        if (ruleEntry != null) {
            // Two-step lookup: the draft row with this serialno supplies ruleid, then the rule row
            // with that id is read with the fields chosen by getSelectFields. The result is null
            // when ruleEntry is null, no draft row matches, or no rule has that id.
            DynamicObject ruleId = QueryServiceHelper.queryOne(draftEntry, "ruleid", new QFilter[]{new QFilter("serialno", "=", serialno)});
            if (ruleId != null) {
                rule = QueryServiceHelper.queryOne(ruleEntry, getSelectFields(ruleEntry), new QFilter[]{new QFilter("id", "=", ruleId.getLong("ruleid"))});
                if (rule != null) {
                    return rule;
                }
            }
        }
        return rule;
    }

    /**
     * 获取特殊字段拼装成查询参数
     *
     * @param ruleEntry
     * @return
     */
    public String getSelectFields(String ruleEntry) {
        // The select string uses aliases, so callers read taxrate, jzjt or prepaytype from the
        // result. The income rule adds jzjt, the perpre rule returns the prepay product number
        // instead of the tax rate, and every other rule entity gets only taxrate.
        if ("tcvat_rule_income".equals(ruleEntry)) {
            return "taxrate.name as taxrate, jzjt";
        } else if ("tcvat_rule_perpre".equals(ruleEntry)) {
            return "perpreproduct.number as prepaytype";
        } else {
            return "taxrate.name as taxrate";
        }
    }

    /**
     * 获取未归集且符合滤出条件的id
     *
     * @param entryName            分录标识
     * @param differenceInvoice
     * @param isQtfpqsAndXxsr
     * @param isQtfpseAndXxse
     * @param taxRate              税率
     * @param detailIds            已归集的id
     * @param filterList           过滤条件
     * @param filterIdName
     * @return
     */
    public DataSet queryNoDetailIds(String entryName, boolean differenceInvoice, boolean isQtfpqsAndXxsr, boolean isQtfpseAndXxse, String taxRate, List<Long> detailIds, List<QFilter> filterList, String filterIdName) {
        // 未归集的数据（无物品编码的数据依然被过滤）
        if (entryName.equals("sim_vatinvoice")) {
            // Works on a copy of filterList so the caller's list is unchanged. The query is
            // narrowed to issuetype "1", rows with a non-empty goods code, and ids not in
            // detailIds. Only sim_vatinvoice is handled; the boolean flags and taxRate are not
            // read.
            List<QFilter> noDetailFilters = new ArrayList<>(filterList);
            noDetailFilters.add(new QFilter("issuetype", "=", "1"));
            noDetailFilters.add(new QFilter("items.goodscode", "!=", QEmptyValue.value));
            noDetailFilters.add(new QFilter(filterIdName, "not in", detailIds));

            // entryName serves both as the algorithm key and as the queried entity, and only the
            // filterIdName column is returned.
            return QueryServiceHelper.queryDataSet(entryName,
                    entryName,
                    filterIdName,
                    noDetailFilters.toArray(new QFilter[]{}),
                    null);
        }

        return null;
    }

    // 根据id查询自定义取值的表名
    public DynamicObjectCollection queryCustomSourceById(Long id) {
        //查询对应的可以钻取的管理表单的对象
        DynamicObjectCollection dataSource = QueryServiceHelper.query("tctb_custom_datasource", "name,entityname,subname,ischild," +
                        "entryentity.fieldsubname as fieldsubname," +
                        "entryentity.id as entryid," +
                        "entryentity.fieldname as fieldname," +
                        "entryentity.bizsubname as bizsubname," +
                        "entryentity.drilldown as drilldown",
                new QFilter[]{new QFilter("id", "=", id),
                        new QFilter("entryentity.drilldown", "=", Boolean.TRUE)}, "entryentity.seq");
        // One row per drillable entry of the custom data source, ordered by entry seq. The header
        // fields name, entityname, subname and ischild repeat on each row.
        return dataSource;
    }

    /**
     * 判断是否是增值税纳税人存在变更税种变更记录
     *
     * @param orgId
     * @param ruleType
     * @return true 为存在变更或公共规则，false 为不存在变更
     */
    public static boolean loadTaxPayerTypeChangeRecord(String orgId, String ruleType) {
        // Public rules are treated as if a change exists, so callers take the general-taxpayer
        // path.
        if ("public".equals(ruleType)) {
            return true;
        }
        // An organisation without tax main data counts as having no change.
        DynamicObject taxMain = PeriodService.loadTaxMain(orgId);
        if (null == taxMain) {
            return false;
        }
        String selectFields = "taxpayertype";
        QFilter taxTypeFilter = new QFilter("taxtype", "=", "zzs");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // "in" is given the single id string of the tax main record, so it matches just that
        // record.
        QFilter mainIdFilter = new QFilter("maintableid", "in", taxMain.getString("id"));
        QFilter[] qFilters = new QFilter[]{mainIdFilter, taxTypeFilter, enableFilter};
        DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_change_record", selectFields, qFilters);
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        // Counts distinct taxpayer types across the enabled VAT change records. For example,
        // records ybnsr, ybnsr and xgmnsr give two distinct values and true; three ybnsr records
        // give one value and false.
        List<String> taxPayerType = list.stream().map(obj -> obj.getString("taxpayertype")).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        return taxPayerType.size() > 1;
    }

    /**
     * 判断增值税纳税人类型是否为一般纳税人
     *
     * @param list
     * @param ruletype
     * @return true 为一般纳税人，false 为小规模纳税人
     */
    public boolean isybnsr(DynamicObjectCollection list, String ruletype, boolean existTypeChange) {
        //公共规则或存在纳税人类型变更时直接返回true
        if ("public".equals(ruletype) || existTypeChange) {
            // For public rules or a known type change the list is not read at all.
            return true;
        } else {
            //否则取列表中第一条的纳税人类型
            if (EmptyCheckUtils.isNotEmpty(list)) {
                // Only the first row decides the result. An empty list, or any value other than
                // ybnsr, gives false.
                DynamicObject dy = list.get(0);
                if ("ybnsr".equals(dy.getString("taxpayertype"))) {
                    return true; //一般纳税人
                }
                if ("xgmnsr".equals(dy.getString("taxpayertype"))) {
                    return false; //小规模纳税人
                }
            }
            return false;
        }
    }

    /**
     * 计算规则分录对应的明细数据
     *
     * @param model
     * @param detailEntity
     * @param rule
     * @param entryentity
     * @param suffix
     * @return
     */
    public List<DynamicObject> calRuleEntryentityEntity(TcvatEngineModel model, String detailEntity,
                                                        DynamicObject rule,
                                                        DynamicObjectCollection entryentity, String suffix) throws Exception {
        /**
         * 并行计算规则任务
         */
        NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new HashMap<>(), new HashMap<>(), rule, model, entryentity, "",
                detailEntity, "", suffix, "", model.getStartDate().substring(0, 7));
        // The task is submitted to the shared pool, and this thread then blocks in getFutureList
        // until every returned future completes.
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        return getFutureList(futures);
    }

    /**
     * 获取future的list
     *
     * @param futures
     * @return
     */
    public List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            // Futures are awaited in list order. A failed task surfaces as the ExecutionException
            // thrown by get, and each result is cast without a check to a collection of
            // DynamicObject.
            list.addAll((Collection<? extends DynamicObject>) future.get());
        }
        return list;
    }

    /**
     * 根据组织id获取增值税纳税人类型
     *
     * @param orgId
     * @return
     */
    public String getTaxPayerTypeBYOrgId(Long orgId) {
        // Queries VAT main data for the single organisation. The result is the taxpayer type of
        // the first category entry of the first record, or null when there is no record or that
        // record has no category entries.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            return list.get(0).getString("taxpayertype");
        }
        return null;
    }

    /**
     * 获取查询的id字段和金额字段
     * @param amountName
     * @param entryName
     * @param filterIdName
     * @return
     */
    public String getBillListIdName(String amountName, String entryName, String filterIdName) {
        // Builds the select list for the id and amount fields. For example, filterIdName "id" and
        // amountName "amount" on an entry named entryentity give
        // "entryentity.id,entryentity.amount". A header field gives "id,amount",
        // er_tripreimbursebill gives "entryentity.id", and a blank amountName returns filterIdName
        // alone.
        StringBuilder filterIdNames = new StringBuilder();
        if (StringUtils.isNotBlank(amountName)) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entryName);
            IDataEntityProperty amountProp = dataEntityType.findProperty(amountName);
            IDataEntityType parent = amountProp.getParent();
            // 金额字段在分录上时取分录的字段，差旅报销单只取分录id
            if (parent instanceof EntryType) {
                if ("er_tripreimbursebill".equals(entryName)) {
                    filterIdNames.append(parent.getName()).append('.').append(filterIdName);
                } else {
                    filterIdNames.append(parent.getName()).append('.').append(filterIdName)
                            .append(',').append(parent.getName()).append('.').append(amountName);
                }
            } else {
                filterIdNames.append(filterIdName)
                        .append(',').append(amountName);
            }
            return filterIdNames.toString();
        } else {
            return filterIdName;
        }
    }

    /**
     * Saves a rule and keeps a copy of its header in tcvat_all_rule_config. The copy is marked
     * with issystem and with the group id that RuleTypeStrategyEnum maps from the rule's form id.
     */
    public static DynamicObject saveRule(DynamicObject ruleObject, String issystem) {
        String formId = ruleObject.getDataEntityType().getName();
        Long groupId = RuleTypeStrategyEnum.getGroupIdByFormId(formId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_all_rule_config");

        // Only a rule whose primary key is not yet stored gets a number from the coding rule,
        // scoped by org.id; existing rules keep their number.
        if (!QueryServiceHelper.exists(formId, ruleObject.getPkValue())) {
            String number = CodeRuleServiceHelper.getNumber(formId, ruleObject, ruleObject.getString("org.id"));
            ruleObject.set("number", number);
        }

        // requiresNew runs both saves in their own transaction, apart from the caller's. Any
        // failure marks it for rollback, so neither record stays saved, and it is rethrown as
        // KDBizException carrying only the message.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{ruleObject});
                if (objs != null && objs.length > 0) {
                    DynamicObject obj = objs[0];
                    // The config record takes the saved rule's header fields, including its id,
                    // without entries. Update or insert is then chosen by whether that id already
                    // exists in tcvat_all_rule_config.
                    BeanCopyUtils.copyDynamicObjectWithoutEntity(obj, dynamicObject);
                    dynamicObject.set("issystem", issystem);
                    dynamicObject.set("group", groupId);
                    Long id = obj.getLong("id");
                    if (QueryServiceHelper.exists("tcvat_all_rule_config", id)) {
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    } else {
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }
            } catch (Throwable t) {
                h.markRollback();
                throw new KDBizException(t.getMessage());
            }
        }
        // Returns the passed object, which now carries its assigned number, not the copy returned
        // by save.
        return ruleObject;
    }

}
