// Stand-in for the shared tax library's gradual summary parameters (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.vo;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class GradualSummaryParams implements java.io.Serializable {
    private DeclareRequestModel requestModel;

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }
}
