// Stand-in for the shared tax library's accrual draft (tpo_declare_main_tsd) helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TsdStatusUtils {
    /** The whole accrual draft record with this id, or null. */
    public static DynamicObject loadSingle(Object id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "tpo_declare_main_tsd");
    }
}
