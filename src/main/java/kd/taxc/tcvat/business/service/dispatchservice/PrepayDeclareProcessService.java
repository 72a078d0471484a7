/*
 * Runs a prepay VAT declaration for one accounting org, project and period as a chain of three
 * handlers: a data check, a step that fixes the serial number and runs the prepay engine, and the
 * step that builds the return. The same PrepayDeclareDTO goes through every link and is filled on
 * the way, here with the serial number of a bill that already exists. Any exception thrown
 * anywhere in the chain is logged and turned into a failed ApiResult with its message, so callers
 * always get a result.
 */
package kd.taxc.tcvat.business.service.dispatchservice;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.dispatchservice.handler.AbstractProcessHandler;
import kd.taxc.tcvat.business.service.dispatchservice.handler.DataCheckHandler;
import kd.taxc.tcvat.business.service.dispatchservice.handler.SecondStepHandler;
import kd.taxc.tcvat.business.service.dispatchservice.handler.task.TaxDeclareProcessTask;
import kd.taxc.tcvat.business.service.prepay.declare.CheckDraftService;

/**
 * 预缴申报流程：数据校验 → 项目台账（预缴引擎） → 生成申报表。
 *
 * Each link stops the chain with its failure; the result of the last link that ran is returned.
 */
public class PrepayDeclareProcessService {

    private static final Log logger = LogFactory.getLog(PrepayDeclareProcessService.class);

    public ApiResult execute(PrepayDeclareDTO prepayDeclareDTO) {
        AbstractProcessHandler<ApiResult, PrepayDeclareDTO> first = new DataCheckHandler();
        // setNextProcessHandler returns its argument, so the second call puts SecondStepHandler
        // after AccountStepHandler; only the head of the chain is kept.
        first.setNextProcessHandler(new AccountStepHandler()).setNextProcessHandler(new SecondStepHandler());
        try {
            return first.handler(prepayDeclareDTO);
        } catch (Exception e) {
            logger.error("prepay declare process error", e);
            // A thrown exception skips the links' own failure results, so its message becomes the
            // failure text here.
            return ApiResult.fail(e.getMessage());
        }
    }

    /**
     * Gives the declaration a serial number, runs the prepay engine for the project and period,
     * and goes on only when the engine left account data to declare.
     */
    private static class AccountStepHandler extends AbstractProcessHandler<ApiResult, PrepayDeclareDTO> {
        @Override
        public ApiResult handler(PrepayDeclareDTO prepayDeclareDTO) {
            logger.info("project account step");
            // A bill already made for this project and period keeps its serial number, so a rerun
            // recalculates that declaration instead of starting another; a submitted one is left.
            DynamicObject existing = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
                    "id,declareserialno,billstatus", new QFilter[]{
                            new QFilter("accountorg", "=", prepayDeclareDTO.getOrgId()),
                            new QFilter("prepayproject", "=", prepayDeclareDTO.getProjectId()),
                            new QFilter("skssqq", "=", prepayDeclareDTO.getStartDate()),
                            new QFilter("skssqz", "=", prepayDeclareDTO.getEndDate())});
            String declareSerialno;
            if (existing != null) {
                // Any status other than A stops the chain with a failure before the engine runs.
                if (!"A".equals(existing.getString("billstatus"))) {
                    return ApiResult.fail(ResManager.loadKDString("该项目当期预缴申报表已提交，不能重新计算。",
                            "PrepayDeclareProcessService_0", "taxc-tcvat"));
                }
                declareSerialno = existing.getString("declareserialno");
                // The existing serial number is also written into the DTO, which the engine task
                // and the later steps receive.
                prepayDeclareDTO.setDeclareSerialno(declareSerialno);
            } else {
                // For a new declaration the number comes from CheckDraftService; this method does
                // not write it into the DTO.
                declareSerialno = CheckDraftService.getDeclareSerialno(prepayDeclareDTO);
            }
            TaxDeclareProcessTask task = new TaxDeclareProcessTask(declareSerialno, prepayDeclareDTO);
            task.setCtx(RequestContext.getOrCreate());
            try {
                // The task runs synchronously on this thread, after it has been given the current
                // request context.
                task.call();
            } catch (Exception e) {
                logger.error("prepay engine error", e);
                // The message of the wrapped cause is reported when there is one, otherwise the
                // exception's own message.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                return ApiResult.fail(cause.getMessage());
            }
            ApiResult checkResult = CheckDraftService.checkBeforeNextStep(declareSerialno, prepayDeclareDTO, null);
            if (!checkResult.getSuccess()) {
                // A failed check is returned unchanged, so SecondStepHandler never runs for it.
                return checkResult;
            }
            if (null != getNextProcessHandler()) {
                return getNextProcessHandler().handler(prepayDeclareDTO);
            }
            // Reached only when no next handler is linked; execute always links SecondStepHandler,
            // so that chain never gets here.
            return ApiResult.success(prepayDeclareDTO);
        }
    }
}
