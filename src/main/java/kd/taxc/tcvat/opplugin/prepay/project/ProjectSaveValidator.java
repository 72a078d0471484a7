/*
 * Validates project records on save against the entity type named at construction, checking each
 * record in a fixed order. A duplicate number, a missing zone when cswhjss is set, or a missing
 * tax organization each add an error and skip the remaining checks for that record. A failed
 * tax-main check adds a fatal error but does not skip, so the contract date check in
 * checkProjectDate still runs. repeat queries stored records of entityName to find another one
 * with the same number.
 */
package kd.taxc.tcvat.opplugin.prepay.project;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @description 预缴台账、项目信息保存校验器
 */
public class ProjectSaveValidator extends AbstractValidator {

    /**
     * Entity type queried by repeat, so number uniqueness is checked only among records of this
     * type.
     */
    private String entityName;

    public ProjectSaveValidator(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject projectInfo = dataEntity.getDataEntity();
            //校验1、编码唯一
            if (repeat(projectInfo)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码已存在。", "ProjectSaveValidator_0", "taxc-tcvat"));
                // Skipping here means a duplicate record reports only this error, even if later
                // checks would also fail.
                continue;
            }
            //校验2、省、市、区-非空
            if (projectInfo.getBoolean("cswhjss") && StringUtil.isBlank(projectInfo.getString("zone"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“附加税费项目所在地”。", "ProjectSaveValidator_3", "taxc-tcvat"));
                continue;
            }
            DynamicObject taxorg = projectInfo.getDynamicObject("taxorg");
            if (taxorg == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请配置组织取数关系，路径:“税务云>基础设置>税务组织管理>税务组织映射关系”。", "ProjectSaveValidator_4", "taxc-tcvat"));
                continue;
            }
            // No continue follows this error, so checkProjectDate still runs and may add more
            // messages for the same record.
            if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("id")).getData()) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织的纳税主体信息“未审核”，或使用状态为“不可用”，无法执行当前操作。", "ProjectSaveValidator_5", "taxc-tcvat"));
            }
            checkProjectDate(dataEntity);
        }
    }

    private void checkProjectDate(ExtendedDataEntity dataEntity) {
        Object contractentity = dataEntity.getValue("contractentity");
        // With no contract entries there are no date ranges to compare.
        if (Objects.isNull(contractentity)) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) contractentity;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Date planstart = dynamicObject.getDate("planstart");
            Date planend = dynamicObject.getDate("planend");
            // Rows missing either date are skipped, so only complete ranges are compared.
            if (Objects.isNull(planstart) || Objects.isNull(planend)) {
                continue;
            }
            // after is strict, so equal start and end dates pass; each reversed row adds its own
            // message.
            if (planstart.after(planend)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“合同有效期起”需早于“合同有效期止”。", "ProjectSaveValidator_6", "taxc-tcvat"));
            }
        }
    }

    /**
     * 是否重复
     * @param projectInfo 项目
     * @return true -重复、false-不重复
     */
    private boolean repeat(DynamicObject projectInfo) {
        QFilter numberFilter = new QFilter("number", "=", projectInfo.getString("number"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{numberFilter});
        // A match counts as a duplicate only when its id differs, so re-saving a stored record
        // finds itself and passes.
        return dynamicObject != null && projectInfo.getLong("id") != dynamicObject.getLong("id");
    }
}
