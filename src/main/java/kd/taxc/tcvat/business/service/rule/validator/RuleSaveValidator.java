/*
 * Checks a tax declaration rule record before it is saved and gathers the failures into one
 * BaseResult whose code turns FAIL on any failed check. A caller supplies the rule, through the
 * constructor or setRule, and then calls the check methods in any order. Each shown check only
 * appends messages, so one result builds up across checks until setNewResult replaces it. The
 * checks cover the rule's tax organisation, VAT rates above zero in entry rows, repeated setting
 * rows inside the rule, and setting rows already used by other rules that RuleUtils returns for
 * the same org and rule type.
 */
package kd.taxc.tcvat.business.service.rule.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.impt.TcvatEntryEntityVatRateEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.util.ValidateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 声明规则保存时的规则校验
 *
 */
public class RuleSaveValidator {

    /**
     * The rule under validation; every check reads its org, id or entry collections, so it must be
     * set first.
     */
    private DynamicObject rule;
    /**
     * The outcome that the checks build up: its code starts as OK and only ever changes to FAIL,
     * and its data list gets one message per failed check or row.
     */
    private BaseResult<List<String>> result;

    /**
     * Leaves rule null, so setRule must be called before any check method runs.
     */
    public RuleSaveValidator() {
        result = new BaseResult<>();
        result.setCode(BaseResult.OK);
        result.setData(new ArrayList<>());
    }

