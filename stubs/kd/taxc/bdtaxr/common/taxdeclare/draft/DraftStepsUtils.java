// Stand-in for the shared tax library's draft wizard step-bar helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;

/** The step bar of a draft wizard (same bar as the declaration wizard). */
public class DraftStepsUtils {
    public static void resetSteps(int totalSteps, String focusPage, String status, IFormView view) {
        DeclareStepsUtils.resetSteps(totalSteps, focusPage, status, view);
    }
}
