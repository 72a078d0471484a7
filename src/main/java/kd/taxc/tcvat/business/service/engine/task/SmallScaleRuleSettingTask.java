/*
 * Computes result rows for a batch of data-fetch settings in one tax month, writing with the
 * target identifier tcvat_hz_accdetail_rout. For each setting, executor creates a record of
 * entityType and fills its shared fields through RuleSettingUtils.setDynamicObject. It then adds a
 * month filter on the table's datastate field, the rule's filters and the org and period mapping
 * filter. RuleSettingUtils.calAmount then fills the returned list. getValue splits the settings
 * into groups of five.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

public class SmallScaleRuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(SmallScaleRuleSettingTask.class);
    private int batchSize = 5;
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
     * Given by the constructor and never replaced, so it must parse as yyyy-MM; unlike the other
     * tasks, this one has no fallback to the model's start date.
     */
    private String taxperiod;

    /**
     * 注意一次性做多条规则的未避免并发或更新冲突，rule需要隔离
     * @param rule
     * @param model
     * @param collection
     */
    public SmallScaleRuleSettingTask(DynamicObject rule, EngineModel model,
                                     DynamicObjectCollection collection, String taxaccountserialno,
                                     String entityType, String taxRate,String taxPeriod) {
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.taxperiod=taxPeriod;
    }

    public List<List<DynamicObject>> getValue() {
        // Sublists of five in collection order; the last may be shorter.
        return Lists.partition(collection , batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        // The month bounds are computed once per batch, since the period is fixed for the task.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        for(DynamicObject setting : settings){
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            // 设置公共属性
            RuleSettingUtils.setDynamicObject(object,taxaccountserialno,model,setting, filterList);
            // skssqq comes from parsing the period string itself, and skssqz from the last day
            // reformatted as yyyy-MM-dd and parsed again; both are set after setDynamicObject and
            // overwrite any values it wrote there.
            object.set("skssqq",DateUtils.stringToDate(taxperiod,"yyyy-MM"));
            object.set("skssqz",DateUtils.stringToDate(DateUtils.format(lastDayOfMonth,"yyyy-MM-dd")));
            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            // Field mapping for the table id; without a datastate entry the month filter is
            // omitted.
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            // 添加数据时间范围限制
            String dataField = fieldMap.get("datastate");
            if (null != dataField){
                QFilter startFilter = new QFilter(dataField,">=",firstDayOfMonth);
                QFilter endFilter = new QFilter(dataField,"<=",lastDayOfMonth);
                filterList.add(startFilter);
                filterList.add(endFilter);
            }
            // 设置其他条件
            RuleSettingUtils.setFilter(rule, fieldMap,model,filterList,taxperiod,entryName);

            // Mapping filter for the VAT base tax over this table, the model's single org and the
            // month; it is not added when null or for the two general-ledger tables.
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(),table.getLong("id"), Collections.singletonList(Long.valueOf(model.getOrgId())),firstDayOfMonth,lastDayOfMonth);
            if (mappingQfilter!=null && !"gl_balance".equals(entryName) && !"gl_voucher".equals(entryName)) {//余额表不支持validityperiod字段
                // 在startdate和enddate中间
                filterList.add(mappingQfilter);
            }
            // The target identifier differs from RuleSettingTask's; calAmount receives the result
            // list and is the only route by which rows reach it.
            new RuleSettingUtils().calAmount(Long.valueOf(Long.parseLong(model.getOrgId())),setting,entryName ,filterList,entityType, rule,model,object,taxRate,list,"tcvat_hz_accdetail_rout",taxperiod);
        }
        // Logs the elapsed milliseconds and the number of rows produced.
        logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start+":")+list.size());
        return list;
    }

}
