/*
 * Validates enabled rules on save, choosing between two ValidateUtils checks by the rule's form
 * name, and reports every resulting message as a fatal error on the entity.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.tcvat.common.util.ValidateUtils;

/**
 * 规则保存校验
 */
public class TaxRuleSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Forms whose rules go through validateByDirector; rules of any other form use the list-based
     * ValidateUtils.validate.
     */
    private static final List<String> ruleList =
            Arrays.asList("tcvat_rule_income", "tcvat_ncp_rule", "tcvat_ncp_product_rule", "tcvat_rule_perpre",
                    "tcvat_rule_refund", "tcvat_rule_mdts", "tcvat_rule_jzjt_jxse", "tcvat_rule_mdts","tcvat_rule_jjdj");


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    // Disabled rules are not checked at all.
                    if (!rule.getBoolean("enable")) {
                        continue;
                    }
                    if (ruleList.contains(rule.getDataEntityType().getName())) {
                        // Each BaseResult's data list holds message strings, and every one of them
                        // becomes a fatal error.
                        List<BaseResult> baseResults = ValidateUtils.validateByDirector(Collections.singletonList(rule));

                        baseResults.stream().flatMap(e -> e.getData().stream()).forEach(e -> {
                            addFatalErrorMessage(dataEntity, e);
                        });

                    } else {
                        // The generic check returns maps whose msg entry is the text reported.
                        List<Map<String, Object>> errorList = ValidateUtils.validate(Collections.singletonList(rule));
                        for (Map<String, Object> map : errorList) {
                            addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                        }
                    }
                }
            }


        });

    }

}
