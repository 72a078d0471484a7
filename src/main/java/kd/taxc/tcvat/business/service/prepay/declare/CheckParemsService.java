/*
 * Runs the precondition checks for a prepay declaration, each returning a localized failed
 * ApiResult at the first problem or a success carrying the DTO. checkOrg checks the license, that
 * the tax organization is present and enabled, and that the VAT tax card is on; while doing so it
 * records the taxpayer type on the DTO. It then checks that the current user has the view
 * permission on the declaration home entity for the organization. checkProject loads the project
 * and requires that it belongs to the organization, is not closed, is audited and has a tax
 * organization.
 */
package kd.taxc.tcvat.business.service.prepay.declare;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.OrgServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;

public class CheckParemsService {

    private static final Log logger = LogFactory.getLog(CheckParemsService.class);
    /**
     * The entity whose app id and permission item are checked in checkOrg.
     */
    private static final String ENTITYNUM = "tcvat_prepay_declare_home";
    private static final String PERMISSION_VIEW = "47150e89000000ac";

    public static ApiResult checkOrg(PrepayDeclareDTO prepayDeclareDTO, IFormView getView) {

        logger.info("===CheckParemsService checkOrg orgID:{},projectId:{},queryTaxOrg:{},userid:{}", prepayDeclareDTO.getOrgId(), prepayDeclareDTO.getProjectId(), prepayDeclareDTO.getTaxorg(), UserServiceHelper.getCurrentUserId());
        // A true result from the license check is treated as a failure. The check runs before the
        // null test below, so it can receive a null tax organization.
        if (LicenseCheckServiceHelper.check(prepayDeclareDTO.getTaxorg(), getView, "tcvat")) {
            return ApiResult.fail(ResManager.loadKDString("请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。", "CheckParemsService_9", "taxc-tcvat"));
        }
        if (Objects.nonNull(prepayDeclareDTO.getTaxorg())) {
            // A true result from orgEnable leads to the not-enabled failure.
            if(OrgCheckUtil.orgEnable(getView, prepayDeclareDTO.getTaxorg(), false)) {
                return ApiResult.fail(ResManager.loadKDString("组织尚未启用。", "CheckParemsService_2", "taxc-tcvat"));
             }
        }else {
            return ApiResult.fail(ResManager.loadKDString("税务组织数据不存在。", "CheckParemsService_3", "taxc-tcvat"));
        }
     
        if (!checkCard(prepayDeclareDTO)) {
            return ApiResult.fail(ResManager.loadKDString("增值税税种尚未启用，请前往“税务云>基础设置>纳税主体信息”中开启此税种卡片。", "CheckParemsService_4", "taxc-tcvat"));
        }
        String appId = EntityMetadataCache.getDataEntityType(ENTITYNUM).getAppId();
        TaxResult<Boolean> result = PermDataServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), prepayDeclareDTO.getOrgId(), appId, ENTITYNUM, PERMISSION_VIEW);
        // Access is granted only when the permission call succeeds and reports true; a failed call
        // also falls through to the no-permission message.
        if (result.isSuccess() && result.getData()) {
            return ApiResult.success(prepayDeclareDTO);
        }
        // The organization name is looked up only to fill the %s placeholder in the message.
        String orgName = OrgServiceHelper.getOrgNameById(prepayDeclareDTO.getOrgId().toString());
        return ApiResult.fail(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", "CheckParemsService_11", "taxc-tcvat"), orgName));
    }

    // Returns false when the VAT tax card is disabled; otherwise stores the taxpayer type
    private static Boolean checkCard(PrepayDeclareDTO prepayDeclareDTO) {
        // Queries the VAT main data for this one tax organization.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(prepayDeclareDTO.getTaxorg()));

        // If no main data or no category entry is found, the check passes without setting a
        // taxpayer type.
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObjectCollection categoryentryentity = ((DynamicObject) ((List) result.getData()).get(0)).getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                // Only the first record and its first category entry are examined; only an enable
                // value of "0" fails, so any other value, including null, passes.
                if (Objects.equals("0", ((DynamicObject) categoryentryentity.get(0)).getString("enable"))) {
                    return Boolean.FALSE;
                }
                prepayDeclareDTO.setTaxPayerType(((DynamicObject) categoryentryentity.get(0)).getString("taxpayertype"));
            }
        }
        return Boolean.TRUE;
    }

    public static ApiResult checkProject(PrepayDeclareDTO prepayDeclareDTO) {
        // Only the fields needed by the checks below are queried.
        DynamicObject projectInfo = QueryServiceHelper.queryOne("tcvat_prepay_project_info", "id,org,taxorg,projectstatus,status", new QFilter[]{new QFilter("id", "=", prepayDeclareDTO.getProjectId())});


        if (null == projectInfo) {
            return ApiResult.fail(ResManager.loadKDString("项目不存在, 请前往“增值税>预缴管理>预缴项目信息”菜单维护。", "CheckParemsService_5", "taxc-tcvat"));
        }
        // The DTO organization id, as text, must equal the project's org field as a string.
        if (!prepayDeclareDTO.getOrgId().toString().equals(projectInfo.getString("org"))) {
            return ApiResult.fail(ResManager.loadKDString("项目与申报组织不匹配", "CheckParemsService_6", "taxc-tcvat"));
        }
        // Only the "close" status is rejected; any other project status passes.
        if ("close".equals(projectInfo.getString("projectstatus"))) {
            return ApiResult.fail(ResManager.loadKDString("不是进行中的项目, 请前往“增值税>预缴管理>预缴项目信息“进行维护。", "CheckParemsService_7", "taxc-tcvat"));
        }
        // The document status must be exactly "C".
        if (!"C".equals(projectInfo.getString("status"))) {
            return ApiResult.fail(ResManager.loadKDString("项目未审核, 请前往“增值税>预缴管理>预缴项目信息”进行维护。", "CheckParemsService_8", "taxc-tcvat"));
        }
        if(null == projectInfo.get("taxorg")) {
            return ApiResult.fail(ResManager.loadKDString("该预缴项目未维护税务组织，请前往“预缴管理>预缴项目”进行维护。", "CheckParemsService_10", "taxc-tcvat"));

        }
        // Writes the id read from the database back onto the DTO.
        prepayDeclareDTO.setProjectId(projectInfo.getLong("id"));
        return ApiResult.success(prepayDeclareDTO);
    }

}
