/*
 * First link of the prepay declaration handler chain: it stops a DTO that fails any check and
 * otherwise passes it on. Checks run in a fixed order: required fields and period shape, then
 * organization, then project through CheckParemsService. The first failing ApiResult is returned
 * unchanged, so later checks and handlers never run.
 */
package kd.taxc.tcvat.business.service.dispatchservice.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.prepay.declare.CheckParemsService;

public class DataCheckHandler extends AbstractProcessHandler<ApiResult, PrepayDeclareDTO> {
    private static Log logger = LogFactory.getLog(DataCheckHandler.class);
    @Override
    public ApiResult handler(PrepayDeclareDTO prepayDeclareDTO) {
        logger.info("data check step");
        // 数据校验
        ApiResult checkResult = checkParams(prepayDeclareDTO);
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        // 组织校验
        checkResult = CheckParemsService.checkOrg(prepayDeclareDTO, null);
        if (!checkResult.getSuccess()) {
            return  checkResult;
        }
        // 项目校验
        checkResult = CheckParemsService.checkProject(prepayDeclareDTO);
        if (!checkResult.getSuccess()) {
            return  checkResult;
        }
        // When no next handler is linked, the chain ends here and the DTO itself is returned as
        // the success payload.
        if (null != getNextProcessHandler()) {
            return this.getNextProcessHandler().handler(prepayDeclareDTO);
        }
        return ApiResult.success(prepayDeclareDTO);
    }

    /**
     * Required fields are tested in the order org, start date, end date, and each failure has its
     * own localized message from the taxc-tcvat resource group. The whole-period rule is reached
     * only when both dates are present.
     */
    private ApiResult checkParams(PrepayDeclareDTO prepayDeclareDTO) {
        if (ObjectUtils.isEmpty(prepayDeclareDTO.getOrgId())) {
            return ApiResult.fail(ResManager.loadKDString("请选择“组织”。",
                    "DataCheckHandler_0", "taxc-tcvat", new Object[0]));
        }
        if (ObjectUtils.isEmpty(prepayDeclareDTO.getStartDate())) {
            return ApiResult.fail(ResManager.loadKDString("请选择“所属税期开始时间”。",
                    "DataCheckHandler_1", "taxc-tcvat", new Object[0]));
        }
        if (ObjectUtils.isEmpty(prepayDeclareDTO.getEndDate())) {
            return ApiResult.fail(ResManager.loadKDString("请填写“所属税期止”。",
                    "DataCheckHandler_2", "taxc-tcvat", new Object[0]));
        }
        // 校验:所属税期需为整月或整季度
        if (!TaxDeclarationService.isNature(prepayDeclareDTO.getStartDate(),
                prepayDeclareDTO.getEndDate())) {
            return ApiResult.fail(ResManager.loadKDString("所属税期需为整月或整季度。",
                    "DataCheckHandler_3", "taxc-tcvat", new Object[0]));
        }

        return ApiResult.success(prepayDeclareDTO);
    }
}
