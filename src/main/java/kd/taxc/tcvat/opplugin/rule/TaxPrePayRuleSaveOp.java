/*
 * Checks enabled prepay rules on save. Each rule is compared with the organisation's other prepay
 * rules for a repeated prepay project, passed through ValidateUtils.validate, and required to have
 * at least one sales-amount entry row. Messages are gathered as maps with a msg entry and added as
 * fatal errors.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.common.util.ValidateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预缴规则保存校验
 */
public class TaxPrePayRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    // Disabled rules are skipped entirely, so none of the duplicate, generic or
                    // entry-row checks run for them.
                    if (!rule.getBoolean("enable")) {
                        continue;
                    }
                    List<DynamicObject> rules = new ArrayList<>();
                    queryAllRules(rule, rules);
                    validate(dataEntity, rules, rule);
                    if (CollectionUtils.isEmpty(rule.getDynamicObjectCollection("entryentity"))) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("请至少配置一条销售额取数规则。", "TaxPrePayRuleSaveOp_1", "taxc-tcvat", new Object[0]));
                    }
                }

            }

            /**
             * 查询当前组织下存在的所有预缴规则，放入rules
             */
            private void queryAllRules(DynamicObject rule, List<DynamicObject> rules) {
                // The query is limited to the rule's organisation and fills result keyed by rule
                // type; only the PREPAY list is copied into rules.
                Long orgid = rule.getDynamicObject("org").getLong("id");
                Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
                List<QFilter> filterList = new ArrayList<>();
                filterList.add(new QFilter("org", "=", orgid));
                Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
                RuleUtils.queryRulesByType(RuleTypeEnum.PREPAY, Boolean.TRUE, rulePublicIdMap, filterList, result,"");
                rules.addAll(result.get(RuleTypeEnum.PREPAY));
            }

            private void validate(ExtendedDataEntity dataEntity, List<DynamicObject> rules, DynamicObject rule) {
                List<Map<String, Object>> errorList = new ArrayList<>(8);
                // Rules with a different number but the same prepayproject id conflict. For
                // example, if saved rule R1 and stored rule R2 both use project P, one error
                // naming P is added, while R1 itself is skipped by its number. findAny limits this
                // to a single message.
                rules.stream().filter(r -> !r.getString("number").equals(rule.getString("number"))).filter(r -> r.getDynamicObject("prepayproject").getString("id").equals(rule.getDynamicObject("prepayproject").getString("id"))).findAny().ifPresent(r -> {
                    Map<String, Object> errorMap = new HashMap<>(1);
                    errorMap.put("msg", String.format(ResManager.loadKDString("%s已配置取数规则，请勿重复配置。", "TaxPrePayRuleSaveOp_0", "taxc-tcvat", new Object[0]), r.getDynamicObject("prepayproject").getString("name")));
                    errorList.add(errorMap);
                });
                // The generic validation messages follow the duplicate message, and all of them
                // are reported in that order.
                errorList.addAll(ValidateUtils.validate(rule));
                for (Map<String, Object> map : errorList) {
                    addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                }


            }

        });

    }

}
