// Stand-in for the host platform's permission-upgrade base class (kd.bos).
package kd.bos.permission.servicehelper;

import kd.bos.util.ExceptionUtils;

public class PermUpgradeService {
    protected String printMyStatckTrace(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
