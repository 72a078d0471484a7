// Stand-in for the shared tax library's tax rate constants (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Taxation methods by display name and their base data numbers. The numbers are the ones the
 * project's income rule form tests: "MS" (exempt), "Export_01" and "Export_02" (export), "YBJS".
 */
public class TaxRateConstant {

    /** Name of the exempt taxation method. */
    public static String getExcludeTaxCN() {
        return "免税";
    }

    /** Name of the export-exempt taxation method. */
    public static String getExportMsTaxCN() {
        return "出口免税";
    }

    /** Name of the export refund taxation method. */
    public static String getExportTsTaxCN() {
        return "出口退税";
    }

    /** What a rate cell shows where a rate does not apply. */
    public static String getNullDataString() {
        return "--";
    }

    /** Taxation method name to its base data number. */
    public static Map<String, String> getTaxmethodMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("一般计税方法", "YBJS");
        map.put(getExcludeTaxCN(), "MS");
        map.put(getExportMsTaxCN(), "Export_01");
        map.put(getExportTsTaxCN(), "Export_02");
        return map;
    }
}
