// Stand-in for the shared tax library's gradual (step) summary data of a declaration request (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.declare.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The sub-report ids summed into a report and the cells rolled up from them. */
public class GradualSummaryVo implements Serializable {
    private List<Long> subReportIds = new ArrayList<>();
    private Map<String, String> rollingCellMap = new HashMap<>();

    public List<Long> getSubReportIds() {
        return subReportIds;
    }

    public Map<String, String> getRollingCellMap() {
        return rollingCellMap;
    }

}
