/*
 * Builds precision overrides for two split-rate fields of the draft general-taxpayer declaration.
 * The scale comes from the organisation's setting in TaxDeclarationService.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;

/**
 * @Description 增值税申报草稿精度处理
 */
public class TcvatDraftZzsYbnsrHandle implements PrecisionHandler {


    @Override
    public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
        Map<String, EntityField> result = new HashMap<>();
        Long orgId = requestModel.getOrgId();
        // The scale is read per organisation, so the same template can format differently for
        // different orgs.
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgId);
        Set<String> jzjt = Sets.newHashSet("tcvat_jzjt_jxse_summary_1#1#tcvat_jzjt_jxse_summary_splitrate",
                "tcvat_roll_out_summary_1#1#tcvat_roll_out_summary_splitrate");
        // A scale of 4 gives the pattern "#0.0000" with scale 4. The pattern and the scale are
        // built from the same value, so they always agree.
        result.putAll(CommonHandle.generateCustomEntity(jzjt, "#0." + StringUtil.repeat("0", splitRateScale), splitRateScale));
        return result;
    }

}
