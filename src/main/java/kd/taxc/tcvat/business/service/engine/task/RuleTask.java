/*
 * Runs the configured queries of a rule's settings and collects the raw rows. For each setting in
 * a batch, executor queries that setting's table using the task's default filters plus the
 * setting's JSON condition, and appends every row to one list. getValue cuts the settings into
 * groups of five. Tax-rate conditions on VAT invoice tables are rewritten by
 * RuleSettingUtils.dealRate before use.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class RuleTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(RuleTask.class);

    private static final int batchSize = 5;

    private Long orgId;

    private Date startdate;

    private Date enddate;

    private DynamicObject rule;

    private DynamicObjectCollection settings;

    private QFilter[] defaultFilter;

    public RuleTask(Long orgId, Date startdate, Date enddate, DynamicObject rule, DynamicObjectCollection settings, String selectFields, QFilter[] defaultFilter) {
        this.orgId = orgId;
        this.startdate = startdate;
        this.enddate = enddate;
        this.rule = rule;
        this.settings = settings;
        this.defaultFilter = defaultFilter;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(settings,batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("规则配置取数计算开始执行");
        long start = System.currentTimeMillis();
        // Rows from all settings of the batch are concatenated in setting order, with no
        // deduplication.
        List<DynamicObject> list = new ArrayList<>();
        for(DynamicObject setting : settings){
            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            // Only sim_vatinvoice gets an explicit field list; for other tables the query receives
            // the empty string.
            String selectFields = setSelectFields(entryName);
            // Built fresh for each setting, so one setting's condition never reaches another's
            // query.
            List<QFilter> filterList = setFilter(setting);
            DynamicObjectCollection query = QueryServiceHelper.query(entryName, selectFields, filterList.toArray(new QFilter[0]));
            list.addAll(query);
        }
        // Logs the elapsed milliseconds and the full result list.
        logger.info("规则配置取数计算开始执行，耗时为:{},执行的结果集为:{}",(System.currentTimeMillis() - start),list);
        return list;
    }

    private List<QFilter> setFilter(DynamicObject setting) {
        List<QFilter> filterList = new ArrayList<>();
        DynamicObject table = setting.getDynamicObject("table");
        String entryName = table.getString("name");
        // The default filters come first and apply to every setting's query.
        filterList.addAll(Arrays.asList(defaultFilter));
        // 配置json条件
        String conditionjson = setting.getString("conditionjson");
        // A blank condition leaves only the default filters.
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            conditionFilter = setConditionFilter(entryName, conditionFilter, conditionjson);
            filterList.add(conditionFilter);
        }
        return filterList;
    }

    private QFilter setConditionFilter(String entryName, QFilter conditionFilter, String conditionjson) {
        // Only the two VAT invoice tables, and only when the JSON text contains taxrate anywhere,
        // have their filter passed through dealRate; other filters are returned untouched.
        if ((entryName.equals("sim_vatinvoice") || entryName.equals("sim_vatinvoice_vehicles")) && conditionjson.contains("taxrate")) {
            conditionFilter = RuleSettingUtils.dealRate(conditionFilter);
        }
        return conditionFilter;
    }

    private String setSelectFields(String entryName) {
        String result = "";
        if ("sim_vatinvoice".equals(entryName)) {
            result = "id, items.id, invoicecode, invoiceno,items.tax";
        }
        return result;
    }
}
