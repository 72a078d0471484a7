/*
 * Returns a list holding one empty row map and never reads the parameters.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class TcvatCddXxseFetchDataPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> formulaMap = new HashMap<>();
        // The single empty map yields exactly one row with no fetched values.
        result.add(formulaMap);
        return result;
    }
}
