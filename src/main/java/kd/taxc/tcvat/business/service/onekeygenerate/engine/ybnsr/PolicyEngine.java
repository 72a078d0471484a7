/*
 * Builds the policy-confirmation record for a general-taxpayer VAT draft. runEngine needs the
 * org's VAT tax category and the previous tax period, and if either is missing it returns without
 * saving anything. Otherwise it fills the record from the draft status object, the category's
 * parent, the latest earlier deduction rate, a default bqsfsyjzzc value and the serialized rules.
 * It then saves the record through the model's draft metadata and sets default risk info.
 * deleteData removes records by the same org, period, aptitude, purpose and sbbid keys the saved
 * record carries.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

import org.apache.commons.collections.CollectionUtils;

public class PolicyEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel model) {
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        QFilter q2 = new QFilter("reportperiod", "=",
                DateUtils.stringToDate(model.getStartDate()));
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter q4 = new QFilter("draftpurpose", "=",
                model.getDraftMetaDataDTO().getDraftPurpose());
        // sbbid falls back to 0 when the model has none. The value is parsed from its string form,
        // so a non-numeric entry throws NumberFormatException.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().getOrDefault("sbbid", "0")));
        QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
        DeleteServiceHelper.delete(
                model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(),
                new QFilter[] {q1, q2, q3, q4, sbbidFilter});
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        DynamicObject category =
                TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(model.getOrgId()), "zzs");
        if (category == null) {
            return;
        }
        String templatetype = (String) model.getCustom().get("templatetype");
        String draftpurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        // The id of the status object created here becomes the record's sbbid, the same key
        // deleteData filters on.
        DynamicObject draftQueryObject = StatusUtils.createStatus(templatetype, model.getOrgId(),
                model.getStartDate(), model.getEndDate(), "1", draftpurpose, "");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // The category's parent is the tax main record whose fields are copied below.
        DynamicObject taxMain = (DynamicObject) category.getParent();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tcvat_policy_confirm");
        DynamicObject policy = new DynamicObject(entityType);
        policy.set("orgid", Long.parseLong(model.getOrgId()));
        policy.set("billstatus", "A");
        policy.set("reportperiod", startDate);
        policy.set("taxplayeraptitude", "zzsybnsr");
        policy.set("declaretype", "1");
        policy.set("draftpurpose", draftpurpose);
        // 以下字段冗余自税种的税目税率主表
        policy.set("registertype", taxMain.get("registertype"));
        policy.set("codeandname", taxMain.get("codeandname"));
        policy.set("levytype", category.getString("levytype"));
        // 按照申报月的规则获取截止日期
        policy.set("deadline",
                TaxDeclareHelper.getDeadLine(draftpurpose, model.getOrgId(), startDate, endDate));
        policy.set("sbbid", draftQueryObject.getLong("id"));
        // 抵扣率
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        // Only earlier report periods of the same org, aptitude and purpose are queried, newest
        // first, so element 0 is the most recent earlier record. If there is none, deductionrate
        // stays unset.
        QFilter q4 = new QFilter("reportperiod", "<", startDate);
        QFilter q5 = new QFilter("draftpurpose", "=", draftpurpose);
        // 获取上一期的抵扣率
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("tcvat_policy_confirm", "id,deductionrate",
                        new QFilter[] {q1, q3, q4, q5}, "reportperiod desc");
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            policy.set("deductionrate", dynamicObjects.get(0).getString("deductionrate"));
        }
        // 根据上一税款所属期获取bqsfsyjzzc的默认值
        Date skssqq = startDate;
        Map<String, Date> map = PeriodService.getPreTaxPeriod(draftpurpose, model.getOrgId(), skssqq);
        Date preStart = map.get("startDate");
        Date preEnd = map.get("endDate");
        // No previous period means an early return: the record is never saved and no risk info is
        // set.
        if (preStart == null || preEnd == null) {
            return;
        }
        // Limits the default-value lookup to records whose report period falls inside the previous
        // period, inclusive at both ends, for the same purpose.
        QFilter preDateFilter = new QFilter("reportperiod", ">=", preStart)
                .and(new QFilter("reportperiod", "<=", preEnd))
                .and(new QFilter("draftpurpose", "=", draftpurpose));
        String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftpurpose,
                "tcvat_policy_confirm", Long.parseLong(model.getOrgId()), model.getStartDate(),
                model.getEndDate(), preDateFilter);
        policy.set("bqsfsyjzzc", bqsfsyjzzc);
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(
                Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.ALL, "ybnsr", rulePurpose);
        // The rule map is stored as a JSON string snapshot in ruledata_tag.
        String ruledata = SerializationUtils.toJsonString(rules);
        policy.set("ruledata_tag", ruledata);
        OperationResult save = OperationServiceHelper.executeOperate("save",
                model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(),
                new DynamicObject[] {policy}, OperateOption.create());
        // A failed save throws only when error infos are present. Their messages are joined with
        // no separator, and null infos are skipped.
        if (!save.isSuccess() && save.getAllErrorOrValidateInfo() != null) {
            throw new KDBizException(save.getAllErrorOrValidateInfo().stream()
                    .filter(info -> info != null).map(IOperateInfo::getMessage)
                    .collect(Collectors.joining()));
        }
        // 设置风险信息
        String orgId = model.getOrgId();
        String startD = model.getStartDate();
        String endD = model.getEndDate();
        // Reached after the save call; a save error that carries messages stops the method before
        // this point.
        new DraftService().setDefaultRiskInfoNoZlb(draftpurpose, orgId, startD, endD, templatetype);
    }
}
