// Stand-in for the shared tax library's gradual summary result (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.vo;

import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class GradualSummaryResult implements java.io.Serializable {
    private List<DynamicRowModel> dynList;
    private Map<String, String> preData;

    public List<DynamicRowModel> getDynList() {
        return dynList;
    }

    public void setDynList(List<DynamicRowModel> dynList) {
        this.dynList = dynList;
    }

    public Map<String, String> getPreData() {
        return preData;
    }

    public void setPreData(Map<String, String> preData) {
        this.preData = preData;
    }
}
