// Stand-in for the shared tax library's operation log helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes operation log rows (LOG_ENTITY: appid, bizobj, opname, opdescription, user, opdate). */
public class OperatorDialogUtils {
    public static final String LOG_ENTITY = "bos_operationlog";

    /** Logs an operation of the app of the tax category (e.g. "zzs" for the VAT app). */
    public static void operateDialog(String taxCategory, String entity, String operateName, String description) {
        operateDialogByAppid("zzs".equals(taxCategory) ? "tcvat" : "qysds".equals(taxCategory) ? "tccit" : taxCategory,
                entity, operateName, description);
    }

    /** Logs an operation of the app on the entity. */
    public static void operateDialogByAppid(String appId, String entity, String operateName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("appid", appId);
        log.set("bizobj", entity);
        log.set("opname", operateName);
        log.set("opdescription", description);
        RequestContext ctx = RequestContext.get();
        log.set("user", ctx == null ? 0L : ctx.getCurrUserId());
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
