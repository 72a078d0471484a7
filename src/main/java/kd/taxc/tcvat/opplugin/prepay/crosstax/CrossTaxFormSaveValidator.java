/*
 * Checks each record of a cross-region tax form before save or submit, adding fatal errors without
 * stopping, so one record can collect several messages. The operate key decides which checks run.
 * Save alone requires the tax organization, when present, to pass the tax-main lookup in
 * TaxcMainDataServiceHelper. Save alone also requires a checked record to have its check number
 * and both validity dates. Save and submit both require at least one phone number for the handler
 * and at least one for the contact person.
 */
package kd.taxc.tcvat.opplugin.prepay.crosstax;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvat.common.constant.CrossTaxConstant;

public class CrossTaxFormSaveValidator extends AbstractValidator implements CrossTaxConstant {
    @Override
    public void validate() {
        // The operate key is read once for the whole batch, so every entity in one call goes
        // through the same checks, and keys other than save and submit add no errors here.
        String operateKey = getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            //1、保存校验
            if ("save".equals(operateKey)) {
                DynamicObject taxorg = extendedDataEntity.getDataEntity().getDynamicObject("taxorg");
                // A null taxorg skips this check entirely; otherwise the helper's result data is
                // cast to Boolean, and false adds a fatal error while the checks below still run.
                if (taxorg != null && !(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("id")).getData()) {
                    this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CrossTaxFormSaveValidator_6", "taxc-tcvat"));
                }
                //（已报验的单据需填写“报验管理编号”、“有效期起”、“有效期止”）
                String checkStatus = extendedDataEntity.getDataEntity().getString("checkstatus");
                if ("checked".equals(checkStatus)) {
                    String checkNo = extendedDataEntity.getDataEntity().getString("checkno");
                    String dateStart = extendedDataEntity.getDataEntity().getString("datestart");
                    String dateEnd = extendedDataEntity.getDataEntity().getString("dateend");
                    if (StringUtils.isEmpty(checkNo)) {
                        this.addFatalErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("已报验的单据需填写“报验管理编号”。", "CrossTaxFormSaveValidator_0", "taxc-tcvat"));
                    }
                    // The two dates share one message, so a record missing both still gets only a
                    // single error for them.
                    if (StringUtils.isEmpty(dateStart) || StringUtils.isEmpty(dateEnd)) {
                        this.addFatalErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("已报验的单据需填写“有效期起”和“有效期止”。", "CrossTaxFormSaveValidator_1", "taxc-tcvat"));
                    }
                }
            }
            //	提交和保存时 “经办人” 【2个都为空 → 提示“请填写经办人座机”或者“经办人手机”】
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                String handlerLandline = extendedDataEntity.getDataEntity().getString("handlerlandline");
                String handlerPhone = extendedDataEntity.getDataEntity().getString("handlerphone");
                // An error comes only when both numbers are empty; for example, an empty landline
                // with a filled mobile passes.
                if (StringUtils.isEmpty(handlerLandline) && StringUtils.isEmpty(handlerPhone)) {
                    this.addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("请填写“经办人座机”或者“经办人手机”。", "CrossTaxFormSaveValidator_2", "taxc-tcvat"));
                }
                //	提交和保存时 “联系人” 【2个都为空 → 提示“请填写联系人座机”或者“联系人手机”】
                String linkLandline = extendedDataEntity.getDataEntity().getString("linklandline");
                String linkPhone = extendedDataEntity.getDataEntity().getString("linkphone");
                // Same either-or rule as the handler numbers, checked separately, so a record can
                // fail both and get two messages.
                if (StringUtils.isEmpty(linkLandline) && StringUtils.isEmpty(linkPhone)) {
                    this.addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("请填写“联系人座机”或“联系人手机”。", "CrossTaxFormSaveValidator_3", "taxc-tcvat"));
                }
            }
        }
    }
}
