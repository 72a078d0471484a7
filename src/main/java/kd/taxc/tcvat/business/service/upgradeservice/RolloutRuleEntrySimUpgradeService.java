/*
 * Rewrites the saved filter-condition JSON on entry rows of tcvat_rule_rollout and
 * tcvat_rule_jjdj. The rewrite applies where those entries point at the listed source entities and
 * hold a condition. update queries matching ids and loads the full objects. It passes each entry
 * collection and its condition field to extracted, then saves. extracted runs getDealJson on each
 * row. getDealJson turns filter rows on type or output_type into base-data filters: it reads the
 * chosen option values (getComItemValues), maps them to JxzcType constants, and builds the
 * BaseDataIds and Value lists with getObjectMap. beforeExecuteSqlWithResult wraps the whole run
 * and reports failure as an UpgradeResult.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 规则分录过滤条件数据升级
 */
public class RolloutRuleEntrySimUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(RolloutRuleEntrySimUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();

        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;

    }

    private void update() {
        // Selects rollout rules whose entry table is one of the two listed entities and whose
        // conditionjson is not a single space.
        QFilter qFilter = new QFilter("entryentity.table.entityname", "in", Lists.newArrayList("til_in_transfer_out_bill", "rim_invoice"))
                .and(new QFilter("entryentity.conditionjson", "!=", " "));
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_rule_rollout", "id", new QFilter[]{qFilter});

        if (!query.isEmpty()) {
            Object[] ids = query.stream().map(s -> s.getLong("id")).toArray();

            // The query returns only ids, so the full objects are loaded to get entry collections
            // that can be edited and saved.
            DynamicObject[] load = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("tcvat_rule_rollout"));

            Arrays.stream(load).forEach(s -> extracted(s.getDynamicObjectCollection("entryentity"), "conditionjson"));
            // Saved once after every loaded object has had its entries rewritten.
            SaveServiceHelper.save(load);
        }

        // tcvat_rule_jjdj
        QFilter qFilter2 = new QFilter("entryentity.table.entityname", "=", "til_in_transfer_out_bill")
                .and(new QFilter("entryentity.conditionjson", "!=", " "))
                .or(new QFilter("entryentity1.table1.entityname", "=", "til_in_transfer_out_bill")
                        .and(new QFilter("entryentity1.conditionjson1", "!=", " ")))
                .or(new QFilter("entryentity2.table2.entityname", "=", "til_in_transfer_out_bill")
                        .and(new QFilter("entryentity2.conditionjson2", "!=", " ")))
                .or(new QFilter("entryentity3.table3.entityname", "=", "til_in_transfer_out_bill")
                        .and(new QFilter("entryentity3.conditionjson3", "!=", " ")))
                .or(new QFilter("entryentity4.table4.entityname", "=", "til_in_transfer_out_bill")
                        .and(new QFilter("entryentity4.conditionjson4", "!=", " ")));

        DynamicObjectCollection query2 = QueryServiceHelper.query("tcvat_rule_jjdj", "id", new QFilter[]{qFilter2});
        if (!query2.isEmpty()) {
            Object[] ids = query2.stream().map(s -> s.getLong("id")).toArray();

            DynamicObject[] load = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("tcvat_rule_jjdj"));
            // Each of the five entry collections is rewritten with its matching condition field
            // name, so the name pairs here must stay aligned with the filter above.
            for (DynamicObject dynamicObject : load) {
                extracted(dynamicObject.getDynamicObjectCollection("entryentity"), "conditionjson");
                extracted(dynamicObject.getDynamicObjectCollection("entryentity1"), "conditionjson1");
                extracted(dynamicObject.getDynamicObjectCollection("entryentity2"), "conditionjson2");
                extracted(dynamicObject.getDynamicObjectCollection("entryentity3"), "conditionjson3");
                extracted(dynamicObject.getDynamicObjectCollection("entryentity4"), "conditionjson4");
            }
            SaveServiceHelper.save(load);
        }
    }

    /**
     * A null collection is skipped. Otherwise every row's condition field is overwritten with the
     * rewritten JSON, and an empty value becomes "".
     */
    private static void extracted(DynamicObjectCollection entryentity, String conditionjson) {
        if (null != entryentity) {
            for (DynamicObject object : entryentity) {
                object.set(conditionjson, getDealJson(object.getString(conditionjson)));
            }
        }
    }

    //处理类型的json
    private static String getDealJson(String conditionJson) {
        // Empty conditions short-circuit to "", so no parsing is attempted.
        if (StringUtil.isEmpty(conditionJson)) {
            return "";
        }
        HashMap<String, Object> conditionMap = (HashMap<String, Object>) JsonUtil.fromJson(conditionJson, Map.class);
        List<Map<String, Object>> simpleFilterRows = (List<Map<String, Object>>) conditionMap.get("FilterRow");
        for (Map<String, Object> simpleFilterRow : simpleFilterRows) {
            String fieldName = (String) simpleFilterRow.get("FieldName");
            String compareType = (String) simpleFilterRow.get("CompareType");
            // Rows filtering on any other field are left exactly as they were.
            if (!"type".equals(fieldName) && !"output_type".equals(fieldName)) {
                continue;
            }

            // Checkbox comparisons become their plain forms: checkbox-equal to equal, checkbox-in
            // to in. Any other compare type is kept.
            if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(compareType)) {
                simpleFilterRow.put("CompareType", CompareTypeEnum.EQUAL.getId());
            } else if (CompareTypeEnum.CHECKBOXIN.getId().equals(compareType)) {
                simpleFilterRow.put("CompareType", CompareTypeEnum.IN.getId());
            }
            //获取值的属性
            List<String> comItemValues = getComItemValues(simpleFilterRow);
            //判断所选项属于那些分类报税项。
            List<JxzcType> jxzcTypes = JxzcType.get(comItemValues);
            //修改FilterRow
            if ("type".equals(fieldName)) {
                // type maps to typebasedata.value, and output_type (the only other case left) maps
                // to outputtypebasedata.value.
                simpleFilterRow.put("FieldName", "typebasedata.value");
            } else {
                simpleFilterRow.put("FieldName", "outputtypebasedata.value");
            }
            // Both lists are built from the same jxzcTypes in the same order, so the i-th id and
            // the i-th name describe the same option. Each entry gets its own fresh Uuid16 Id.
            simpleFilterRow.put("BaseDataIds", getObjectMap(jxzcTypes, "basedataId"));
            simpleFilterRow.put("Value", getObjectMap(jxzcTypes, "basedataValue"));
        }
        // The rows were edited in place; the list is put back before the whole map is serialised
        // again.
        conditionMap.put("FilterRow", simpleFilterRows);
        return JsonUtil.toJson(conditionMap);
    }

    //获取选择的值
    private static List<String> getComItemValues(Map<String, Object> simpleFilterRow) {
        // Returns an empty list when the row has no Value entries, which leaves BaseDataIds and
        // Value empty after the rewrite.
        List<String> comItemValues = new ArrayList<>();
        List<LinkedHashMap<String, Object>> valueList = (List<LinkedHashMap<String, Object>>) simpleFilterRow.get("Value");
        if (valueList != null && !valueList.isEmpty()) {
            // Each option's Value is turned into a string so JxzcType.get can compare it against
            // the string val codes.
            comItemValues = valueList.stream().map(s -> s.get("Value").toString()).collect(Collectors.toList());
        }
        return comItemValues;
    }

    //用于补充信息
    private static List<Map<String, Object>> getObjectMap(List<JxzcType> jxzcTypes, String type) {
        // type selects which field fills Value. Any string other than the two handled ones yields
        // maps with only Id and _Type_.
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (JxzcType jxzcType : jxzcTypes) {
            Map<String, Object> basedataMap = new HashMap<>();
            basedataMap.put("Id", Uuid16.create().toString());
            if (type.equals("basedataId")) {
                // Example: TYPE_2 gives Value "600402390817984513", the id as a string.
                basedataMap.put("Value", jxzcType.getBasedataId().toString());
            } else if (type.equals("basedataValue")) {
                basedataMap.put("Value", jxzcType.getBasedataName());
            }
            basedataMap.put("_Type_", "FilterValue");

            result.add(basedataMap);
        }
        return result;
    }

    /**
     * Maps each stored option code (val) to a base-data id and a localized base-data name; name
     * and basedataName are built from the same text and key.
     */
    enum JxzcType {
        TYPE_2("2", new MultiLangEnumBridge("免税项目用","RolloutRuleEntrySimUpgradeService_0","taxc-tcvat"), 600402390817984513L, new MultiLangEnumBridge("免税项目用","RolloutRuleEntrySimUpgradeService_0","taxc-tcvat")),
        TYPE_3("3", new MultiLangEnumBridge("集体福利、个人消费","RolloutRuleEntrySimUpgradeService_1","taxc-tcvat"), 652710074896134144L, new MultiLangEnumBridge("集体福利、个人消费","RolloutRuleEntrySimUpgradeService_1","taxc-tcvat")),
        TYPE_4("4", new MultiLangEnumBridge("非正常损失","RolloutRuleEntrySimUpgradeService_2","taxc-tcvat"), 652710521715339264L, new MultiLangEnumBridge("非正常损失","RolloutRuleEntrySimUpgradeService_2","taxc-tcvat")),
        TYPE_5("5", new MultiLangEnumBridge("简易计税方法征税项目用","RolloutRuleEntrySimUpgradeService_3","taxc-tcvat"), 652718264492788736L, new MultiLangEnumBridge("简易计税方法征税项目用","RolloutRuleEntrySimUpgradeService_3","taxc-tcvat")),
        TYPE_6("6", new MultiLangEnumBridge("免抵退税办法不得抵扣的进项税额","RolloutRuleEntrySimUpgradeService_4","taxc-tcvat"), 652718264492788737L, new MultiLangEnumBridge("免抵退税办法不得抵扣的进项税额","RolloutRuleEntrySimUpgradeService_4","taxc-tcvat")),
        TYPE_7("7", new MultiLangEnumBridge("纳税检查调减进项税额","RolloutRuleEntrySimUpgradeService_5","taxc-tcvat"), 1302951635894425600L, new MultiLangEnumBridge("纳税检查调减进项税额","RolloutRuleEntrySimUpgradeService_5","taxc-tcvat")),
        TYPE_8("8", new MultiLangEnumBridge("开具红字专用发票信息表","RolloutRuleEntrySimUpgradeService_6","taxc-tcvat"), 0L, new MultiLangEnumBridge("开具红字专用发票信息表","RolloutRuleEntrySimUpgradeService_6","taxc-tcvat")),
        TYPE_9("9", new MultiLangEnumBridge("上期留抵税额抵减欠税","RolloutRuleEntrySimUpgradeService_7","taxc-tcvat"), 1302951635894425601L, new MultiLangEnumBridge("上期留抵税额抵减欠税","RolloutRuleEntrySimUpgradeService_7","taxc-tcvat")),
        TYPE_10("10", new MultiLangEnumBridge("上期留抵税额退税","RolloutRuleEntrySimUpgradeService_8","taxc-tcvat"), 1302951635894425602L, new MultiLangEnumBridge("上期留抵税额退税","RolloutRuleEntrySimUpgradeService_8","taxc-tcvat")),
        TYPE_11("11", new MultiLangEnumBridge("其他","RolloutRuleEntrySimUpgradeService_9","taxc-tcvat"), 677435198509444096L, new MultiLangEnumBridge("其他","RolloutRuleEntrySimUpgradeService_9","taxc-tcvat")),
        TYPE_12("12", new MultiLangEnumBridge("异常凭证转出进项税额","RolloutRuleEntrySimUpgradeService_10","taxc-tcvat"), 1302951635894425603L, new MultiLangEnumBridge("异常凭证转出进项税额","RolloutRuleEntrySimUpgradeService_10","taxc-tcvat")),
        TYPE_13("13", new MultiLangEnumBridge("纳税检查调减进项税额","RolloutRuleEntrySimUpgradeService_5","taxc-tcvat"), 1302951635894425600L, new MultiLangEnumBridge("纳税检查调减进项税额","RolloutRuleEntrySimUpgradeService_5","taxc-tcvat"));

        JxzcType(String val, MultiLangEnumBridge name, Long basedataId, MultiLangEnumBridge basedataName) {
            this.val = val;
            this.name = name;
            this.basedataId = basedataId;
            this.basedataName = basedataName;
        }

        private String val;

        private MultiLangEnumBridge name;

        private Long basedataId;

        private MultiLangEnumBridge basedataName;

        public String getVal() {
            return val;
        }

        public String getName() {
            return name.getDescription();
        }

        public Long getBasedataId() {
            return basedataId;
        }

        public String getBasedataName() {
            return basedataName.getDescription();
        }

        /**
         * Returns constants in declaration order, not input order. A code repeated in the input
         * still yields its constant only once.
         */
        public static List<JxzcType> get(List<String> val) {
            return Arrays.stream(JxzcType.values()).filter(s -> val.contains(s.getVal())).collect(Collectors.toList());
        }
    }
}
