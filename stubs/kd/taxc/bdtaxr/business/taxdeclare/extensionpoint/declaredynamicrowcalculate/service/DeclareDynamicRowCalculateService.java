// Stand-in for the shared tax library's declaration dynamic row calculation extension point (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.param.DeclareDynamicRowCalculateServiceParam;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;

/**
 * Recalculates the cells linked to the cells a user changed in a declaration's dynamic rows.
 * An extension implements either form; the result lists the changed, added and deleted cells,
 * null meaning nothing to change.
 */
public interface DeclareDynamicRowCalculateService {

    /** By default the call is passed on to the other form, with the new data and no hidden sheet data. */
    default DeclareDynamicRowCalculateServiceResult dynamicRowCalculate(DeclareDynamicRowCalculateServiceParam param) {
        return dynamicRowCalculate(param.getChangeCellMap(), param.getRequestModel(), param.getResponseModel(),
                param.getNewData(), new HashMap<>());
    }

    /** By default nothing changes. */
    default DeclareDynamicRowCalculateServiceResult dynamicRowCalculate(Map<String, String> changeCellMap, DeclareRequestModel requestModel,
                                                                        DeclareResponseModel responseModel, Map<String, String> oldData,
                                                                        Map<String, String> hiddenSheetData) {
        return null;
    }
}
