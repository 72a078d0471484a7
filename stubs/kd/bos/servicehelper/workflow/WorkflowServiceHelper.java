// Stand-in for the host platform's workflow service (kd.bos): no workflow runs here.
package kd.bos.servicehelper.workflow;

import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;

public class WorkflowServiceHelper {
    /** No bill is in a workflow here, so there is no flowchart to show. */
    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        throw new KDBizException("Bill " + businessKey + " is not in a workflow.");
    }
}
