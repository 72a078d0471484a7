// Stand-in for the shared tax library's step-by-step summary calculation extension point (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service;

import kd.taxc.bdtaxr.common.vo.GradualSummaryParams;
import kd.taxc.bdtaxr.common.vo.GradualSummaryResult;

/** Calculates a summary report from its sub-reports: the static cells (preData) and dynamic rows. */
public interface GradualSummaryCalculateService {

    GradualSummaryResult calculate(GradualSummaryParams params);
}
