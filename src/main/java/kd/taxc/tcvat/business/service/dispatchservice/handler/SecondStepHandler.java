/*
 * Chain step that computes the declaration report values for the DTO's org and period, saves them
 * and then hands over to the next handler. Formula results for the zzsyjskb template are queried
 * through a custom page cache and written to tcvat_nsrxx. The prepay status for the project and
 * serial number is then set to "2", and all of this runs in one transaction.
 */
package kd.taxc.tcvat.business.service.dispatchservice.handler;

import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.PrepayStatusService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.prepay.declare.PrepayDeclareService;

public class SecondStepHandler extends AbstractProcessHandler<ApiResult, PrepayDeclareDTO> {
    public static Log logger = LogFactory.getLog(SecondStepHandler.class);
    @Override
    public ApiResult handler(PrepayDeclareDTO prepayDeclareDTO) {
        logger.info("create declare report");
        // 获取pagecache
        IPageCache cache = PrepayDeclareService.getCustomPageCache(prepayDeclareDTO);
        // requiresNew opens a transaction separate from any caller's, so a rollback here covers
        // only this save and status update.
        try (TXHandle h = TX.requiresNew()) {
            try {
                Map<String, String> valueMap = FormulaService.query(cache, "zzsyjskb",
                        String.valueOf(prepayDeclareDTO.getOrgId()), DateUtils.format(prepayDeclareDTO.getStartDate()),
                        DateUtils.format(prepayDeclareDTO.getEndDate()), true);
                DataSaveService.mapToTable("tcvat_nsrxx", valueMap);
                new PrepayStatusService().updateStatus(String.valueOf(prepayDeclareDTO.getOrgId()),
                        DateUtils.format(prepayDeclareDTO.getStartDate()), DateUtils.format(prepayDeclareDTO.getEndDate()),
                        "2", String.valueOf(prepayDeclareDTO.getProjectId()), prepayDeclareDTO.getDeclareSerialno());
            }catch (Throwable t) {
                // Any throwable marks the transaction for rollback and ends the chain with a
                // failed result carrying its message, so the next handler is skipped.
                h.markRollback();
                logger.error("create declare report error", t);
                return ApiResult.fail(t.getMessage());
            }
        }
        if (null != getNextProcessHandler()) {
            return this.getNextProcessHandler().handler(prepayDeclareDTO);
        }
        return ApiResult.success(prepayDeclareDTO);
    }
}
