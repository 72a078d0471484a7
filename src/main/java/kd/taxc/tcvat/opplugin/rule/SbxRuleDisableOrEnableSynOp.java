/*
 * Validates and syncs the enable or disable of declaration-item rule configs. The validator blocks
 * the change when a tcvat_rule_wkpsr rule references a tcvat_rule_income rule that is still
 * disabled. On enable it also blocks a difference-deduction rule that DiffDeductionOpService
 * reports as repeated or shared. After the transaction, the new enable value is written to the
 * records with the same ids in each group's concrete rule form. onPreparePropertys loads the group
 * and rulename fields that these steps read.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.rule.DiffDeductionOpService;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

/**
 * 申报项规则启用、停用时，校验引用规则并同步更新对应规则表单的启用状态
 */
public class SbxRuleDisableOrEnableSynOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The validator and endOperationTransaction both read group from the operation's entities,
        // and the wkpsr check reads rulename, so both fields are requested here.
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("rulename");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    String groupId = rule.getDynamicObject("group").getString("id");
                    RuleTypeStrategyEnum ruleTypeEnum = RuleTypeStrategyEnum.getStrategyByGroupId(groupId);

                    if ("tcvat_rule_wkpsr".equals(ruleTypeEnum.getFormId())) {
                        Long incomeRuleId = rule.getDynamicObject("rulename").getLong("id");
                        // An id of 0 means no income rule is referenced, so there is nothing to
                        // check.
                        if (incomeRuleId == 0L) {
                            continue;
                        }
                        // Matches the referenced income rule only while its enable is "0", so a
                        // non-null result means the reference points at a disabled rule.
                        DynamicObject incomeRule = QueryServiceHelper.queryOne("tcvat_rule_income", "number,name",
                                new QFilter[]{new QFilter("id", "=", incomeRuleId), new QFilter("enable", "=", "0")});
                        if (null != incomeRule) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("引用的收入项目规则尚未启用，请前往“基础设置>申报项规则配置”中启用编码：%1$s，名称：%2$s收入规则。", "SbxRuleDisableOrEnableSynOp_0", "taxc-tcvat", new Object[0]), incomeRule.getString("number"), incomeRule.getString("name")));
                        }
                    }

                    // Runs only for the enable operation. The full difference-deduction record is
                    // loaded from its own form by the config's id, and any non-empty message from
                    // isRuleRepeatOrShared blocks the operation.
                    if (ruleTypeEnum == RuleTypeStrategyEnum.DIFF && "enable".equals(getOperateType())) {
                        //获取当前规则的信息
                        DynamicObject diffRule = BusinessDataServiceHelper.loadSingle(rule.getLong("id"), ruleTypeEnum.getFormId());
                        String ruleExistsMessage = DiffDeductionOpService.isRuleRepeatOrShared(diffRule);
                        if (StringUtil.isNotEmpty(ruleExistsMessage)) {
                            addFatalErrorMessage(dataEntity, ruleExistsMessage);
                        }
                    }
                }

            }
        });
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        //启用停用操作
        if ("disable".equals(operationKey) || "enable".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Grouping by group id gives one concrete form per batch, so each batch can be loaded
            // and saved with a single call.
            Map<String, List<DynamicObject>> groupIdToRuleMap = Stream.of(dataEntities).collect(Collectors.groupingBy(d -> d.getDynamicObject("group").getString("id")));
            for (Map.Entry<String, List<DynamicObject>> entry : groupIdToRuleMap.entrySet()) {
                String formId = RuleTypeStrategyEnum.getStrategyByGroupId(entry.getKey()).getFormId();
                List<Long> ruleIds = entry.getValue().stream().map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
                // The ids of the config entities are used directly as ids in the concrete form.
                DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(formId));
                List<DynamicObject> updateList = new ArrayList<>(10);
                for (DynamicObject rule : sbxRuleArray) {
                    // Every loaded record takes the enable value of the first data entity of the
                    // operation.
                    rule.set("enable", e.getDataEntities()[0].getString("enable"));
                    updateList.add(rule);
                }
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[]{}));
            }


        }
    }
}
