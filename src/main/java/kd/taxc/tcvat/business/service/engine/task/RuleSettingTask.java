/*
 * Computes result rows for a batch of data-fetch settings in one tax month, writing with the
 * target identifier tcvat_accdetail_rollout. For each setting, executor creates a record of
 * entityType and fills it through RuleSettingUtils.setDynamicObject. It then adds a month filter
 * on the table's datastate field, an optional project filter, the rule's filters and the org and
 * period mapping filter. RuleSettingUtils.calAmount then fills the returned list. The tax period
 * comes from the model's custom map, the constructor, or the model's start date.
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
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class RuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(RuleSettingTask.class);

    /**
     * Used only to turn the model's start date into a period string when none was supplied.
     */
    private PeriodService periodService = new PeriodService();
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

    private String taxperiod;

    /**
     * 注意一次性做多条规则的未避免并发或更新冲突，rule需要隔离
     * @param rule
     * @param model
     * @param collection
     */
    public RuleSettingTask(DynamicObject rule, EngineModel model,
                           DynamicObjectCollection collection, String taxaccountserialno,
                           String entityType, String taxRate) {
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        // The model's custom taxperiod entry wins; otherwise the period is derived from the
        // model's start date.
        this.taxperiod=null==model.getCustom().get("taxperiod")?periodService.getTaxPeriod(model.getStartDate()):(String)model.getCustom().get("taxperiod");
    }

    /**
     * Takes the period directly; a null value is resolved from the start date inside executor.
     */
    public RuleSettingTask(DynamicObject rule, EngineModel model,
                           DynamicObjectCollection collection, String taxaccountserialno,
                           String entityType, String taxRate,String taxperiod) {
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.taxperiod = taxperiod;
    }

    public List<List<DynamicObject>> getValue() {
        // Sublists of five settings in collection order, matching executor's input.
        return Lists.partition(collection , batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        for(DynamicObject setting : settings){
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            // Only the prepay account detail entity receives the task's tax rate on the record.
            if ("tcvat_prepay_account_deta".equals(entityType)) {
                object.set("taxrate",taxRate);
            }
            // Resolved inside the loop, but once set the field is non-null, so later settings and
            // batches reuse the same period.
            taxperiod = taxperiod == null ? periodService.getTaxPeriod(model.getStartDate()) : taxperiod;
            Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
            Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
            RuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, filterList);
            // Set after setDynamicObject, so these month bounds overwrite any values it wrote to
            // these two fields.
            object.set("skssqq",startDate);
            object.set("skssqz",endDate);
            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            // 添加数据时间范围限制
            String dataField = fieldMap.get("datastate");
            if (null != dataField){
                QFilter startFilter = new QFilter(dataField,">=", DateUtils.getDayFirst(startDate));
                QFilter endFilter = new QFilter(dataField,"<=", DateUtils.getLastDateOfMonth(endDate));
                filterList.add(startFilter);
                filterList.add(endFilter);
            }
            // Restricts reads to the project given by the model's custom projectid, only for the
            // prepay entity reading rim_invoice; the id goes through toString and Long.parseLong,
            // so a non-numeric value throws NumberFormatException.
            if (StringUtils.equals("tcvat_prepay_account_deta",entityType)
                    && StringUtils.equals("rim_invoice",entryName)
                    && null != model.getCustom().get("projectid")) {
                QFilter projectFilter = new QFilter("project","=",Long.parseLong(model.getCustom().get("projectid").toString()));
                filterList.add(projectFilter);
            }
            // 设置其他条件
            RuleSettingUtils.setFilter(rule, fieldMap, model, filterList,taxperiod,entryName);

            // Mapping filter for the VAT base tax over this table, the model's single org and the
            // resolved month; it is skipped when null or for the two general-ledger tables.
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(),table.getLong("id"), Collections.singletonList(Long.valueOf(model.getOrgId())),startDate,endDate);
            if (mappingQfilter!=null && !"gl_balance".equals(entryName) && !"gl_voucher".equals(entryName)) {//余额表不支持validityperiod字段
                // 在startdate和enddate中间
                filterList.add(mappingQfilter);
            }
            // calAmount receives the target identifier and the result list, and it is the only
            // route by which rows reach the returned list.
            new RuleSettingUtils().calAmount(Long.valueOf(Long.parseLong(model.getOrgId())), setting,  entryName, filterList, entityType, rule, model, object, taxRate, list, "tcvat_accdetail_rollout",taxperiod);
        }
        logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start+":")+list.size());
        return list;
    }

}
