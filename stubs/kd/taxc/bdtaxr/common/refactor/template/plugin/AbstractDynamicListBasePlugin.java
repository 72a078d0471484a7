// Stand-in for the shared tax library's dynamic-row data plugin base (kd.taxc.bdtaxr): written from its subclasses.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** Fetches the rows of a report's dynamic-row group from the business data. */
public abstract class AbstractDynamicListBasePlugin {

    /** The rows (cell key -> value) of the dynamic-row group for the report's parameters. */
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

    /** All dynamic-row groups of the report at once; none by default (query is used per group). */
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        return new ArrayList<>();
    }
}
