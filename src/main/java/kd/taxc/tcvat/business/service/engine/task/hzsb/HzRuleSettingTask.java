/*
 * Builds computed result records for one organization from a list of data-fetch settings. getValue
 * splits the settings collection into batches, and executor handles one batch. For each setting it
 * creates an object of the configured entity type and stamps it with period, taxpayer type and
 * sub-org data. It then assembles query filters from the setting's source table and passes the
 * object, the filters and the output list to RuleSettingUtils.calAmount. Every batch shares the
 * rule, model and org given to the constructor, and executor creates one filter list per call.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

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

import org.apache.commons.lang.StringUtils;

public class HzRuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(HzRuleSettingTask.class);

    /**
     * Number of settings in each batch that getValue produces.
     */
    private int batchSize = 5;

    /**
     * Maps an org id, as a string, to its level name; a level name of "1" gives declare type "2",
     * while any other value or a missing key gives "3".
     */
    private Map<String, String> suborgDeclarationMap;

    private DynamicObject rule;

    private EngineModel model;

    /**
     * Settings to process; they are read only through getValue, which partitions them.
     */
    private DynamicObjectCollection collection;

    private String taxaccountserialno;

    /**
     * Entity type name used both to create each result object and as an argument to calAmount.
     */
    private String entityType;

    private String taxRate;

    private Long orgid;

    private boolean includingSubOrg = true;

    public HzRuleSettingTask(Long orgid, Map<String, String> suborgDeclarationMap, DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, boolean includingSubOrg) {
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.orgid = orgid;
        this.suborgDeclarationMap = suborgDeclarationMap;
        this.includingSubOrg = includingSubOrg;
    }

    /**
     * Splits collection into consecutive sublists of at most batchSize, so 12 settings give
     * sublists of 5, 5 and 2; Lists.partition returns views, so later changes to collection show
     * through.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        for (DynamicObject setting : settings) {
            // A fresh object for each setting; setDynamicObject fills its base fields and also
            // receives filterList.
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            RuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, filterList);

            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            object.set("startdate", startDate);
            object.set("enddate", endDate);
            object.set("taxpayertype", model.getCustom().get("taxPayerType"));
            if (includingSubOrg) {
                // The sub-org is taken from the rule's org, not from orgid, so the rule must carry
                // an org here.
                object.set("suborg", rule.getDynamicObject("org").getLong("id"));
                if (null != suborgDeclarationMap) {
                    String levelName = suborgDeclarationMap.get(rule.getDynamicObject("org").getString("id"));
                    object.set("declaretype", "1".equals(levelName) ? "2" : "3");
                    object.set("levelname", levelName);
                }
            }
            DynamicObject table = setting.getDynamicObject("table");
            // Year-month prefix of the model's start date, which requires that date string to
            // begin with a seven-character "yyyy-MM" part.
            String taxperiod = model.getStartDate().substring(0, 7);
            String entryName = table.getString("name");
            // Column mapping of the source table; its "datastate" entry names the date column to
            // filter on, and when it is absent no date filter is added.
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            if (null != dataField) {
                // Transfer-out bills are matched on the exact start date; every other source gets
                // the span from startDate through the last day of endDate's month.
                if (StringUtils.equals("til_in_transfer_out_bill", entryName)) {
                    QFilter periodFilter = new QFilter(dataField, "=", startDate);
                    filterList.add(periodFilter);
                } else {
                    QFilter startFilter = new QFilter(dataField, ">=", startDate);
                    QFilter endFilter = new QFilter(dataField, "<=", DateUtils.getLastDateOfMonth(endDate));
                    filterList.add(startFilter);
                    filterList.add(endFilter);
                }

            }
            RuleSettingUtils.setFilter(fieldMap, entryName, model, filterList, taxperiod, orgid);

            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"), Collections.singletonList(orgid), startDate, endDate);
            if (mappingQfilter != null) {
                // general ledger sources are not filtered by the mapping
                if (!"gl_balance".equals(entryName) && !"gl_voucher".equals(entryName)) {
                    filterList.add(mappingQfilter);
                }
            }

            RuleSettingUtils ruleSettingUtils = new RuleSettingUtils();
            // The populated object, the output list and all filters built above go to calAmount,
            // together with the detail entity name.
            ruleSettingUtils.calAmount(orgid, setting, entryName, filterList, entityType, rule, model, object, taxRate, list, "tcvat_hz_accdetail_rout",taxperiod);
        }
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - start) + ":" + list.size());
        return list;
    }
}
