/*
 * Checks rule records before save by sending each one to a check chosen by its form name.
 * Table-style config forms are first mapped through their group's strategy to a concrete rule
 * form, and the rule is then reloaded from that form by id. Depending on the form, the rule goes
 * through the director check, a filter-condition duplicate check, the prepay or apportion
 * duplicate checks, or the generic ValidateUtils check. Every message ends up as a fatal error on
 * the entity being saved. queryAllRules supplies the same-organisation rules that the duplicate
 * checks compare against.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;
import kd.taxc.tcvat.common.util.ValidateUtils;

import org.apache.commons.compress.utils.Lists;

public class RuleValidatorOp extends AbstractOperationServicePlugIn {
    /**
     * Forms whose rules go through ValidateUtils.validateByDirector; the check runs against the
     * entity type name of the reloaded rule, not the operation's entity.
     */
    private static final List<String> ruleList =
            Arrays.asList("tcvat_rule_income", "tcvat_ncp_rule", "tcvat_ncp_product_rule", "tcvat_rule_perpre",
                    "tcvat_rule_refund", "tcvat_rule_mdts");

    /**
     * Income and output project forms; a rule of these forms must not repeat the filter condition
     * of another rule in the same organisation.
     */
    private static final List<String> inOutRuleList =
            Arrays.asList("tcvat_rule_incomeproject", "tcvat_rule_outputproject");

    //所有可表格化（动态参数化）规则校验
    private static final List<String> allRuleList =
            Arrays.asList("tcvat_sbx_rule_config", "tcvat_incomep_rule_config", "tcvat_prepay_rule_config", "tcvat_tz_rule_config", "tcvat_ncp_rule_config", "tcvat_ldts_rule_config");


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    String name = rule.getDataEntityType().getName();

                    if(allRuleList.contains(name)){
                        // The config entity's group picks the concrete rule form. For example, if
                        // the group's strategy returns the form id tcvat_rule_apportion, the rule
                        // is reloaded from that form and handled by the apportion branch. A blank
                        // form id skips the entity without any error.
                        String groupId = rule.getDynamicObject("group").getString("id");
                        RuleTypeStrategyEnum ruleTypeStrategyEnum = RuleTypeStrategyEnum.getStrategyByGroupId(groupId);
                        String formId = ruleTypeStrategyEnum.getFormId();
                        if (StringUtil.isBlank(formId)) {
                            continue;
                        }
                        name = formId;
                    }

                    // Reads the stored record by id from the resolved form, and every later check
                    // works on this record instead of the entity passed to the operation.
                    rule  = BusinessDataServiceHelper.loadSingle(name, new QFilter[]{new QFilter("id", "=", rule.getLong("id"))});

                    if (ruleList.contains(rule.getDataEntityType().getName())) {
                        // Each BaseResult carries a data list of message strings, and every one of
                        // them becomes a fatal error.
                        List<BaseResult> baseResults = ValidateUtils.validateByDirector(Collections.singletonList(rule));
                        baseResults.stream().flatMap(e -> e.getData().stream()).forEach(e -> {
                            addFatalErrorMessage(dataEntity, e);
                        });
                    } else if(inOutRuleList.contains(name)){
                        List<DynamicObject> rules = Lists.newArrayList();
                        queryAllRules(rule, rules, name);
                        // Drops the rule being checked from the candidates by id so that it is not
                        // matched against itself; this runs only when there are candidates and the
                        // rule has an id.
                        if(CollectionUtils.isNotEmpty(rules)&&!Objects.isNull(rule.get("id"))){
                            DynamicObject current = rule;
                            rules = rules.stream().filter(one-> !one.get("id").equals(current.get("id")))
                                    .collect(Collectors.toList());
                        }
                        List<Map<String, Object>> msg = Lists.newArrayList();
                        // judgeRepetation compares the rule with the others on the filtercondition
                        // field and appends maps to msg; each map's msg entry is reported.
                        ValidateUtils.judgeRepetation(rule, rules, msg,"filtercondition");
                        msg.forEach(one-> addFatalErrorMessage(dataEntity, one.get("msg")));
                    } else if("tcvat_rule_prepay".equals(name)){
                        List<DynamicObject> rules = new ArrayList<>();
                        queryAllRules(rule, rules, name);
                       // Prepay rules get the duplicate-project check and the generic check, and
                       // must also have at least one sales-amount entry row, which is checked
                       // separately below.
                       validatePrepay(dataEntity, rules, rule);
                        if (org.apache.commons.collections.CollectionUtils.isEmpty(rule.getDynamicObjectCollection("entryentity"))) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("请至少配置一条销售额取数规则。", "TaxPrePayRuleSaveOp_1", "taxc-tcvat", new Object[0]));
                        }

                    } else if ("tcvat_rule_apportion".equals(name)){
                        List<DynamicObject> rules = new ArrayList<>();
                        queryAllRules(rule, rules, name);
                        // The rules loaded for the organisation are compared with this one on org,
                        // taxpayer type, rule type and basedata number.
                        validateApportion(dataEntity, rules, rule);
                    } else {
                        try {
                            // Any other form falls back to the generic list-based validation,
                            // which reports the msg entry of each returned map.
                            List<Map<String, Object>> errorList = ValidateUtils.validate(Collections.singletonList(rule));
                            for (Map<String, Object> map : errorList) {
                                addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                            }
                        } catch (Exception exception) {
                            // Any failure inside the generic validation is replaced by a
                            // KDBizException with a fixed message, and the original exception is
                            // not attached.
                            throw  new KDBizException("rule data error!");
                        }
                    }
                }
            }

            // Reports a repeated prepay project. A rule with a different number but the same
            // prepayproject id conflicts. For example, if the saved rule R1 uses project P and R2
            // also uses P, one error naming P is added. R1 itself is skipped because the numbers
            // match. findAny reports at most one conflict, and the generic ValidateUtils messages
            // follow after it.
            private void validatePrepay(ExtendedDataEntity dataEntity, List<DynamicObject> rules, DynamicObject rule){
                List<Map<String, Object>> errorList = new ArrayList<>(8);
                rules.stream().filter(r -> !r.getString("number").equals(rule.getString("number"))).filter(r -> r.getDynamicObject("prepayproject").getString("id").equals(rule.getDynamicObject("prepayproject").getString("id"))).findAny().ifPresent(r -> {
                    Map<String, Object> errorMap = new HashMap<>(1);
                    errorMap.put("msg", String.format(ResManager.loadKDString("%s已配置取数规则，请勿重复配置。", "TaxPrePayRuleSaveOp_0", "taxc-tcvat", new Object[0]), r.getDynamicObject("prepayproject").getString("name")));
                    errorList.add(errorMap);
                });
                errorList.addAll(ValidateUtils.validate(rule));
                for (Map<String, Object> map : errorList) {
                    addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                }

            }

            // Two apportion rules are duplicates when their numbers differ and their org id,
            // taxpayertype, ruletype and wfhfzclxbasedata number all match. At most one fixed
            // duplicate message is added, however many rules match.
            private void validateApportion(ExtendedDataEntity dataEntity, List<DynamicObject> rules, DynamicObject rule){
                List<Map<String, Object>> errorList = new ArrayList<>(8);
                rules.stream().filter(r -> !r.getString("number").equals(rule.getString("number")))
                        .filter(r -> r.getDynamicObject("org").getString("id").equals(rule.getDynamicObject("org").getString("id")))
                        .filter(r -> r.getString("taxpayertype").equals(rule.getString("taxpayertype")))
                        .filter(r -> r.getString("ruletype").equals(rule.getString("ruletype")))
                        .filter(r -> r.getDynamicObject("wfhfzclxbasedata").getString("number").equals(rule.getDynamicObject("wfhfzclxbasedata").getString("number")))
                        .findAny().ifPresent(r -> {
                    Map<String, Object> errorMap = new HashMap<>(1);
                    errorMap.put("msg", String.format(ResManager.loadKDString("重复数据", "TaxPrePayRuleSaveOp_2", "taxc-tcvat", new Object[0])));
                    errorList.add(errorMap);
                });
                for (Map<String, Object> map : errorList) {
                    addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                }

            }

        });

    }

    /**
     * 查询当前组织下存在的同类规则，放入rules
     */
    private void queryAllRules(DynamicObject rule,  List<DynamicObject> rules, String name) {
        // All queries are limited to the organisation of the rule being checked. For a form name
        // outside the four handled here nothing is added, so rules stays empty.
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        Long orgid = rule.getDynamicObject("org").getLong("id");
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", "=", orgid));
        if(name.equals("tcvat_rule_outputproject")){
            // A rule without jzjtcp is filtered with id 0, so output project rules are compared
            // only with rules that have the same jzjtcp value.
            Long jzjtcpid = Objects.isNull(rule.getDynamicObject("jzjtcp"))?0L:rule.getDynamicObject("jzjtcp").getLong("id");
            filterList.add(new QFilter("jzjtcp", "=", jzjtcpid));
            RuleUtils.queryRulesByType(RuleTypeEnum.XXXM,  Boolean.FALSE, rulePublicIdMap, filterList, result, "");
            rules.addAll(result.get(RuleTypeEnum.XXXM));
        } else if (name.equals("tcvat_rule_incomeproject")){
            RuleUtils.queryRulesByType(RuleTypeEnum.JXXM,  Boolean.FALSE, rulePublicIdMap, filterList, result, "");
            rules.addAll(result.get(RuleTypeEnum.JXXM));
        } else if (name.equals("tcvat_rule_prepay")) {
            RuleUtils.queryRulesByType(RuleTypeEnum.PREPAY, Boolean.TRUE, rulePublicIdMap, filterList, result, "");
            rules.addAll(result.get(RuleTypeEnum.PREPAY));
        } else if(name.equals("tcvat_rule_apportion")){
            RuleUtils.queryRulesByType(RuleTypeEnum.APPORTION, Boolean.FALSE, rulePublicIdMap, filterList, result, "");
            rules.addAll(result.get(RuleTypeEnum.APPORTION));
        }
    }


}
