/*
 * Copies every item tax table entry out of the draft's cell map, adds the taxpayer-info row id and
 * passes that subset to DataSaveService.mapToTable under tcvat_nsrxx. The five-argument form
 * delegates to the four-argument one. Nothing is saved when the map is null or empty, holds no
 * item tax cells, or lacks the id.
 */
package kd.taxc.tcvat.business.service.zlb;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.db.DataSaveService;

/**
 * Tax calculation of a group (summary) VAT draft: the item tax table (tcvat_zlb_zzsybnsr_ybhz,
 * general and immediate-refund columns per row) as the draft template's formulas computed it, is
 * written to the draft the values were read from, before the allocation tables are built from it.
 */
public class YbhzTaxCalculateService {

    private static final Log LOGGER = LogFactory.getLog(YbhzTaxCalculateService.class);
    private static final String MAIN_TABLE = "tcvat_nsrxx";
    private static final String TAX_TABLE = "tcvat_zlb_zzsybnsr_ybhz";

    public static void calculate(Map<String, String> dataMap, String orgId, String startDate, String endDate) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        // A new map, so the caller's map is left as it was and cells of other tables never reach
        // the save.
        Map<String, String> cells = new HashMap<>();
        for (Map.Entry<String, String> cell : dataMap.entrySet()) {
            // The "#" in the prefix makes the table name match exactly: a key starting with
            // "tcvat_zlb_zzsybnsr_ybhzx#" is skipped.
            if (cell.getKey().startsWith(TAX_TABLE + "#")) {
                cells.put(cell.getKey(), cell.getValue());
            }
        }
        String mainIdKey = MAIN_TABLE + "#1#id";
        // A key that is present but maps to null counts as missing here.
        if (cells.isEmpty() || dataMap.get(mainIdKey) == null) {
            LOGGER.info("YbhzTaxCalculateService: no draft data for org " + orgId + " " + startDate + "~" + endDate);
            return;
        }
        cells.put(mainIdKey, dataMap.get(mainIdKey));
        DataSaveService.mapToTable(MAIN_TABLE, cells);
    }

    /** As above; the pre-levy templates (yz) compute the same item tax table. */
    public static void calculate(Map<String, String> dataMap, String orgId, String startDate, String endDate, String templateType) {
        calculate(dataMap, orgId, startDate, endDate);
    }
}
