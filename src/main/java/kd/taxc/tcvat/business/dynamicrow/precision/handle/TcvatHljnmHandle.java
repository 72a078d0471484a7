/*
 * Precision handler that keeps every cell of the VAT202206-B return at its template precision.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

/**
 * 增值税一般纳税人申报表(VAT202206-B)精度处理
 *
 * No cell of the VAT202206-B return needs a precision other than the one its template defines, so the map is
 * always empty and every cell keeps the template's scale.
 */
public class TcvatHljnmHandle implements PrecisionHandler {

    @Override
    public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
        // Returns a new empty map per request, so any entries added by a caller stay local to that
        // call.
        return new HashMap<>();
    }
}
