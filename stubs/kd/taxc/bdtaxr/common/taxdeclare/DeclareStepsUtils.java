// Stand-in for the shared tax library's wizard step-bar helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;

/**
 * The step bar of a wizard form: buttons "step1".."stepN". The step shown ("focuspage") and the
 * steps done ("status") are kept in the form's page cache; a step button is enabled when the steps
 * before it are done (step &lt;= status + 1).
 */
public class DeclareStepsUtils {

    /** Sets the step bar of the view to focusPage with status steps done. */
    public static void resetSteps(int totalSteps, String focusPage, String status, IFormView view) {
        if (view == null) {
            return;
        }
        int done = toInt(status);
        view.getPageCache().put("focuspage", focusPage);
        view.getPageCache().put("status", status);
        for (int step = 1; step <= totalSteps; step++) {
            view.setEnable(step <= done + 1, "step" + step);
        }
    }

    /** As resetSteps, on the wizard form that opened this step page (the parent view). */
    public static void resetParentSteps(int totalSteps, String focusPage, String status, IFormView view) {
        if (view == null || view.getParentView() == null) {
            return;
        }
        IFormView parent = view.getParentView();
        resetSteps(totalSteps, focusPage, status, parent);
        view.sendFormAction(parent);
    }

    static int toInt(String status) {
        try {
            return status == null ? 0 : Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
