package kd.taxc.tcvat.business.service.crosstax;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 跨区域涉税事项报验 service
 */
public class CrossTaxService {

    private static final String ENTITY = "tcvat_cross_tax_report";

    private CrossTaxService() {
    }

    /**
     * The contract amount (currentamount) stored for this inspection report. A report not saved
     * yet (null or 0 id, or no stored row) gives 0, so its whole amount counts as new.
     */
    public static BigDecimal getOldCurrentAmount(Object id) {
        DynamicObject report = getStoredReport(id);
        return report == null ? BigDecimal.ZERO : report.getBigDecimal("currentamount");
    }

    /**
     * The contract (contractno) stored for this inspection report; 0 for a report not saved yet.
     */
    public static long getOldContractId(Object id) {
        DynamicObject report = getStoredReport(id);
        return report == null ? 0L : report.getLong("contractno");
    }

    /**
     * The stored inspection report with its contract amount and contract; null for a report not
     * saved yet (null or 0 id, or no stored row).
     */
    private static DynamicObject getStoredReport(Object id) {
        if (id == null || "0".equals(String.valueOf(id))) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTITY, "id,currentamount,contractno",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
