/*
 * Builds the dynamic rows of a tax draft. query always returns an empty list, so rows come only
 * from globalDynrowQuery. That method reads the org, the period and the extend params, and looks
 * up the taxpayer type for that org and period. It packs these into a DraftDynamicRowDTO marked
 * TEMPORARY and hands it to the strategy that StrategyEnum maps to the taxpayer type. If that
 * strategy throws, the error is logged and an empty list is returned.
 */
package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.impl.ybnsr.YbnsrIncomeEngine;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.StrategyEnum;

@GlobalDynamicRowPluginFlag
public class TcvatCommonDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Entries are logged under the YbnsrIncomeEngine category rather than under this class.
     */
    private Log logger = LogFactory.getLog(YbnsrIncomeEngine.class);

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return new ArrayList<>();
    }

    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {

        // orgId/skssqq/skssqz
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();

        // Falls back to "nssb" when the caller did not pass a draft purpose.
        String draftPurpose = (String) bussinessParamsVo.getExtendParams().getOrDefault("draftpurpose", "nssb");

        // 纳税人类型(应小规)
        Map<String,Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(orgId, startDate,endDate);
        String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");

        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // The cast expects a Long. An absent key gives null, which is passed on as it is.
        Long templateId = (Long) extendParams.get("templateId");
        // 入参DTO
        DraftDynamicRowDTO draftDynamicRowDTO = new DraftDynamicRowDTO();
        draftDynamicRowDTO.setOrgId(Long.valueOf(orgId));
        draftDynamicRowDTO.setStartDate(startDate);
        draftDynamicRowDTO.setEndDate(endDate);
        draftDynamicRowDTO.setTemplateId(templateId);
        draftDynamicRowDTO.setDraftPurpose(draftPurpose);
        draftDynamicRowDTO.setTaxPayerType(taxpayertype);
        draftDynamicRowDTO.setDataStatus(DraftDynamicRowDTO.TEMPORARY);
        // A missing key becomes "0", which parses to 0L. Calling toString lets numbers or strings
        // both parse. Text that is not numeric throws NumberFormatException here, before the try
        // block, so the error reaches the caller.
        draftDynamicRowDTO.setBizdimension(Long.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("flexbizdims", "0").toString()));
        draftDynamicRowDTO.setAccountorg(Long.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("accountorg", "0").toString()));
        draftDynamicRowDTO.setAccrualplanId(Long.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("accrualplan", "0").toString()));
        draftDynamicRowDTO.setDraftNumber((String) bussinessParamsVo.getExtendParams().getOrDefault("draftnumber", ""));
        // Unlike the three lines above, this one casts to String, so a non-String value throws
        // ClassCastException.
        draftDynamicRowDTO.setDraftId(Long.valueOf((String) bussinessParamsVo.getExtendParams().getOrDefault("draftmainid", "0")));

        List<DynamicRowModel> dynamicRowList = new ArrayList<>(16);

        // The strategy lookup sits outside the try, so a failure to resolve the taxpayer type
        // reaches the caller instead of being logged.
        TcvatStrategy strategy = StrategyEnum.getByTaxPayerType(taxpayertype).getStrategy();
        try {
            // 执行
            dynamicRowList = strategy.executeRuleFetch(draftDynamicRowDTO);
        } catch (Exception e) {
            // The exception is swallowed, and the empty list created above is returned.
            logger.error("DynrowQueryException:%s", e);
        }
        return dynamicRowList;
    }
}
