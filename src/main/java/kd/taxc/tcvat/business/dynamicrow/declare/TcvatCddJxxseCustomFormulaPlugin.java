/*
 * Supplies formulas keyed by target cell, of the form table#row#field, for the tcvat_yzhz_cddxxse
 * and tcvat_yzhz_cddjxxz tables, drawn from rows of tcvat_ybnsr_fb1 and tcvat_ybnsr_fb2; the
 * dynList argument is not read.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class TcvatCddJxxseCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        // 应税销售收入
        FormulaVo formulaVo = new FormulaVo();
        // When kchxxynse is positive the result is kchhsmsxse minus kchxxynse, e.g. 1130 and 130
        // give 1000; otherwise it is 0.
        formulaVo.setFormula("if({Q[tcvat_ybnsr_fb1#13#kchxxynse]}>0,{Q[tcvat_ybnsr_fb1#13#kchhsmsxse]}-{Q[tcvat_ybnsr_fb1#13#kchxxynse]},0)");
        formulaVo.setFormulaKey("tcvat_yzhz_cddxxse#2#ysxxsr");
        formulaVo.setFormulaType("1");
        formulaVo.setDatatype("number");
        // Each map key repeats the formula key it was set with, so a lookup by target cell finds
        // its formula.
        formulaMap.put("tcvat_yzhz_cddxxse#2#ysxxsr", formulaVo);

        // 项目预征率
        formulaVo = new FormulaVo();
        // The rate is copied unchanged from row 13 of tcvat_ybnsr_fb1.
        formulaVo.setFormula("{Q[tcvat_ybnsr_fb1#13#rate]}");
        formulaVo.setFormulaKey("tcvat_yzhz_cddxxse#2#yzl");
        formulaVo.setFormulaType("1");
        formulaVo.setDatatype("number");
        formulaMap.put("tcvat_yzhz_cddxxse#2#yzl", formulaVo);

        // 本期发生进项
        formulaVo = new FormulaVo();
        formulaVo.setFormula("{Q[tcvat_ybnsr_fb2#12#se]}");
        formulaVo.setFormulaKey("tcvat_yzhz_cddjxxz#2#bqfsjx");
        formulaVo.setFormulaType("1");
        formulaVo.setDatatype("number");
        formulaMap.put("tcvat_yzhz_cddjxxz#2#bqfsjx", formulaVo);

        // 非正常损失
        formulaVo = new FormulaVo();
        formulaVo.setFormula("{Q[tcvat_ybnsr_fb2#16#se]}");
        formulaVo.setFormulaKey("tcvat_yzhz_cddjxxz#2#fzcss");
        formulaVo.setFormulaType("1");
        formulaVo.setDatatype("number");
        formulaMap.put("tcvat_yzhz_cddjxxz#2#fzcss", formulaVo);

        // 其他
        formulaVo = new FormulaVo();
        // This formula reads mshwy and fzcss from its own target table, so it depends on the fzcss
        // formula defined just above, e.g. se 500, mshwy 100 and fzcss 50 give 350.
        formulaVo.setFormula("{Q[tcvat_ybnsr_fb2#13#se]}-{Q[tcvat_yzhz_cddjxxz#2#mshwy]}-{Q[tcvat_yzhz_cddjxxz#2#fzcss]}");
        formulaVo.setFormulaKey("tcvat_yzhz_cddjxxz#2#qt");
        formulaVo.setFormulaType("1");
        formulaVo.setDatatype("number");
        formulaMap.put("tcvat_yzhz_cddjxxz#2#qt", formulaVo);
        return formulaMap;
    }
}
