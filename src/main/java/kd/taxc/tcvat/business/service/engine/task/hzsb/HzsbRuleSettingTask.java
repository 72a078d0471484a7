/*
 * Computes summarized amounts for one organization and tax period from a list of data-fetch
 * settings. getValue splits the settings into batches, and executor handles one batch. It derives
 * the month's first and last day from taxperiod and loads exchange rates for the batch once. For
 * each setting it then builds a result object and a filter list before calling
 * NewRuleSettingUtils.calAmount. The function given to the constructor reduces the per-setting
 * results collected in list to one record, so each batch returns a single-element list. The suffix
 * chooses which table and exchange-rate properties of a setting are read.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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

import org.apache.commons.lang.StringUtils;

public class HzsbRuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(HzsbRuleSettingTask.class);

    private int batchSize = 5;

    /**
     * Passed unchanged to calAmount for every setting, as is repeatInvoiceDataMap.
     */
    private Map<String, String> allInvoiceItemIdBeUsedMap;

    private Map<String, String> suborgDeclarationMap;

    private Map<String, Map<String, Object>> repeatInvoiceDataMap;

    private DynamicObject rule;

    private EngineModel model;

    private DynamicObjectCollection collection;

    private String taxaccountserialno;

    private String entityType;

    private String taxRate;

    private Long orgid;

    private boolean includingSubOrg = true;

    /**
     * Appended to property names such as "table" and "exratejson" when reading a setting, and
     * passed on to NewRuleSettingUtils.
     */
    private String suffix = "";

    private String type;

    /**
     * Period in "yyyy-MM" form; it fixes startDate and endDate and also goes to the filter and
     * amount helpers.
     */
    private String taxperiod;
    /**
     * Raw function that combines a batch's per-setting objects; executor casts its result to
     * DynamicObject, so it must return one.
     */
    Function fetchfunction;


    public HzsbRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap,Long orgid, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate,   String suffix, String type, String taxperiod, Function function) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.orgid = orgid;
        this.suffix = suffix;
        this.type = type;
        this.taxperiod = taxperiod;
        this.fetchfunction = function;
    }

    /**
     * Splits collection into consecutive sublists of at most batchSize, so 7 settings give
     * sublists of 5 and 2.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list0 = new ArrayList<>(settings.size());//计算数最终数据

        List<DynamicObject> list = new ArrayList<>(settings.size());//存放计算数但部分数据未进行统计
        List<QFilter> filterList = new ArrayList<>();

        // Parsing the "yyyy-MM" period and taking the first and last day of that month gives the
        // full month range used for every setting in the batch.
        Date startDate= DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // Exchange rates are fetched once for the whole batch and then looked up for each setting
        // by its exratejson value.
        Map<String, BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(suffix,settings, startDate, endDate);
        for (DynamicObject setting : settings) {

            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            NewRuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting,suffix, type);

            object.set("startdate", startDate);
            object.set("enddate", endDate);
            object.set("taxpayertype", model.getCustom().get("taxPayerType"));
            if (includingSubOrg) {
                object.set("suborg", orgid);
                if (null != suborgDeclarationMap) {
                    // Here the declaration map is keyed by orgid itself, not by the rule's org; a
                    // level of "1" gives declare type "2", and anything else, including a missing
                    // entry, gives "3".
                    object.set("declaretype", "1".equals(suborgDeclarationMap.get(String.valueOf(orgid))) ? "2" : "3");
                }
            }
            // The source table is read from the suffixed property, so the suffix must match a
            // table field present on the setting.
            DynamicObject table = setting.getDynamicObject("table" + suffix);
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            // When the table mapping has no "datastate" column, no date filter is added for this
            // setting.
            if (null != dataField) {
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
            NewRuleSettingUtils.setFilter(fieldMap, entryName, model, filterList, taxperiod, orgid);
            // 部分预缴适用
            RuleSettingUtils.setPartialPrepayDefaultFilter(rule, entryName, filterList);

            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"), Collections.singletonList(orgid), startDate, endDate);
            if (mappingQfilter != null) {
                // general ledger sources are not filtered by the mapping
                if (!"gl_balance".equals(entryName) && !"gl_voucher".equals(entryName)) {
                    filterList.add(mappingQfilter);
                }
            }
            // The rate stays zero when the setting lacks the suffixed exratejson property or when
            // the map has no rate for its value.
            BigDecimal exrate = BigDecimal.ZERO;
            if (setting.containsProperty("exratejson" + suffix)) {
                String exratejson = setting.getString("exratejson" + suffix);
                exrate = exrateMap.getOrDefault(exratejson, BigDecimal.ZERO);
            }
            // Bundles this setting's query parameters, including the resolved rate and the detail
            // entity name, for calAmount.
            DataSourceQueryParamDTO detailParam = new DataSourceQueryParamDTO(orgid, entryName, suffix, entityType,  taxRate, "tcvat_hz_accdetail_rout", exrate );
            // 最终取数
            NewRuleSettingUtils.calAmount(allInvoiceItemIdBeUsedMap, orgid, setting,  filterList, rule, model, repeatInvoiceDataMap, object,   list, detailParam,taxperiod);
        }

        // Collapses all per-setting objects into one record; the log line below still reports the
        // size of list, not of the single-element result.
        DynamicObject result  = (DynamicObject) fetchfunction.apply(list);
        list0.add(result);
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - start) + ":" + list.size());
        return list0;
    }
}
