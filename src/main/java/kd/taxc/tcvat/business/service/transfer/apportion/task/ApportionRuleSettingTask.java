/*
 * Computes one summed amount per apportionment rule setting for a tax period, as a thread-pool
 * task whose input is split into batches. For each setting in a batch, executor reads the suffixed
 * data-source table, builds period and organization filters from that table's field mapping, and
 * hands them to ApportionRuleSettingTaskUtil.calAmount. calAmount stores the amount on a fresh
 * result object and appends it to the batch result.
 */
package kd.taxc.tcvat.business.service.transfer.apportion.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;
import kd.taxc.tcvat.business.service.transfer.apportion.utils.ApportionRuleSettingTaskUtil;

public class ApportionRuleSettingTask extends Task<List<DynamicObject>> {

    private DynamicObjectCollection collection ;

    private ApportionRuleSettingTaskUtil apportionRuleSettingTaskUtil = new ApportionRuleSettingTaskUtil();

    /**
     * Lists.partition in getValue cuts the collection into consecutive sublists of at most this
     * size, e.g. 12 settings give batches of 5, 5 and 2.
     */
    private int batchSize = 5;

    private String suffix = "";

    private Map<String,Object> params;
    /**
     * params must hold taxperiod in yyyy-MM form and org as a String id, and may hold
     * ybnsrOrgRelation as a List of Long org ids.
     */
    public ApportionRuleSettingTask(DynamicObjectCollection ruleSetting, Map<String,Object> params,String suffix){
        this.collection = ruleSetting;
        this.params = params;
        this.suffix = suffix;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(this.collection,batchSize);
    }

    /**
     * 处理一批数据
     * @param settings
     * @return
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {

        List<DynamicObject> list = new ArrayList<>(settings.size());
        // Created once per batch and reused by every setting: setDefaultFilter adds to it and
        // calAmount clears it at the end, so each setting starts from an empty list.
        List<QFilter> filterList = new ArrayList<>();

        String taxperiod = (String) params.get("taxperiod");
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));

        String orgId = (String)params.get("org");
        for (DynamicObject setting : settings){
            DynamicObject table = setting.getDynamicObject("table"+suffix);//数据源
            String entryName = table.getString("name");//数据源标识
            // One result object per setting; calAmount sets its amount and adds it to list, so the
            // output has one entry per processed setting.
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvat_accdetail_income"));
            Map<String, String> fieldMap =  RuleConfigUtils.get(table.getLong("id"));
            //设置默认过滤条件
            setDefaultFilter(fieldMap, filterList, firstDayOfMonth, lastDayOfMonth, orgId, taxperiod);
            DataSourceQueryParamDTO detailParam = new DataSourceQueryParamDTO(entryName, suffix, null, null,  null);
            //计算各明细项目金额
            apportionRuleSettingTaskUtil.calAmount(setting, filterList, object, list, detailParam,taxperiod,params);
        }

        return list;
    }

    private void setDefaultFilter(Map<String, String> fieldMap, List<QFilter> filterList, Date firstDayOfMonth, Date lastDayOfMonth,
                                  String orgId, String taxperiod) {
        //days state
        String dataField = fieldMap.get("datastate");
        // A filter is added only for keys present in fieldMap; without a datastate or orgstate
        // mapping that dimension is left unfiltered.
        if(null != dataField) {
            QFilter startFilter = new QFilter(dataField, ">=", firstDayOfMonth);
            QFilter endFilter = new QFilter(dataField, "<=", lastDayOfMonth);
            filterList.add(startFilter);
            filterList.add(endFilter);
        }
        //org state
        String org = fieldMap.get("orgstate");
        if(null != org) {
            QFilter orgFilter = new QFilter(org,"=",orgId);
            // When ybnsrOrgRelation is present, the single-org equality is replaced by an in
            // filter over that list of org ids.
            if (null != params.get("ybnsrOrgRelation")) {
                List<Long> orglist =  (List<Long>)params.get("ybnsrOrgRelation");
                orgFilter = new QFilter(org,"in",orglist);
            }
            filterList.add(orgFilter);
        }
        RuleSettingUtils.setTimeFilter(fieldMap,null,filterList,taxperiod);

    }

}
