/*
 * Engine task that runs the prepay tax engine for one project and period, then records the prepay
 * status "1" for that project and serial number. It builds a TcvatEngineModel from the DTO's org
 * and dates and adds the project id, tax organization and serial number as custom values. The
 * engine run and the status update then happen inside one transaction.
 */
package kd.taxc.tcvat.business.service.dispatchservice.handler.task;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.taxc.bdtaxr.common.taxdeclare.PrepayStatusService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.prepay.engine.util.PrepayEngineUtils;

public class TaxDeclareProcessTask extends EngineTask<TcvatEngineModel, DynamicObject> {
    private PrepayDeclareDTO prepayDeclareDTO;
    private String declareserialno;

    public TaxDeclareProcessTask(String declareserialno, PrepayDeclareDTO prepayDeclareDTO){
        this.prepayDeclareDTO = prepayDeclareDTO;
        this.declareserialno = declareserialno;
    }
    @Override
    protected DynamicObject execute() throws Exception {
        Long orgid = prepayDeclareDTO.getOrgId();
        String projectid = String.valueOf(prepayDeclareDTO.getProjectId());
        Date startDate = prepayDeclareDTO.getStartDate();
        Date endDate = prepayDeclareDTO.getEndDate();
        TcvatEngineModel engineModel = new TcvatEngineModel(String.valueOf(orgid), DateUtils.format(startDate),
                DateUtils.format(endDate));

        // getTaxOrg returns an empty DynamicObject instead of null when OrgCheckUtil finds no tax
        // organization for the org and period.
        DynamicObject taxOrg = getTaxOrg(orgid, startDate, endDate);
        engineModel.addCustom("projectid", projectid);
        engineModel.addCustom("taxorg", taxOrg.getString("taxorg"));
        // This writes the tax organization back into the caller's DTO, so code holding the same
        // DTO sees it after the task runs.
        prepayDeclareDTO.setTaxorg(taxOrg.getLong("taxorg"));
        engineModel.addCustom("declareserialno", declareserialno);
        // Any throwable from the engine or the status update marks the transaction for rollback
        // and is rethrown wrapped in a RuntimeException.
        try (TXHandle h = TX.required()) {
            try {
                PrepayEngineUtils.execute(RequestContext.getOrCreate(), engineModel);
                new PrepayStatusService().updateStatus(String.valueOf(orgid), DateUtils.format(startDate),
                        DateUtils.format(endDate), "1", projectid, declareserialno);
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
        // The task always yields null; its effects are the engine run, the status update and the
        // taxorg set on the DTO.
        return null;
    }
    private DynamicObject getTaxOrg(Long orgID, Date startDate, Date endDate){
        DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgInfo(orgID, startDate, endDate);
        if(Objects.isNull(taxOrgObject)){
            return new DynamicObject();
        }
        return taxOrgObject;
    }
}
