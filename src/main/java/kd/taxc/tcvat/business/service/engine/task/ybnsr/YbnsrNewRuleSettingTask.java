/*
 * Computes amounts for a batch of data-source settings under one rule and declaration model,
 * building query filters for each setting and handing the work to
 * YbnsrNewRuleSettingUtils.calAmount. getValue splits the whole setting collection into batches of
 * five. executor handles one batch: it works out a month range from the single period or the
 * period list and loads exchange rates once for that range. It then adds date, rule and
 * organisation-mapping filters for each setting before calling calAmount. The invoice-usage and
 * repeat-invoice maps passed to the constructor go to every calAmount call, so all settings share
 * them.
 */
package kd.taxc.tcvat.business.service.engine.task.ybnsr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.YbnsrNewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;

public class YbnsrNewRuleSettingTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(YbnsrNewRuleSettingTask.class);
    private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();
    /**
     * Number of settings per batch in getValue, so 12 settings give batches of 5, 5 and 2.
     */
    private int batchSize = 5;
    private Map<String, String> allInvoiceItemIdBeUsedMap;
    private Map<String, Map<String, Object>> repeatInvoiceDataMap;
    private DynamicObject rule;                    // 当前执行的规则
    private EngineModel model;                    // 当前执行的申报模型
    private DynamicObjectCollection collection;
    private String taxaccountserialno;//辅助数据源集合dto taxaccountserialno
    private String entityType;
    private String taxRate;
    /**
     * Appended to the "table" and "exratejson" property names read from each setting.
     */
    private String suffix = "";// 扩展字段后缀
    private String type;
    private String taxperiod;
    /**
     * Stays empty when the single-period constructor is used, and executor then fills it with
     * taxperiod.
     */
    private List<String> taxperiodList = new ArrayList<>();

    public YbnsrNewRuleSettingTask(
            Map<String, String> allInvoiceItemIdBeUsedMap,
            Map<String, Map<String, Object>> repeatInvoiceDataMap,
            DynamicObject rule,
            EngineModel model,
            DynamicObjectCollection collection,
            String taxaccountserialno,
            String entityType,
            String taxRate,
            String suffix,
            String type,
            String taxperiod) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.suffix = suffix;
        this.type = type;
        this.taxperiod = taxperiod;
    }

    /**
     * Takes several periods instead of one, leaving taxperiod null so that executor falls back to
     * the model start date. The date range itself comes from the first and last entries of this
     * list.
     */
    public YbnsrNewRuleSettingTask(
            Map<String, String> allInvoiceItemIdBeUsedMap,
            Map<String, Map<String, Object>> repeatInvoiceDataMap,
            DynamicObject rule,
            EngineModel model,
            DynamicObjectCollection collection,
            String taxaccountserialno,
            String entityType,
            String taxRate,
            String suffix,
            String type,
            List<String> taxperiodList) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.suffix = suffix;
        this.type = type;
        this.taxperiodList = taxperiodList;
    }

    /**
     * Lists.partition yields consecutive sublists of batchSize settings, with only the last one
     * possibly shorter.
     */
    public List<List<DynamicObject>> getValue() {
        List<List<DynamicObject>> partition = Lists.partition(collection, batchSize);
        return partition;
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("{}取数配置计算开始执行", settings.size());
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();

        // Both the period and the list entries are parsed with the "yyyy-MM" pattern, so only year
        // and month matter; the range runs from the first to the last day of that month.
        taxperiod = taxperiod == null ? model.getStartDate() : taxperiod;
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // The range starts at the first list entry's month and ends at the last entry's month, so
        // the list must be in ascending order for the range to be valid.
        if (taxperiodList != null && taxperiodList.size() > 0){
            firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiodList.get(0), "yyyy-MM"));
            lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiodList.get(taxperiodList.size() - 1), "yyyy-MM"));
        }else {
            // Writes the field, so a later executor call on the same task takes the first branch
            // and gets the same one-month range.
            taxperiodList = new ArrayList<>();
            taxperiodList.add(taxperiod);
        }
        // Rates are fetched once for the whole batch and range, then looked up below by each
        // setting's exratejson key.
        Map<String, BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(suffix, settings,firstDayOfMonth,lastDayOfMonth);
        // 按照配置的顺序取数据
        for (DynamicObject setting : settings) {
            // The table's name selects the entry queried, and its id keys both the field map and
            // the organisation mapping.
            DynamicObject table = setting.getDynamicObject("table" + suffix);
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            YbnsrNewRuleSettingUtils.setDateFilter(fieldMap,entryName,firstDayOfMonth,lastDayOfMonth, filterList);
            YbnsrNewRuleSettingUtils.setFilter(this.rule, fieldMap, this.model, filterList,this.taxperiodList,entryName);
            //设置组织过滤
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(),
                    table.getLong("id"),
                    Collections.singletonList(Long.valueOf(model.getOrgId())),
                    firstDayOfMonth,
                    lastDayOfMonth);
            // The mapping filter is added only when it is non-null, the entry is neither
            // gl_balance nor gl_voucher, and the dimension helper reports exitsNoDefault for this
            // table, organisation and range.
            if (mappingQfilter != null && !"gl_balance".equals(entryName)&&!"gl_voucher".equals(entryName)
                    &&dimensionServiceHelper.exitsNoDefault(table.getLong("id"),Long.parseLong(model.getOrgId()),firstDayOfMonth, lastDayOfMonth)) {
                filterList.add(mappingQfilter);
            }
            //取值数据对应汇率
            BigDecimal exrate = BigDecimal.ZERO;
            // Exchange rate stays zero when the setting lacks the property or its key has no entry
            // in exrateMap.
            if (setting.containsProperty("exratejson" + suffix)) {
                String exratejson = setting.getString("exratejson"+ suffix);
                exrate = exrateMap.getOrDefault(exratejson,BigDecimal.ZERO);
            }
            DataSourceQueryParamDTO detailParam = new DataSourceQueryParamDTO(entryName,
                    this.suffix, entityType, taxRate, "tcvat_accdetail_rollout", exrate,type,taxaccountserialno);
            // Nothing else in this method adds to list, so every returned object comes from
            // calAmount.
            YbnsrNewRuleSettingUtils.calAmount(allInvoiceItemIdBeUsedMap, Long.valueOf(Long.parseLong(model.getOrgId())),
                    setting, filterList, rule, model, repeatInvoiceDataMap, list,DateUtils.format(firstDayOfMonth),DateUtils.format(lastDayOfMonth),taxperiodList, detailParam, fieldMap);
        }
        // Logs elapsed milliseconds and the result count, with the request id filling the
        // placeholder.
        logger.info("{}取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start)+":"+list.size(), RequestContext.get().getRequestId());
        return list;
    }
}