    public RuleSaveValidator(DynamicObject dynamicObject) {
        this.rule = dynamicObject;
        setNewResult();
    }

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject dynamicObject) {
        this.rule = dynamicObject;
        // Keeps the messages already gathered and only adds the new rule's id as the message; call
        // setNewResult first to start fresh.
        result.setMessage(dynamicObject.getString("id"));
    }

    public BaseResult<List<String>> getResult() {
        return result;
    }

    /**
     * 设置返回结果
     */
    public final void setNewResult() {
        // Replaces the object instead of clearing it, so a BaseResult already taken from getResult
        // keeps its earlier content.
        result = new BaseResult<>();
        result.setCode(BaseResult.OK);
        result.setData(new ArrayList<>());
    }

    /**
     * 检查组织
     */
    public void checkOrg() {
        Long orgId = rule.getDynamicObject("org").getLong("id");
        // The helper's data is cast to boolean, and false adds the "organisation not audited or
        // not available" message.
        if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            result.setCode(BaseResult.FAIL);
            result.getData().add(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。 ",
                "RuleSaveValidator_0", "taxc-tcvat"));
        }
    }

    /**
     * 校验子表增值税税率填写
     */
    public void checkVatrate() {
        String ruleType = rule.getDataEntityType().getName();
        TcvatRuleEntryEntityEnum entryEnum = TcvatRuleEntryEntityEnum.match(ruleType);
        List<TcvatEntryEntityVatRateEnum> vatRateEnumList = entryEnum.getEntryList();
        // Returns early when the rule type is not marked for the non-zero rate check or has no
        // entry definitions.
        if (!TcvatRuleEntryEntityEnum.isNeedCheckVatRateNot0(ruleType) || CollectionUtils.isEmpty(vatRateEnumList)) {
            return;
        }
        vatRateEnumList.forEach(t -> {
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(t.getEntryEntity());
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject e = (DynamicObject) entryentity.get(i);
                // 数据类型为 zjqs 的行不校验税率
                String dataType = e.getString(t.getDataTypeField());
                if (dataType.equals("zjqs")) {
                    continue;
                }
                Object o = e.get(t.getVatRateField());
                BigDecimal bigDecimal;
                // The rate may come in as a String or a BigDecimal; a blank string counts as zero
                // and fails, so a blank rate in the third row (i = 2) is reported as row 3.
                if (o instanceof String) {
                    bigDecimal = StringUtil.isEmpty(o.toString()) ? BigDecimal.ZERO : new BigDecimal(o.toString());
                } else {
                    bigDecimal = (BigDecimal) o;
                }
                if (0 == BigDecimal.ZERO.compareTo(bigDecimal)) {
                    result.setCode(BaseResult.FAIL);
                    result.getData().add(t.getEntryEntityName().getDescription() + String.format(ResManager.loadKDString("第%d行的“增值税税率”需大于0。",
                        "RuleSaveValidator_1", "taxc-tcvat"), i + 1));
                }
            }
        });

    }

    public List<String> getSettingFields(String entityName) {
        // Builds the setting field names from the entry name's suffix: "entryentity2" gives
        // "bizname2", "table2" and so on, and plain "entryentity" gives the names without a
        // suffix.
        String suffix = entityName.replace("entryentity", "");
        return Arrays.asList("bizname" + suffix,
            "table" + suffix,
            "amountfield" + suffix,
            "datatype" + suffix,
            "absolute" + suffix,
            "datadirection" + suffix,
            "filtercondition" + suffix);
    }

    /**
     * 同一规则内各分录行的配置重复校验
     */
    public void checkInOneRule() {
        DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();

        // Each entry property of the rule type is checked separately, and rows are compared only
        // within the same entry.
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp))
                continue;
            String entityName = property.getName();
            DynamicObjectCollection entityCollection = rule.getDynamicObjectCollection(entityName);
            for (int i = 0; i < entityCollection.size(); i++) {
                // Each pair of rows with i < j is compared once, so n rows need n(n-1)/2
                // comparisons; 4 rows give 6.
                for (int j = i + 1; j < entityCollection.size(); j++) {
                    DynamicObject entity1 = entityCollection.get(i);
                    DynamicObject entity2 = entityCollection.get(j);
                    List<String> settingFields = getSettingFields(entityName);
                    // 对比是否有相同配置
                    compareAccounting(entity1, entity2, settingFields, property.getDisplayName().getLocaleValue());
                }
            }
        }
    }

    private void compareAccounting(DynamicObject entity1, DynamicObject entity2, List<String> settingFields,
        String entryName) {
        // Two rows count as different only if some field that is non-null in entity1 differs from
        // entity2. A field that is null in entity1 is ignored even when entity2 has a value there.
        // When no field differs, the message carries both rows' seq values.
        boolean hasNotNullField = settingFields.stream()
            .anyMatch(field -> null != entity1.get(field) && !entity1.get(field).equals(entity2.get(field)));
        if (!hasNotNullField) {
            String msg =
                String.format(ValidateUtils.getErrorFormatAccounting(), entity1.get("seq"), entity2.get("seq"));
            result.setCode(BaseResult.FAIL);
            result.getData().add(entryName + msg);
        }
    }

    /**
     * 规则在本组织中的重复判断
     */
    public void checkInOneOrg() {
        String name = rule.getDataEntityType().getName();
        DataEntityPropertyCollection properties = rule.getDataEntityType().getProperties();
        // Looks up other rules of the same type for this org and leaves out the current rule's id;
        // taxpayertype is passed only when the entity type has that property.
        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(
                rule.getDynamicObject("org").getLong("id"),
                Collections.singletonList(rule.getLong("id")),
                RuleTypeEnum.valueOfEntry(name),
                properties.containsKey("taxpayertype") ? rule.getString("taxpayertype") : null, null);
        List<DynamicObject> list = sharingAndOrgRules.get(RuleTypeEnum.valueOfEntry(name));
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp))
                continue;
            String entityName = property.getName();
            DynamicObjectCollection entityCollection = rule.getDynamicObjectCollection(entityName);
            List<String> settingFields = getSettingFields(entityName);
            // The key is the setting field values joined with "-", and the value is the other rule
            // that owns such a row. When the same key comes up again, the later rule replaces the
            // earlier one, so the message names the rule put in last.
            Map<String, DynamicObject> map = new HashMap<>();
            // The lookup may return no list for this rule type; then the map stays empty and no
            // row is reported.
            if (list != null) {
                for (DynamicObject dynamicObject : list) {
                    if (dynamicObject.containsProperty(entityName)) {
                        DynamicObjectCollection dynamicObjectCollection =
                                dynamicObject.getDynamicObjectCollection(entityName);
                        dynamicObjectCollection.stream().forEach(e -> {
                            DynamicObject o = map.put(
                                    settingFields.stream().map(e::getString).collect(Collectors.joining("-")),
                                    dynamicObject);
                        });
                    }
                }
            }
            // Each row of the current rule is looked up by the same key. A match reports the
            // 1-based row number together with the org name and number of the other rule.
            for (int i = 0; i < entityCollection.size(); i++) {
                DynamicObject dynamicObject = entityCollection.get(i);
                String resultStr =
                        settingFields.stream().map(dynamicObject::getString).collect(Collectors.joining("-"));
                DynamicObject dynamicObjectOld = map.get(resultStr);
                if (null != dynamicObjectOld) {
                    result.setCode(BaseResult.FAIL);
                    result.getData().add(
                            String.format(ResManager.loadKDString("%1$s第%2$s行已在组织“%3$s”编码“%4$s”的规则中存在，请勿重复配置。",
                                    "RuleSaveValidator_2", "taxc-tcvat"),
                                    property.getDisplayName().getLocaleValue(), i + 1,
                                    dynamicObjectOld.getDynamicObject("org").getString("name"), dynamicObjectOld.getString("number")));
                }
            }
        }
    }


    /**
     * No checks by default; subclasses can override this to add their own messages to the shared
     * result.
     */
    public void checkCustom() {
        // 拓展，子类使用
    }
}
