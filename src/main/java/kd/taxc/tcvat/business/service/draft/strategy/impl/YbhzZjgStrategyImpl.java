/*
 * Checks an organisation change and runs the draft calculation for the head-office variant of the
 * summary declaration, reusing the rest of YbhzStrategyImpl. Both methods read their context from
 * the page cache under the keys orgid, skssqq, skssqz, draftId and draftpurpose. calculate turns
 * the template type into the formula template it queries, runs the tax calculation on the result
 * map, and passes that map on to the draft risk check.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class YbhzZjgStrategyImpl extends YbhzStrategyImpl {
    @Override
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        String orgId = pageCache.get("orgid");
        if (value != null) {
            orgId = ((DynamicObject) value).get("id").toString();
        }
        String startDate = pageCache.get("skssqq");
        String endDate = pageCache.get("skssqz");
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft", orgId, startDate, endDate);
        String templatetype = (String) cache.get("templatetype");
        boolean result = "draft_zzsybnsr_hz_fzjg".equals(templatetype);
        if (result) {
            view.showTipNotification((String) cache.get("taxpayertypemsg"));
        }
        return result;
    }

    @Override
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        Map<String, String> dataMap = new HashMap<>();
        // The two head-office types are swapped for their summary template; for example
        // "draft_zzsybnsr_hz_zjg" is queried and risk-checked as "draft_zzsybnsr_ybhz". Any other
        // type passes through unchanged.
        String zlbsbbTemplateType = templateType;
        // The caller's unmapped type is stored before the mapping so that it stays available under
        // originaltype.
        pageCache.put("originaltype", templateType);
        if ("draft_zzsybnsr_hz_zjg".equals(templateType)) {
            dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz";
        } else if ("draft_zzsybnsr_hz_zjg_sjjt".equals(templateType)) {
            dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz_sjjt", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz_sjjt";
        } else {
            dataMap = FormulaService.query(pageCache, templateType, orgId, startdate, enddate, true);
        }
        YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate);
        String draftId = pageCache.get("draftId");
        String draftpurpose = pageCache.get("draftpurpose");
        // Risk info is computed with the mapped template type and the data map after the tax
        // calculation has filled it in.
        draftService.calcDraftRiskInfoHasDraft(draftId, draftpurpose, orgId, startdate, enddate, zlbsbbTemplateType, dataMap, pageCache);
    }

    @Override
    public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate) {
    }

    @Override
    public StringBuilder validDeductionDraft(DraftDto draftDto) {
        return null;
    }
}
