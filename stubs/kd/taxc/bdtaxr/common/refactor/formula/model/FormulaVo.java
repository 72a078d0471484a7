// Stand-in for the shared tax library's report cell formula (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;

/**
 * A formula of one report cell: the cell key ("table#row#field"), the formula text (cells as
 * {Q[key]}), its type ("1" = calculation) and the cell's data type (e.g. "number").
 */
public class FormulaVo implements Serializable {
    private String formulaKey;
    private String formula;
    private String formulaType;
    private String datatype;

    /** Read by the library's formula evaluation. */
    public String getFormulaKey() {
        return formulaKey;
    }

    /** Read by the library's formula evaluation. */
    public String getFormula() {
        return formula;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
}
