package kd.taxc.tcvat.business.dynamicrow.declare;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;

/**
 * 减税项目动态行校验公式插件
 *
 * The reduction-item formula plugin logs under this plugin's name, so both write to one log
 * category. It adds no formulas of its own.
 */
public class TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
}
