/*
 * Handles the summary (zlb) report step of general-taxpayer VAT one-key generation. If the sbbid
 * resolves to an existing draft, deleteData removes the report by that sbbid. Otherwise it deletes
 * by org, template and period, resets the sjjt amount, clears risk info, and deletes the
 * multi-declare main record when the tax plan id is not 0. runEngine evaluates the template
 * formulas once and feeds the same result map to both the jtynse sum update and the risk-info
 * recalculation.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.AbstractZlbEngine;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class ZlbEngine extends AbstractZlbEngine implements IEngine<TcvatEngineModel> {

    /**
     * Used only for the tax-plan lookup in deleteData; the risk-info calls go through the
     * inherited draftService.
     */
    protected TcvatDraftService tcvatDraftService = new TcvatDraftService();

    @Override
    public void deleteData(TcvatEngineModel model) {
        // Missing custom values default to purpose nssb and taxpayer type zzsybnsr, the same
        // defaults runEngine applies.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData(
                (String) model.getCustom().getOrDefault("draftpurpose", "nssb"),
                (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr"));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
        boolean isNewDraft = false;
        if (!StringUtils.isBlank(sbbid)) {
            // 按sbbid查到草稿时按新草稿处理
            DynamicObject dynamicObject = YbnsrServiceHelper.queryYbnsrWithId(sbbid);
            // A blank sbbid, or one with no matching draft, falls through to the period-based
            // delete.
            if (dynamicObject != null && StringUtils.isNotBlank(dynamicObject.getString("id"))) {
                isNewDraft = true;
            }
        }
        if (isNewDraft) {
            TemplateUtils.deleteReport(metaData.getTemplateType(), sbbid);
        } else {
            TemplateUtils.deleteReport(Long.valueOf(Long.parseLong(model.getOrgId())),
                    metaData.getTemplateType(), startDate, endDate, null);
            String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
            String orgid = model.getOrgId();
            String skssqq = model.getStartDate();
            String skssqz = model.getEndDate();
            // Only the sjjt purpose has its jtynse reset to zero when the report is removed.
            if ("sjjt".equals(draftpurpose)) {
                ZlbService.updateJtynse(draftpurpose, metaData.getTemplateType(), BigDecimal.ZERO,
                        orgid, skssqq, skssqz);
            }
            draftService.deleteRiskInfoByQueryDraft(orgid, skssqq, skssqz, draftpurpose,
                    model.getDraftMetaDataDTO().getTemplateType());
            Long accrualplanId = tcvatDraftService.getTaxPlan(
                    model.getDraftMetaDataDTO().getTemplateType(), orgid, skssqq, skssqz,
                    draftpurpose);
            // A tax plan id of 0 stops here and leaves the multi-declare main record in place.
            if (accrualplanId.compareTo(0L) == 0) {
                return;
            }
            // Any purpose other than nssb selects the sjjt multi template; for example, sjjt gives
            // draft_zzsybnsr_sjjt_multi.
            String zlbTemplateType =
                    "nssb".equals(draftpurpose) ? "draft_zzsybnsr_multi" : "draft_zzsybnsr_sjjt_multi";
            DynamicObject dyo =
                    YbnsrServiceHelper.queryMultiDeclareMain("tcvat_declare_main_tsc",
                            Long.valueOf(model.getOrgId()), zlbTemplateType, model.getStartDate(),
                            model.getEndDate(), null);
            if (null == dyo) {
                return;
            }
            // Removes the record through the registered delete operation of tcvat_declare_main_tsc
            // instead of a direct delete.
            OperationServiceHelper.executeOperate("delete", "tcvat_declare_main_tsc",
                    new DynamicObject[] {dyo}, OperateOption.create());
        }
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        String orgid = model.getOrgId();
        String skssqq = model.getStartDate();
        String skssqz = model.getEndDate();
        String templatetype = (String) model.getCustomValue("templatetype");
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData(draftpurpose,
                (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr"));
        // Formula results come from the page cache and the metadata's template type, while the
        // jtynse update and the risk call use templatetype from the custom map.
        Map<String, String> resultMap = FormulaService.query(model.getPageCache(),
                metaData.getTemplateType(), model.getOrgId(), model.getStartDate(),
                model.getEndDate(), true);
        BigDecimal jtynsesum = ZlbService.calcYbnsrSjjtYnseSum(resultMap);
        ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgid, skssqq, skssqz);
        // 更新风险信息
        draftService.calcDraftRiskInfo(orgid, skssqq, skssqz, draftpurpose, templatetype,
                templatetype, resultMap, model.getPageCache());
    }
}
