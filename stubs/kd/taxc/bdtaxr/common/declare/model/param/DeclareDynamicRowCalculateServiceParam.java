// Stand-in for the shared tax library's dynamic-row recalculation parameter (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.declare.model.param;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

/** The edited cells of a report with the report's request, response and data after the edit. */
public class DeclareDynamicRowCalculateServiceParam {
    private Map<String, String> changeCellMap = new HashMap<>();
    private DeclareRequestModel requestModel;
    private DeclareResponseModel responseModel;
    private Map<String, String> newData = new HashMap<>();

    public Map<String, String> getChangeCellMap() {
        return changeCellMap;
    }

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    /** Set by the report service that raises the recalculation. */
    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }

    public DeclareResponseModel getResponseModel() {
        return responseModel;
    }

    /** Set by the report service that raises the recalculation. */
    public void setResponseModel(DeclareResponseModel responseModel) {
        this.responseModel = responseModel;
    }

    public Map<String, String> getNewData() {
        return newData;
    }

}
