/*
 * Converts collected tax data into keyed maps for draft templates. bulidTableMap groups
 * "#"-separated cell references by entity, buildFetchRowList and buildStaticCellMap read a DataSet
 * to its end into cell-value maps keyed by entity code, row number and field, and
 * buildDynamicRowModelList turns the row-list map from buildFetchRowList into DynamicRowModel
 * objects with string values.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DataConvertService {

    /**
     * The first "#" part of each cell is the entity and the last is the field, so "a#b#c" adds c
     * to groupFields of entity a; sumFields is only ever created empty. Blank cells and cells
     * without "#" are skipped, and duplicates collapse in the sets.
     */
    public static Map<String,Map<String,Set<String>>> bulidTableMap(Set<String> list){
        Map<String,Map<String, Set<String>>> result = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(list)) {

            // 解析每个单元信息
            for (String cell : list){

                if (StringUtils.isNotBlank(cell) && cell.contains("#")){
                    String[] ary = cell.split("#");

                    String entityName = ary[0];
                    String fieldName = ary[ary.length - 1];

                    Map<String,Set<String>> entityMap = result.get(entityName);
                    if (CollectionUtils.isEmpty(entityMap)) {
                        entityMap = new HashMap<>(16);
                    }

                    Set<String> sumFields = entityMap.get("sumFields");
                    Set<String> groupFields = entityMap.get("groupFields");

                    if (CollectionUtils.isEmpty(sumFields)) {
                        sumFields = new HashSet<>();
                    }

                    if (CollectionUtils.isEmpty(groupFields)) {
                        groupFields = new HashSet<>();
                    }

                    groupFields.add(fieldName);

                    entityMap.put("sumFields", sumFields);
                    entityMap.put("groupFields", groupFields);

                    result.put(entityName, entityMap);
                }
            }
        }
        return result;
    }

    /**
     * 构建采集的动态行信息
     * @param collection
     */
    public static Map<String,List<Map<String, Object>>> buildFetchRowList(DataSet collection, String entity) {

        // The result holds a single entry, keyed prefix + "#1", whose list holds every row in
        // DataSet order.
        Map<String,List<Map<String, Object>>> map = new HashMap<>();

        List<Map<String, Object>> datas = new ArrayList<>(16);

        // For entity "t" the prefix is "t_1", so the list key is "t_1#1" and a value of column
        // amount in the third row is keyed "t_1#3#t_amount".
        String prefix = entity + "_1";

        String[] fileAry = collection.getRowMeta().getFieldNames();

        int i = 1;

        while (collection.hasNext()) {
            Row data = collection.next();

            Map<String, Object> row = new HashMap<>(16);
            // Row numbers start at 1 and rise by one per row read.
            int rowIndex = i++;
            for (String column : fileAry) {
                //单元格值key规则：实体编码_1#行号#实体编码_字段标识
                row.put(prefix + "#" + rowIndex + "#" +  entity + "_" + column, data.get(column));
            }
            // Stores the row number under field ewblxh; being put after the column loop, it
            // overwrites any value from a DataSet column with that name.
            row.put(prefix + "#" + rowIndex + "#" +  entity + "_" + "ewblxh", rowIndex);

            datas.add(row);
        }
        map.put(prefix + "#1",datas);
        return map;
    }

    /**
     * 构建采集的静态表信息
     * @param collection
     */
    public static Map<String,String> buildStaticCellMap(DataSet collection, String entity) {

        Map<String,String> result = new HashMap<>(16);

        // 字段
        String[] fileAry = collection.getRowMeta().getFieldNames();

        // 主表编码
        String prefix = entity + "";

        // Each row must carry an ewblxh column, whose value becomes the row number in the key:
        // entity "t", ewblxh "2" and column amount give "t_2#t_amount". Rows sharing an ewblxh
        // value overwrite earlier values of the same column.
        while (collection.hasNext()) {
            Row data = collection.next();

            for (String column : fileAry) {
                if("ewblxh".equals(column)) {
                    continue;
                }
                // key格式: 主表编码_行号#主表编码_字段标识
                result.put(prefix + "_" + data.getString("ewblxh") + "#" +  entity + "_" + column, ObjectUtils.getStringByType(data.get(column)));
            }
        }
        return result;


    }

    /**
     * 构建动态行数据模型
     * @param templateId
     * @param dataListMap
     * @return
     */
    public static List<DynamicRowModel> buildDynamicRowModelList(Long templateId, Map<String,List<Map<String, Object>>> dataListMap){
        List<DynamicRowModel> list = new ArrayList<>(8);

        // A null map gives an empty list rather than null.
        if (null == dataListMap) {
            return list;
        }
        for (Map.Entry<String,List<Map<String, Object>>> entry : dataListMap.entrySet()) {
            DynamicRowModel dynamicRowModel = new DynamicRowModel();

            dynamicRowModel.setTemplateId(templateId);
            // The map key becomes the dynamic row number, e.g. "t_1#1" from buildFetchRowList.
            dynamicRowModel.setDynRowNo(entry.getKey());

            List<Map<String, String>> rowList = new ArrayList<>(8);

            entry.getValue().forEach(row -> {
                // Each row is copied into a new map with the same keys, every value turned into a
                // string by ObjectUtils.getStringByType.
                rowList.add(new HashMap<String, String>(){{
                    for (Map.Entry<String, Object> rowEntry : row.entrySet()) {
                        put(rowEntry.getKey(), ObjectUtils.getStringByType(rowEntry.getValue()));
                    }
                }});

            });

            dynamicRowModel.setRowList(rowList);

            list.add(dynamicRowModel);
        }
        return list;
    }


}
