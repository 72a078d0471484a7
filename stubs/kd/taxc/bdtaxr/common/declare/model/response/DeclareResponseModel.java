// Stand-in for the shared tax library's declaration report response (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** A declaration report's cell values ("table#row#field" -> value) and its dynamic rows. */
public class DeclareResponseModel implements Serializable {
    private Map<String, String> data = new HashMap<>();
    private List<DynamicRowModel> dynRowList = new ArrayList<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }
}
