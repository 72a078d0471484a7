/*
 * Reacts to a field adjustment on a draft by rerunning the JzjtJxseEngineService calculation with
 * the adjusted amount. This happens only when the field is inputtax on one of the two listed
 * summary entities; every other field or entity is ignored.
 */
package kd.taxc.tcvat.business.service.account.hzsb;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleExtensionService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class YbHzAccountingDetailsService implements SaveFetchRuleExtensionService {
    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        List<String> entitys = Arrays.asList(
                DraftConstant.YBHZ_JZJT_JXSE_SUMMARY,
                DraftConstant.YBHZ_JZJT_JXSE_SUMMARY_SJJT
        );
        if (entitys.contains(updateDraft)) {
            // adjustsumamount is cast to BigDecimal here, so a value of any other type throws
            // ClassCastException.
            if ("inputtax".equals(fieldName)) {
                //按调整后的进项税额重新计算
                new JzjtJxseEngineService().calcJzjtjxTax(draftObj, (BigDecimal) adjustsumamount);
            }
        }
    }
}
