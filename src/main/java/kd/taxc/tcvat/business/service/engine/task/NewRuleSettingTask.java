/*
 * Builds result rows for a batch of data-fetch settings in one tax month. For each setting,
 * executor creates a new record of entityType and fills its shared fields. It then adds a date
 * filter, the rule's filters and an org and period mapping filter, and hands everything to
 * NewRuleSettingUtils.calAmount. Exchange rates are fetched once per batch and looked up per
 * setting by its exratejson value. The invoice-usage and duplicate-invoice maps are passed through
 * to calAmount on every setting.
 */
package kd.taxc.tcvat.business.service.engine.task;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;
import kd.taxc.tcvat.common.constant.DraftConstant;

import org.apache.commons.lang.StringUtils;

public class NewRuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(NewRuleSettingTask.class);

    /**
     * Number of settings per sublist in getValue; Guava partition keeps order and makes the last
     * group shorter, e.g. 12 settings give groups of 5, 5 and 2.
     */
    private int batchSize = 5;
    // 全量发票明细ID
    private Map<String, String> allInvoiceItemIdBeUsedMap;
    // 是否存在重复发票及相重发票id、数额合计
    private Map<String, Map<String, Object>> repeatInvoiceDataMap;
    // 第一阶段结果
    private DynamicObject rule;
    // engineModel
    private EngineModel model;
    // 更新的数据
    private DynamicObjectCollection collection ;
    // 辅助账套流水号
    private String taxaccountserialno;
    // 实体标识
    private String entityType;

    private String taxRate;

    /**
     * The empty default is always replaced by the constructor argument, which is appended to the
     * setting property names table and exratejson and passed to the rate and field helpers.
     */
    private String settingSuffix = "";
    // 小规模混合场景标志位
    private String type;

    /**
     * Period in yyyy-MM form; it may be null at construction, in which case executor fills it in.
     */
    private String taxperiod;

    /**
     * 注意一次性做多条规则的未避免并发或更新冲突，rule需要隔离
     * @param rule
     * @param model
     * @param collection
     */
    public NewRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap,
                              Map<String, Map<String, Object>> repeatInvoiceDataMap,
                              DynamicObject rule, EngineModel model,
                              DynamicObjectCollection collection, String taxaccountserialno,
                              String entityType, String taxRate, String settingSuffix, String type, String taxperiod) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.settingSuffix = settingSuffix;
        this.type = type;
        this.taxperiod = taxperiod;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection , batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("{}取数配置计算开始执行", RequestContext.get().getRequestId());
        long start = System.currentTimeMillis();
        // Nothing in executor adds to this list directly, so every returned row comes from
        // calAmount, which receives it.
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        // Falls back to the model's start date, which must then parse with the yyyy-MM pattern
        // below; the resolved value is stored back in the field.
        taxperiod = taxperiod == null ? model.getStartDate() : taxperiod;


        // Both bounds come from the same period string, so the filters and the stored dates cover
        // exactly one calendar month.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        // 计算所有汇率
        Map<String, BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(settingSuffix, settings, firstDayOfMonth, lastDayOfMonth);
        for(DynamicObject setting : settings){
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            // 设置公共属性
            NewRuleSettingUtils.setDynamicObject(object,taxaccountserialno,model,setting, settingSuffix, type);
            // 部分主表不设置跟税务所的日期，所以对zyfp进行特殊处理
            boolean isZyfp = DraftConstant.YBNSR_INCOME_INVOICE_DETAIL.equals(entityType);
            // The income invoice detail entity stores the period string in taxperiod; every other
            // entity gets the month's first and last day as skssqq and skssqz.
            if (isZyfp) {
                object.set("taxperiod", taxperiod);
            } else {
                object.set("skssqq", firstDayOfMonth);
                object.set("skssqz", lastDayOfMonth);
            }
            // The suffixed table reference supplies the entry name and id that drive the field map
            // and all filters below.
            DynamicObject table = setting.getDynamicObject("table" + settingSuffix);
            String entryName = table.getString("name");
            // Field mapping for the table id; its datastate entry names the date field, and when
            // it is absent no date filter is added.
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            // 添加数据时间范围限制
            String dataField = fieldMap.get("datastate");
            if (null != dataField){
                // Transfer-out bills match the date field by equality with the month's first day,
                // formatted with a time and parsed back, instead of by a first-to-last-day range.
                if (StringUtils.equals("til_in_transfer_out_bill", entryName)) {
                    QFilter periodFilter = new QFilter(dataField,"=",DateUtils.stringToDate(DateUtils.format(firstDayOfMonth,"yyyy-MM-dd HH:mm:ss")));
                    filterList.add(periodFilter);
                }else {
                    QFilter startFilter = new QFilter(dataField,">=",firstDayOfMonth);
                    QFilter endFilter = new QFilter(dataField,"<=",lastDayOfMonth);
                    filterList.add(startFilter);
                    filterList.add(endFilter);
                }
            }
            // 设置其他条件
            NewRuleSettingUtils.setFilter(rule,fieldMap,model,filterList,taxperiod,entryName);

            // Mapping filter for the VAT base tax, limited to this table, the model's single org
            // and the month; nothing is added when it is null.
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(),table.getLong("id"),Collections.singletonList(Long.valueOf(model.getOrgId())),firstDayOfMonth,lastDayOfMonth);
            if (mappingQfilter!=null && !"gl_balance".equals(entryName) && !"gl_voucher".equals(entryName)) {//余额表不支持validityperiod字段
                // 在startdate和enddate中间
                filterList.add(mappingQfilter);
            }
            // The rate stays zero when the setting lacks the suffixed exratejson property or the
            // map has no entry for its value.
            BigDecimal exrate = BigDecimal.ZERO;
            if(setting.containsProperty("exratejson"+ settingSuffix)){
                String exratejson = setting.getString("exratejson"+ settingSuffix);
                exrate = exrateMap.getOrDefault(exratejson, BigDecimal.ZERO);
            }
            // The org id is parsed from the model's string id, so a non-numeric id throws
            // NumberFormatException here.
            DataSourceQueryParamDTO detailParam = new DataSourceQueryParamDTO(Long.valueOf(Long.parseLong(model.getOrgId())), entryName, settingSuffix, entityType, taxRate, "tcvat_accdetail_rollout", exrate);

            NewRuleSettingUtils.calAmount(allInvoiceItemIdBeUsedMap, Long.valueOf(Long.parseLong(model.getOrgId())), setting, filterList, rule, model, repeatInvoiceDataMap, object, list, detailParam , taxperiod);
        }
        logger.info("{}取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start+":")+list.size(), RequestContext.get().getRequestId());
        return list;
    }
}
