/*
 * Precision handler that keeps every cell of the three standard returns at their template
 * precision.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

/**
 * 增值税一般纳税人申报表精度处理
 *
 * No cell of the standard returns (VAT202206, VAT202602, VAT202206-A) needs a precision other than the one its template defines, so the map is
 * always empty and every cell keeps the template's scale.
 */
public class TcvatZzsybnsrHandle implements PrecisionHandler {

    @Override
    public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
        // Builds a new empty map per request, so a caller's additions affect only that call.
        return new HashMap<>();
    }
}
