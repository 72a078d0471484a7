/*
 * Gives six-decimal precision to agricultural-product quantity fields, choosing the field set by
 * the request's template number. The two HUNAN templates get three fields and VAT202206-HNGX gets
 * two. Any other number routed here gets an empty map.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

/**
 * 湖南广西农产品分录6位精度
 */
public class TcvatZzsybnsrHNGXHandle implements PrecisionHandler {

    /**
     * HUNAN6 holds both HNGX6 keys plus one extra key on a second entity.
     */
    private static final Set<String> HUNAN6 = Sets.newHashSet("tcvat_ybnsr_trccfhdncp#2#hddhsl",
            "tcvat_ybnsr_trccfhdncp#1#hddhsl", "tcvat_ybnsr_gjncpzjxshd#2#dqxsncpsl");
    private static final Set<String> HNGX6 = Sets.newHashSet("tcvat_ybnsr_trccfhdncp#2#hddhsl",
            "tcvat_ybnsr_trccfhdncp#1#hddhsl");

    @Override
    public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
        Map<String, EntityField> result = new HashMap<>();
        String templateNumber = requestModel.getTemplateNumber();
        // The comparison ignores case, so "vat202601-hunan" also selects HUNAN6.
        if ("VAT202206-HUNAN".equalsIgnoreCase(templateNumber)
                || "VAT202601-HUNAN".equalsIgnoreCase(templateNumber)) {
            result.putAll(CommonHandle.generateCustomEntity(HUNAN6, "#0.000000", 6));
        } else if ("VAT202206-HNGX".equalsIgnoreCase(templateNumber)) {
            result.putAll(CommonHandle.generateCustomEntity(HNGX6, "#0.000000", 6));
        }
        // The result is an empty map, not null, when no template number matches.
        return result;
    }
}
