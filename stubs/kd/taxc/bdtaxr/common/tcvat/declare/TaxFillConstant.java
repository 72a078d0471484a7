// Stand-in for the shared tax library's zero-declaration fill values (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.tcvat.declare;

import java.util.HashMap;
import java.util.Map;

/**
 * The cells ("table#row#field" -> "0") a zero VAT declaration starts from: every amount of the four
 * rows of the main table (general / immediate-refund items, this period / year to date). Callers add
 * their own rows to these maps.
 */
public class TaxFillConstant {
    private static final String[] YBNSR_FIELDS = {"asysljsxse", "ajybfjsxse", "msxse", "mdtbfckxse", "xxse", "jxse",
            "sqldse", "jxsezc", "mdtytse", "ynsehj", "bqybtse", "cswhjssbqybtse", "jyffjbqybtsfe", "dfjyfjbqybtsfe"};
    private static final String[] XGMNSR_FIELDS = {"yzzzsbhsxse", "xsczbdcbhsxse", "xssygdysgdzcbhsxse", "msxse", "ckmsxse",
            "bqynse", "bqynsejze", "bqmse", "bqyjse", "bqybtse", "cswhjssbqybtse", "jyffjbqybtsfe", "dfjyfjbqybtsfe"};

    public static final Map<String, String> ZZS_YBNSR_MAP = zeros("tcvat_ybnsr_zb", YBNSR_FIELDS);
    public static final Map<String, String> ZZS_XGMNSR_MAP = zeros("tcvat_xgm_zb", XGMNSR_FIELDS);

    private static Map<String, String> zeros(String table, String[] fields) {
        Map<String, String> map = new HashMap<>();
        for (int row = 1; row <= 4; row++) {
            for (String field : fields) {
                map.put(table + "#" + row + "#" + field, "0");
            }
        }
        return map;
    }
}
