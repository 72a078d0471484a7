/*
 * Aggregates each draft summary entity for the current declaration. getFetchList builds one set of
 * constant columns from the context DTO and calls calculate for every enum constant. calculate
 * picks the group and sum fields, queries rows by sbbid, groups and aggregates them, then appends
 * the constant columns that the entity defines.
 */
package kd.taxc.tcvat.business.service.draft.calculate.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.draft.calculate.CalculateContext;
import kd.taxc.tcvat.business.service.draft.calculate.CalculateStrategy;
import kd.taxc.tcvat.business.service.draft.calculate.YbnsrDraftMetaDataEnum;

public class YbnsrCalculateAlgo implements CalculateStrategy {

    private static final Log logger = LogFactory.getLog(YbnsrCalculateAlgo.class);

    private final CalculateContext context;


    public YbnsrCalculateAlgo(CalculateContext context) {
        this.context = context;
    }

    @Override
    public Map<String, DataSet> getFetchList() {
        long startTime = System.currentTimeMillis();
        Map<String, Object> extraFields = new HashMap<>();
        extraFields.put("org", context.getDraftDynamicRowDTO().getOrgId());
        extraFields.put("accountorg", context.getDraftDynamicRowDTO().getAccountorg());
        extraFields.put("bizdimension", context.getDraftDynamicRowDTO().getBizdimension());
        // ruleid is always written as 0 for entities that have that field.
        extraFields.put("ruleid", 0L);
        Map<String, DataSet> result = new HashMap<>();
        // Results are keyed by entity name, so constants sharing an entity name would overwrite
        // each other's dataset.
        Arrays.stream(YbnsrDraftMetaDataEnum.values()).forEach(ybnsrDraftMetaDataEnum -> result.put(ybnsrDraftMetaDataEnum.getEntityName(), calculate(ybnsrDraftMetaDataEnum, extraFields)));
        logger.info("end YbnsrCalculateAlgo getFetchList共耗时：" + (System.currentTimeMillis() - startTime));
        return result;
    }

    @Override
    public DataSet calculate(YbnsrDraftMetaDataEnum ybnsrDraftMetaDataEnum, Map<String, Object> extraFields) {
        long startTime = System.currentTimeMillis();
        String entityName = ybnsrDraftMetaDataEnum.getEntityName();
        Map<String, Map<String, Set<String>>> map = context.getEntityMap();
        Set<String> sumFields = null;
        String[] groupByFields = null;


        // Context fields override the enum defaults per entity, and sum and group fields fall back
        // independently, so an entry holding only sumFields {amount} still groups by the enum's
        // groupByFields.
        if (map != null) {
            Map<String, Set<String>> entityMap = map.get(entityName);
            if (entityMap != null) {
                sumFields = entityMap.get("sumFields");
                Set<String> groupFields = entityMap.get("groupFields");
                if (groupFields != null) {
                    groupByFields = groupFields.toArray(new String[0]);
                }
            }
        }
        if (sumFields == null) {
            sumFields = ybnsrDraftMetaDataEnum.getSumFields();
        }

        if (groupByFields == null) {
            groupByFields = ybnsrDraftMetaDataEnum.getGroupByFields();
        }

        // Both lists go into the query so that the grouped columns and the aggregated columns are
        // present in the dataset.
        String selectFields = buildSelectFields(groupByFields, sumFields);

        // Only rows belonging to the requested sub reports are read, and both filters apply
        // together.
        QFilter sbbidFilter = new QFilter("sbbid", "in", context.getSbbids());
        QFilter ewblxhFilter = new QFilter("ewblxh", "!=", "count");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);

        DataSet dataSet = QueryServiceHelper.queryDataSet(entityName, entityName,
                selectFields, new QFilter[]{sbbidFilter, ewblxhFilter}, null);

        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupByFields);
        if (!CollectionUtils.isEmpty(sumFields)) {
            for (String field : sumFields) {
                DynamicProperty property = entityType.getProperty(field);
                // The entity's declared property type decides the aggregate: Integer, Long and
                // BigDecimal fields are summed, and any other type is counted.
                if (property.getPropertyType() == Integer.class || property.getPropertyType() == Long.class
                        || property.getPropertyType() == BigDecimal.class) {
                    groupbyDataSet.sum(field);
                } else {
                    groupbyDataSet.count(field);
                }
            }
        }
        dataSet = groupbyDataSet.finish();


        // Each extra value is added as a constant string column only when the entity has a field
        // of that key, so entities without org or accountorg simply lack those columns. serialno
        // is set to 0 the same way, but only when extraFields is non-empty.
        if (!CollectionUtils.isEmpty(extraFields)) {
            for (Map.Entry<String, Object> set : extraFields.entrySet()) {
                if (entityType.getFields().containsKey(set.getKey())) {
                    dataSet = dataSet.addField(extraFields.get(set.getKey()).toString(), set.getKey());
                }
            }
            if (entityType.getFields().containsKey("serialno")) {
                dataSet = dataSet.addField("0", "serialno");
            }
        }
        logger.info("end YbnsrCalculateAlgo calculate entityName={}耗时：{}",ybnsrDraftMetaDataEnum.getEntityName(), (System.currentTimeMillis() - startTime));
        return dataSet;
    }

    /**
     * Joins the group fields and then the sum fields with commas, so group {taxperiod, difftype}
     * and sum {ynse} give taxperiod,difftype,ynse, with the sum fields in HashSet order.
     */
    private String buildSelectFields(String[] groupByField, Set<String> sumFields) {
        StringBuilder sb = new StringBuilder();
        for (String field : groupByField) {
            sb.append(field).append(",");
        }
        if (!CollectionUtils.isEmpty(sumFields)) {
            for (String field : sumFields) {
                sb.append(field).append(",");
            }
        }
        // Drops the trailing comma, and with no fields at all the empty string is returned.
        if (sb.length() > 1) {
            return sb.substring(0, sb.length() - 1);
        }

        return sb.toString();
    }


}
