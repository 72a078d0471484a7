// Stand-in for the shared tax library's flex field (business dimension) matching (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.bos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.enums.bos.FlexFieldTypeEnum;

public class FlexFieldBusiness {

    /**
     * The candidate dimensions that cover the target dimension: the target itself, and every
     * stored dimension (bd_flexauxprop) whose values all appear, with the same ids, among the
     * target's values. A candidate with no stored values (such as 0) matches nothing.
     */
    public static List<Long> matchDimention(List<Long> candidates, Long target, FlexFieldTypeEnum type) {
        List<Long> result = new ArrayList<>();
        if (candidates == null || target == null) {
            return result;
        }
        Map<String, Object> targetValues = FinanceSourceService.getMetaIdMapByFlex(target);
        for (Long candidate : candidates) {
            if (candidate == null || result.contains(candidate)) {
                continue;
            }
            Map<String, Object> values = FinanceSourceService.getMetaIdMapByFlex(candidate);
            if (values.isEmpty()) {
                continue;
            }
            if (candidate.equals(target) || covers(values, targetValues)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean covers(Map<String, Object> values, Map<String, Object> targetValues) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object t = targetValues.get(e.getKey());
            if (t == null || !String.valueOf(t).equals(String.valueOf(e.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
