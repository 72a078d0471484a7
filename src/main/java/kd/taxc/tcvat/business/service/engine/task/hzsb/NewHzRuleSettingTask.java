/*
 * Builds accounting-detail records for one tax month from the fetch settings of a rule. getValue
 * splits the settings collection into sublists of five, and executor handles one such sublist. For
 * each setting, executor creates a record of the configured entity type and stamps it with the
 * month's dates and the sub-organisation. It then builds query filters from the setting's table
 * configuration and passes everything to NewRuleSettingUtils.calAmount, together with the output
 * list. The invoice-usage map and the repeat-invoice map given to the constructor are passed
 * unchanged into every calAmount call, so all batches built from one instance work on the same
 * maps.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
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
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;

import org.apache.commons.lang.StringUtils;

public class NewHzRuleSettingTask extends Task<List<DynamicObject>> {
	private static  Log logger = LogFactory.getLog(NewHzRuleSettingTask.class);
    //setting 份数
    private int batchSize = 5;
    /**
     * Handed to calAmount for every setting in every batch, so any entries it records are visible
     * across batches of this task.
     */
    private Map<String, String> allInvoiceItemIdBeUsedMap;
    //重复发票数据
    private Map<String, Map<String, Object>> repeatInvoiceDataMap;
    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    private Long orgid;
    /**
     * No member of this class changes it, so executor always writes suborg, and declaretype when a
     * declaration map exists.
     */
    private boolean includingSubOrg = true;
    /**
     * Appended to the "table" and "exratejson" property names, so it selects which set of columns
     * on each setting is read.
     */
    private String suffix = "";
    private String type;
    private String taxperiod;
    /**
     * Maps a sub-organisation id, as a string, to its declaration level; it stays null with the
     * first constructor.
     */
    private Map<String, String> suborgDeclarationMap;
    
    
    /**
     * Leaves suborgDeclarationMap null, so records built through this constructor get no
     * declaretype.
     */
    public NewHzRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, Map<String, Map<String, Object>> repeatInvoiceDataMap,
                   DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String suffix,
                   String type, String taxperiod) {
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
    }

    /**
     * Same as the other constructor but also takes the declaration map, which executor uses to set
     * declaretype.
     */
    public NewHzRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, Map<String, Map<String, Object>> repeatInvoiceDataMap,
                                DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String suffix,
                                String type, Map<String, String> suborgDeclarationMap, String taxperiod) {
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
        this.suborgDeclarationMap = suborgDeclarationMap;
        this.taxperiod = taxperiod;
    }


    
    

    /**
     * Guava's partition returns consecutive views of collection, each holding batchSize items
     * except possibly the last, which holds the remainder.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
    	logger.info("取数配置计算开始执行");
    	long start=System.currentTimeMillis();
        List<DynamicObject> list =new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();

        // taxperiod must be in "yyyy-MM" form; the range covers the whole calendar month it names.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        // Exchange rates are fetched once for the whole batch and looked up per setting by its
        // exratejson string.
        Map<String,BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(suffix ,settings,startDate, endDate);
        for (DynamicObject setting : settings) {
            // A fresh record per setting, so each setting yields its own detail row stamped with
            // the same period and sub-organisation.
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            NewRuleSettingUtils.setDynamicObject(object,taxaccountserialno,model,setting,suffix,type);
            object.set("startdate",startDate);
            object.set("enddate",endDate);
            object.set("taxpayertype",model.getCustom().get("taxPayerType"));
            if(includingSubOrg){
                object.set("suborg", orgid);
                if (null != suborgDeclarationMap){
                    // The declaration type is "2" when the map gives level "1" for this org and
                    // "3" otherwise, including when the org has no entry.
                    object.set("declaretype", "1".equals(suborgDeclarationMap.get(String.valueOf(orgid))) ? "2" : "3");
                }
            }
            //计算金额
            DynamicObject table = setting.getDynamicObject("table"+suffix);
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            //计算取数时间过滤条件
            String dataField = fieldMap.get("datastate");
            if (null != dataField){
                //中间表累计数据使用‘=’
                if (StringUtils.equals("til_in_transfer_out_bill", entryName)){
                    QFilter periodFilter = new QFilter(dataField,"=",startDate);
                    filterList.add(periodFilter);
                }else{
                    QFilter startFilter = new QFilter(dataField, ">=",startDate);
                    QFilter endFilter = new QFilter(dataField, "<=",DateUtils.getLastDateOfMonth(endDate));
                    filterList.add(startFilter);
                    filterList.add(endFilter);
                }
            }
            NewRuleSettingUtils.setFilter(fieldMap, entryName, model,filterList,taxperiod,orgid);
            RuleSettingUtils.setPartialPrepayDefaultFilter(rule, entryName, filterList);
            //适用性
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"), Collections.singletonList(orgid), startDate, endDate);
            // The applicability filter is added only when one exists and the table is neither
            // gl_balance nor gl_voucher.
            if (mappingQfilter != null && !"gl_balance".equals(entryName) && !"gl_voucher".equals(entryName))
                filterList.add(mappingQfilter);
            // The rate stays zero when the setting has no exratejson property or its value has no
            // entry in exrateMap.
            BigDecimal exrate = BigDecimal.ZERO;
            if (setting.containsProperty("exratejson"+suffix)){
            	String exratejson = setting.getString("exratejson"+suffix);
                 exrate = exrateMap.getOrDefault(exratejson,BigDecimal.ZERO);
            }
            //获取取明细的基础数据
            NewRuleSettingUtils.calAmount(allInvoiceItemIdBeUsedMap,orgid, setting, filterList, rule, model, repeatInvoiceDataMap, object,list,new DataSourceQueryParamDTO(orgid,entryName,suffix,entityType,taxRate,"tcvat_hz_accdetail_rout",exrate),taxperiod);
        }

        // Logs elapsed milliseconds and the number of records collected for this batch.
        logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start)+":"+list.size());
        return list;
    }
}
