// Stand-in for the shared tax library's data-upgrade service base (kd.taxc.bdtaxr): working replacement written from its subclasses.
package kd.taxc.bdtaxr.common.upgrade;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;

/**
 * A data-upgrade service the host calls around an upgrade script (before/afterExecuteSqlWithResult),
 * usable as a form plugin too: its "upatedata" button runs the upgrade and shows the log.
 * Subclasses collect their log in logs (addLog) and keep the row they work on in currentData.
 */
public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {
    protected static final String SUCCESS_INFO = "success";
    protected static final String ERROR_INFO = "error";
    protected static final String INFO = "INFO";
    protected static final String ERROR = "ERROR";

    /** The upgrade's log (returned as the result's log). */
    protected StringBuilder logs = new StringBuilder();
    /** The data being upgraded when an error happens (shown with the error). */
    protected String currentData;

    /** The service the host runs (this one). */
    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    /** Adds a time-stamped line "[level] message" to the log and to the logger. */
    protected void addLog(String level, String message) {
        logs.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append(" [").append(level).append("] ").append(message).append('\n');
        Log logger = getLogger();
        if (logger != null) {
            if (ERROR.equals(level)) {
                logger.error(message);
            } else {
                logger.info(message);
            }
        }
    }

    /** Whether the entity (form) metadata is deployed. */
    protected boolean metaIsExist(String entityName) {
        return entityName != null && EntityMetadataCache.getDataEntityType(entityName) != null;
    }

    /** The stack trace of t as text. */
    protected String getStackTraceMessage(Throwable t) {
        return ThrowableHelper.toString(t);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control && "upatedata".equals(((Control) evt.getSource()).getKey())) {
            UpgradeResult result = getService().beforeExecuteSqlWithResult(null, null, null, null);
            String text = result.getLog() == null ? "" : result.getLog();
            if (result.isSuccess()) {
                getView().showSuccessNotification(text);
            } else {
                getView().showMessage(text + (result.getErrorInfo() == null ? "" : "\n" + result.getErrorInfo()));
            }
        }
    }
}
