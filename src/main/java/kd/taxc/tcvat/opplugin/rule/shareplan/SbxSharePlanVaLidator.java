/*
 * Validates each share plan being saved in two steps. First, if a creating organization is set, it
 * must be recognised as a tax main organization. Second, the sharing organizations' taxpayer types
 * must match the plan's own type, using the first category entry of each queried record. The first
 * failing step adds an error for that entity and moves on to the next entity. At most four
 * mismatched names are reported, joined with "、".
 */
package kd.taxc.tcvat.opplugin.rule.shareplan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class SbxSharePlanVaLidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {

            //获取正在保存的共享方案
            DynamicObject sharePlan = dataEntity.getDataEntity();
            // A plan with no creating organization skips the main-data check and goes straight to
            // the taxpayer-type comparison.
            DynamicObject createorgObject = sharePlan.getDynamicObject("createorg");
            if (createorgObject != null) {
                TaxResult<Boolean> mainResult = TaxcMainDataServiceHelper.isTaxcMainByOrgId(createorgObject.getLong("id"));
                // A false answer blocks the save, and the type check is then skipped for this
                // plan.
                if (!mainResult.getData()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "SbxSharePlanFormSaveOp_1", "taxc-tcvat"));
                    continue;
                }
            }

            // 共享组织
            DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");
            // 纳税人类型
            String selectType = sharePlan.getString("taxpayertype");

            // 获取选择的组织id列表
            List<Long> orgIds = orgentity.stream()
                    .filter(e -> null != e.getDynamicObject("org"))
                    .map(entity -> entity.getDynamicObject("org").getLong("id"))
                    .collect(Collectors.toList());
            // 获取选择的组织的纳税人类型信息
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(orgIds);
            // 获取纳税人类型不匹配的组织
            List<DynamicObject> unMatchObject = result.getData().stream()
                    .filter(d -> EmptyCheckUtils.isNotEmpty(d.getDynamicObjectCollection("categoryentryentity")))
                    .filter(d -> !selectType.equals(d.getDynamicObjectCollection("categoryentryentity").get(0).getString("taxpayertype")))
                    .limit(4)
                    .collect(Collectors.toList());
            // Records with no category entries never count as mismatches. Organizations that the
            // query does not return are not reported.
            if (unMatchObject.size() > 0) {
               // Each name is read through the record's taxorg and then its org. The joined list
               // fills the %s placeholder of the localized message.
               String orgName = unMatchObject.stream()
                       .map(u -> u.getDynamicObject("taxorg").getDynamicObject("org").getString("name"))
                       .collect(Collectors.joining("、"));
               // Because limit(4) caps the list, a size of four means there may be more. For
               // example, six mismatched organizations show four names followed by "...".
               if (unMatchObject.size() >= 4) {
                   orgName += "...";
               }
               String errMsg = String.format(ResManager.loadKDString("%s与共享方案中的纳税人类型不一致，请修改共享组织。", "SbxSharePlanFormSaveOp_0", "taxc-tcvat"), orgName);
               addErrorMessage(dataEntity, errMsg);
               continue;
           }
        }
    }

}
