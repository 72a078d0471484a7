// Stand-in for the shared tax library's dynamic-row formula plugin base (kd.taxc.bdtaxr): written from its subclasses.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** Gives a report the formulas of its dynamic-row cells (cell key -> formula). */
public abstract class AbstractDynamicCustomFormulaPlugin {

    /** The formulas for the report's dynamic rows; none by default. */
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        return new HashMap<>();
    }

    /** The formulas for the report of this request; by default those of query(dynList). */
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        return query(dynList);
    }
}
